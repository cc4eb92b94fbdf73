/*
 * Shows a list of audio tracks with a player bar and controls playback through a bound
 * AudioService, sending it play, pause, stop, previous and next intents. The playlist is either
 * built at once from resource arrays or, when expandable, loaded or expanded by
 * Audio223088_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds the audio and cache services and registers three
 * receivers, and onStop saves the playlist, unbinds and unregisters, so each start is paired with
 * a stop. Service broadcasts drive the seek bar, title, play/pause buttons and blinking time.
 * CacheSyncTask brings each track's cache state in line with AudioCacheService on a background
 * thread, and the context menu sends track actions such as info, sound setting, sharing and
 * caching.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player bar buttons and as the item-click and context-menu
 * listener that refreshPlaylistView hands to PlaylistAdapter.
 */
public class Audio223088 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Only read by getEventName, which returns it in lower case.
	 */
	private static final String ANALYTICS_EVENT_NAME = "audio_event";
	
	// Activity argument identifiers:
	//     Argument1 is used when a specific track should be played after activity
	//         creation as given by the caller of startActivity
	//
	public static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
	
	
	// Dialog identifiers:
	//
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Showing this progress dialog is what starts the metadata fetch, because onPrepareDialog
	 * launches the task for pendingTrackItem each time the dialog is prepared.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it, and it must
	 * stay apart from the permission codes 1 to 3 below.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;
	
	
	// Permission request codes, also used as context menu group ids:
	//
	private static final int SET_RINGTONE_REQUEST = 1;
	/**
	 * These values go to requestPermissions as request codes and come back to
	 * onRequestPermissionsResult, so they must not collide with the context-menu group ids below.
	 */
	private static final int SET_NOTIFICATION_REQUEST = 2;
	private static final int SET_ALARM_REQUEST = 3;
	
	
	// Context menu group ids:
	//
	private static final int CONTEXT_SHARE = 4;
	/**
	 * onContextItemSelected dispatches on these as group ids, while the item id carries the
	 * playlist position; onCreateContextMenu in this class adds only the track info, share and
	 * three sound groups.
	 */
	private static final int CONTEXT_TRACK_INFO = 6;
	private static final int CONTEXT_CACHE_AND_PLAY = 11;
	private static final int CONTEXT_CACHE = 12;
	private static final int CONTEXT_CANCEL_CACHE = 13;
	private static final int CONTEXT_PLAY = 14;
	private static final int CONTEXT_PLAY_SELECTED = 15;
	private static final int CONTEXT_PLAY_PAUSE = 16;
	private static final int CONTEXT_STOP = 17;
	private static final int CONTEXT_RESET_PROGRESS = 18;
	private static final int CONTEXT_DELETE_FROM_CACHE = 19;
	
	
	private static boolean sNeedsSetup = true;
	
	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the parent
	 * screen can be reached with the "material" setting.
	 */
	private static AndromoActivity.ParentChecker navHelper = new AndromoActivity.ParentChecker();
	
	
	/**
	 * Set only when onToolbarSwatchReady receives a primary colour other than -1, and then painted
	 * behind the music controls.
	 */
	private int toolbarColor;
	
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * When true and no specific track was requested, the first service connection or playlist
	 * refresh starts track 0; onCreate always clears it.
	 */
	private boolean pendingAutoPlay;
	
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingConfig;
	
	/**
	 * Obtained in onCreate; the receivers registered through it in onStart must be unregistered
	 * through the same manager in onStop.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Each receiver field is non-null only between registration in onStart and unregistration in
	 * onStop, and the null check in onStart keeps a receiver from being registered twice.
	 */
	private AudioServiceReceiver audioReceiver;
	
	private SetRingtoneReceiver ringtoneReceiver;
	
	private PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * -1 means not yet resolved; onCreate fills it from AppNames.getAppNameResId, and it is later
	 * passed to AppNames.getAppName to build the fallback share text.
	 */
	int themeColor = -1;
	
	/**
	 * True when the playlist comes from the playlist manager rather than straight from resources;
	 * it decides whether onStop saves the playlist and whether onRestart reloads it, and it is
	 * kept in saved state.
	 */
	private boolean playlistExpandable;
	
	/**
	 * Holds which sound to set while the write-settings screen or the permission dialog is open;
	 * -1 means nothing is pending, and every exit from those flows resets it together with
	 * pendingPosition.
	 */
	private int pendingRequestCode = -1;
	
	/**
	 * Playlist position of the track to turn into a sound, paired with pendingRequestCode and
	 * reset with it to -1.
	 */
	private int pendingPosition = -1;
	
	
	/**
	 * Found from R.id.recycler in onCreate; several methods call getAdapter on it directly, so the
	 * layout must provide that view.
	 */
	protected RecyclerView recyclerView;
	
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Reused by showToast so that quick mode toggles replace the text of one toast instead of
	 * queueing several.
	 */
	private Toast toast = null;
	
	
	/**
	 * Starts equal to inactiveColor until applyThemeColors derives it from the toolbar theme; used
	 * to tint buttons, times and indicators that are on.
	 */
	private int activeColor = -536870913;
	
	/**
	 * Secondary text colour of the toolbar theme once applyThemeColors runs; used for shuffle and
	 * repeat indicators that are off.
	 */
	private int inactiveColor = -536870913;
	
	/**
	 * Non-null only when the options menu kept the refresh item, which happens when needsRefresh
	 * is true; the refresh animation expands and collapses its action view.
	 */
	private MenuItem refreshMenuItem;
	
	
	/**
	 * Records that a refresh animation was asked for before the menu item existed, so
	 * onCreateOptionsMenu can start it later; saved as StartProgressWhenActionReady.
	 */
	private boolean progressRunning;
	
	/**
	 * Last text given to setTrackTitle, even when no title view was found; compared with the
	 * no_track string to decide whether a new title may replace it, and kept in saved state.
	 */
	private String statusText;
	
	
	/**
	 * Whether the options menu keeps its refresh item; true for expandable playlists and saved as
	 * NeedRefreshAction.
	 */
	private boolean needsRefresh;
	
	
	// Controls and associated objects:
	//
	private Playlist playlist;
	
	/**
	 * Taken from the binder in onServiceConnected and set to null in onDestroy; nearly every
	 * control checks it and does nothing while it is null.
	 */
	private AudioService audioService;
	
	/**
	 * True after onServiceConnected and until disconnect or onStop; together with serviceBinding
	 * it keeps onStart from binding twice and tells onStop whether to unbind.
	 */
	private boolean serviceConnected = false;
	
	/**
	 * True from the bindService call until onStop, covering the time before the connection
	 * callback arrives.
	 */
	private boolean serviceBinding = false;
	
	/**
	 * The seek bar and title view are cleared in onStop so they are looked up again after a
	 * restart; refreshControls looks up the seek bar on every call.
	 */
	private SeekBar seekBar;
	
	private TextView currentTimeView;
	
	private TextView totalTimeView;
	
	/**
	 * Looked up lazily by setTrackTitle; playTrackAt clears it so the next refreshControls
	 * overwrites the title with the new track's text.
	 */
	private TextView trackTitleView;
	
	private ImageButton playButton;
	
	private ImageButton pauseButton;
	
	
	// Items in the context menu:
	//
	private boolean ringtoneEnabled = true;
	
	private boolean notificationEnabled = true;
	
	private boolean alarmEnabled = true;
	
	private boolean shareEnabled = true;
	
	
	/**
	 * When true the share item is pinned to the toolbar with its icon; when false
	 * onCreateOptionsMenu removes it.
	 */
	private boolean showShareAction = true;
	
	
	// Whether the current time is visible in the next blink step
	//
	private boolean blinkVisible = false;
	
	
	/**
	 * Created with the activity on the main thread, so runnables posted to it by metadata
	 * callbacks run on the main thread where dialogs may be changed.
	 */
	private final Handler handler = new Handler();
	
	// Dialogs:
	//
	boolean showingTrackInfo;
	
	/**
	 * The trackInfo fields hold the contents of the info dialog so that onPrepareDialog can fill
	 * it again and onSaveInstanceState can keep it across recreation.
	 */
	String trackInfoTitle;
	
	String trackInfoAlbum;
	
	String trackInfoArtist;
	
	String trackInfoYear;
	
	String trackInfoShoutcast;
	
	String trackInfoDescription;
	
	/**
	 * Vertical scroll of the info dialog, saved only while the dialog is showing and reset to 0
	 * for each newly fetched track.
	 */
	int trackInfoScrollY;
	
	/**
	 * Item whose info is being fetched; saved as a parcelable so a recreated activity refetches
	 * it, and cleared when the fetch ends, fails, is cancelled or the activity is destroyed.
	 */
	AudioItem pendingTrackItem;
	
	/**
	 * The running metadata task; cancelled by the progress dialog's cancel listener and in
	 * onDestroy.
	 */
	MetadataTask trackInfoTask;
	
	/**
	 * isNewBadHtml compares stream URIs against it; when a live stream's URI equals it, no network
	 * fetch starts and empty info is shown instead.
	 */
	volatile String lastBadHtml;
	
	/**
	 * Inflated in onCreateDialog, filled in onPrepareDialog and read for its scroll position in
	 * onSaveInstanceState.
	 */
	View trackInfoView;
	
	
	/**
	 * Set when the cache service connects; while it is null, cache actions fall back to starting
	 * AudioCacheService with an intent.
	 */
	private AudioCacheService cacheService;
	
	/**
	 * Set from the return value of bindService in onStart, so it is already true while the
	 * connection is pending, and onStop unbinds only when it is true.
	 */
	private boolean cacheBound;
	
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSyncTask statusLoader;
	
	/**
	 * The running or last CacheSyncTask; startCacheSync starts a new one only when this is null or
	 * finished, and onStop cancels it.
	 */
	private CacheSyncTask cacheTask;
	
	/**
	 * -1 means no track was requested through EXTRA_AUTO_PLAY_TRACK.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Rotation of the default display, recorded once in onCreate.
	 */
	private int displayRotation = -1;
	
	
	// Service connection objects:
	//
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder is cast to ServiceBinder and its serviceRef read; the null checks that
			// follow cover a reference that yields no service.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceConnected = true;
			// Controls are redrawn before the playlist is reconciled, so they show the service's
			// current state right away.
			refreshControls();
			
			
			// If a track is paused blink the time
			//
			if (audioService != null && isPlayingCurrentPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null) blinker.start();
			}
			
			
			// If the service already holds a non-empty playlist that matches this one, the
			// activity adopts the service's instance so both share the current index and state; if
			// the service holds nothing or an empty list, it gets this playlist; a different
			// playlist is left alone so other playback goes on.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.matches(servicePlaylist))
					{
						playlist = servicePlaylist;
						
						audioService.errorCount = 0;
						audioService.setResumePending(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else  // the service has no playlist or it is empty
				{
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setResumePending(false);
				}
				
				
				// The requested track from EXTRA_AUTO_PLAY_TRACK is played once and then reset to -1, so a
				// reconnect after rotation does not restart it.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay)
				{
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}
			
			// Indicators are refreshed after the service is known, because the effective modes can
			// fall back to the service's own modes.
			updateShuffleIndicator(getEffectiveShuffleMode());
			updateRepeatIndicator(getEffectiveRepeatMode());
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceConnected = false;
		}
	};
	
	
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// Order matters: the service is pointed at the shared cache file, then handed the
			// activity-named file through mergeAndDeleteFile, and only then is a sync started.
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDeleteFile("Audio223088_cache.dat");
			startCacheSync();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// A lost cache connection clears the bound flag so the next onStart binds again.
			cacheBound = false;
			statusLoader = null;
		}
	};
	
	
	// Used to blink the current time:
	//
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each tick flips the visibility of the current time; the null check covers ticks
			// before the time view has been looked up.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	
	// Used to update the time and position while the track is playing:
	//
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// Runs once per second while the service reports playing; a null seek bar, as after
			// onStop, also ends the loop.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentPosition = audioService.getCurrentPosition();
					// -1 means the service has no position yet, and the time then reads 0:00.
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(formatTimeText(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					
					// The runnable reposts itself only while playback continues, so pausing or
					// stopping ends the updates until refreshControls posts it again.
					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};
	
	
	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView's -1 for no position, are ignored.
		if (position < 0) return;
		
		playTrackAt(position);
		
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		// The menu item id is set to the playlist position so onContextItemSelected can recover
		// the track from getItemId, while the group id names the action.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// The ringtone item is offered only on devices whose TelephonyManager reports a phone
			// type.
			if (ringtoneEnabled && hasPhoneService())
			{
				menu.add(SET_RINGTONE_REQUEST, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(SET_NOTIFICATION_REQUEST, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(SET_ALARM_REQUEST, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio223088_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent activity class names come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return navHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the write-settings screen: if writing is now allowed, the stored request
		// goes on to the storage-permission step, otherwise the pending request is dropped.
		if (requestCode == WRITE_SETTINGS_REQUEST)
		{
			if (canWriteSettings())
			{
				// Both stored values are needed; checkPermissionAndSetSound stores them again
				// before asking for the storage permission.
				if ((pendingRequestCode != -1) && (pendingPosition != -1))
				{
					checkPermissionAndSetSound(pendingRequestCode, pendingPosition);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		}
		
		// The base class still sees every result, including this one.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			switch (view.getId())
			{
				// Play gives the service this activity's playlist first, clears its error count,
				// and sends the play action with the current index, or 0 without a playlist, and
				// PLAYER_TYPE 0.
				case R.id.play :
				{
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
						
						Intent intent = new Intent(audioService.getPlayAction(), null, this,
								audioService.getClass());  // this = context
						intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX",
								playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
						startService(intent);
						
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				}
				
				case R.id.pause:
				{
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());  // this = context
						startService(intent);
					}
					break;
				}
				
				case R.id.stop:
				{
					if (audioService != null)
					{
						// Don't assume that the stop request applies to the current playlist.
						// Just send it to the service.
						//
						Intent intent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());  // this = context
						startService(intent);
					}
					break;
				}
				
				case R.id.prev:
				{
					// When the service is playing this playlist it moves the track itself;
					// otherwise only the local cursor moves and the list redraws, so the next play
					// starts from the new track.
					if (isPlayingCurrentPlaylist())
					{
						Intent intent = new Intent(audioService.getPreviousAction(), null, this,
								audioService.getClass());  // this = context
						startService(intent);
					}
					else
					{
						// With no playlist there is nothing to move, and the user is told so.
						if (playlist != null)
						{
							playlist.previous();
							
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				
				case R.id.next:
				{
					// Same split as previous: the service advances while it plays this playlist,
					// otherwise the local cursor advances with the MANUAL reason.
					if (isPlayingCurrentPlaylist())
					{
						Intent intent = new Intent(audioService.getNextAction(), null, this,
								audioService.getClass());  // this = context
						startService(intent);
					}
					else
					{
						if (playlist != null)
						{
							playlist.advance(Playlist.AdvanceReason.MANUAL);
							
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				
				case R.id.indicator_shuffle:
				{
					// Toggles between the two modes: SEQUENTIAL becomes SHUFFLE, and any other
					// mode becomes SEQUENTIAL.
					Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
					
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
								getString(R.string.audio_shuffle_is_on));
					}
					else  // shuffle is already ON
					{
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
								getString(R.string.audio_shuffle_is_off));
					}
					break;
				}
				
				case R.id.indicator_repeat:
				{
					// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
					// the new mode each time.
					Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
					
					switch (repeatMode)
					{
						case OFF:
						{
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
									getString(R.string.repeating_current_song));
							break;
						}
						
						case ONE_TRACK:
						{
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
									getString(R.string.repeating_all_songs));
							break;
						}
						
						case ALL_TRACKS:
						{
							setRepeatMode(Playlist.RepeatMode.OFF,
									getString(R.string.repeat_is_off));
							break;
						}
						
						default :
						{
							break;
						}
					}
					break;
				}
				
				default :
				{
					break;
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the playlist position set in onCreateContextMenu; -1 marks items that
		// this activity did not add.
		int position = item.getItemId();
		
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}
		
		switch (item.getGroupId())
		{
			default :
			{
				return super.onContextItemSelected(item);
			}
			
			// Stores the item before showDialog, because onPrepareDialog for the progress dialog
			// reads pendingTrackItem to start the fetch.
			case CONTEXT_TRACK_INFO :
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						pendingTrackItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				
				return true;
			}
			
			case SET_RINGTONE_REQUEST :
			{
				// If settings can already be written, the flow goes straight to the storage
				// permission; otherwise the user is first sent to the system write-settings screen
				// and the result resumes in onActivityResult.
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						checkPermissionAndSetSound(SET_RINGTONE_REQUEST, position);
					}
					else
					{
						checkWriteSettingsAndSetSound(SET_RINGTONE_REQUEST, position);
					}
				}
				
				return true;
			}
			
			case SET_NOTIFICATION_REQUEST :
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						checkPermissionAndSetSound(SET_NOTIFICATION_REQUEST, position);
					}
					else
					{
						checkWriteSettingsAndSetSound(SET_NOTIFICATION_REQUEST, position);
					}
				}
				
				return true;
			}
			
			case SET_ALARM_REQUEST :
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						checkPermissionAndSetSound(SET_ALARM_REQUEST, position);
					}
					else
					{
						checkWriteSettingsAndSetSound(SET_ALARM_REQUEST, position);
					}
				}
				
				return true;
			}
			
			// The share text is built from the track's label; when that is empty, listening_to is
			// filled with the app name instead.
			case CONTEXT_SHARE :
			{
				if (shareEnabled)
				{
					Intent share = null;
					
					if (this.playlist != null)
					{
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null)
						{
							String listeningText = buildTrackLabel(audioItem);
							if (listeningText.length() == 0)
							{
								String label = AppNames.getAppName(this, themeColor);
								listeningText = getString(R.string.listening_to, label);
							}
							
							share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, listeningText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					
					if (share != null) startActivity(share);
				}
				
				return true;
			}
			
			// Only cacheable tracks that are not live streams are downloaded; without a bound
			// cache service the download goes by intent with AUTOPLAY false, otherwise the service
			// is called directly.
			case CONTEXT_CACHE :
			{
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						if (cacheService == null)
						{
							Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY", false);
							startService(intent);
						}
						else
						{
							cacheService.download(audioItem.uri);
						}
					}
				}
				
				return true;
			}
			
			// Cancelling needs a bound cache service; without one the selection is ignored.
			case CONTEXT_CANCEL_CACHE :
			{
				if (this.playlist != null && cacheService != null)
				{
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				
				return true;
			}
			
			// Deletion works with or without a bound cache service, using a DELETE intent when it
			// is not bound.
			case CONTEXT_DELETE_FROM_CACHE :
			{
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null)
					{
						if (cacheService == null)
						{
							Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
						else
						{
							cacheService.deleteItem(audioItem.uri);
						}
					}
				}
				
				return true;
			}
			
			
			// Both play groups do the same thing: select and start the track at that position.
			case CONTEXT_PLAY :
			case CONTEXT_PLAY_SELECTED :
			{
				playTrackAt(position);
				
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			
			// Builds a play intent for AudioService that the cache service fires once the download
			// completes, so playback starts from the cached copy.
			case CONTEXT_CACHE_AND_PLAY :
			{
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						// A fresh request code keeps this PendingIntent from matching and
						// replacing an earlier one that carries the same action and component.
						int cacheRequestCode = RequestCodes.next();
						
						Playlist currentPlaylist = this.playlist;
						
						String title = audioItem.title;
						
						// Create the intent that is started once the download completes
						//
						Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.audio.action.PLAY",
								null, this, AudioService.class);
						
						// The intent carries the position, player type, playlist id, the playlist
						// manager's preference name and the title, so the service can rebuild the
						// context without this activity.
						intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", position);
						intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
						
						if (currentPlaylist != null)
						{
							intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						
						intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_MANAGER_PREFIX",
								Audio223088_PlaylistManager.getPreferencesName());
						
						if ((title != null) && !title.isEmpty())
						{
							intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TITLE", title);
						}
						
						// A second PendingIntent, with its own request code, lets the service
						// reload the playlist from the saved JSON file before playing.
						Intent loadIntent = Audio223088_PlaylistManager.createLoadIntent(this, "Audio223088_playlist.json");
						intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						
						PendingIntent autoPlayIntent = PendingIntent.getService(this, cacheRequestCode,
								intent, 0);
						
						if (autoPlayIntent != null)
						{
							// A bound cache service takes the PendingIntent directly; otherwise it
							// travels in a DOWNLOAD intent with AUTOPLAY set to true.
							if (cacheService != null)
							{
								cacheService.downloadItem(audioItem.uri, false, true, autoPlayIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY_INTENT",
										autoPlayIntent);
								startService(downloadIntent);
							}
							
							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				
				return true;
			}
			
			// Pause applies only when the service is playing this playlist and the chosen row is
			// the current track; other rows are ignored.
			case CONTEXT_PLAY_PAUSE :
			{
				if (this.audioService != null && this.playlist != null)
				{
					boolean isPlaying = this.playlist.matches(this.audioService.getPlaylist());
					if (isPlaying && this.playlist.isCurrentIndex(position))
					{
						this.audioService.errorCount = 0;
						this.audioService.setResumePending(false);
						Intent intent = new Intent(this.audioService.getPauseAction(), null,
								this, this.audioService.getClass());  // this = context
						startService(intent);
					}
				}
				
				return true;
			}
			
			case CONTEXT_STOP :
			{
				if (this.audioService != null && this.playlist != null)
				{
					boolean isPlaying = this.playlist.matches(this.audioService.getPlaylist());
					if (isPlaying && this.playlist.isCurrentIndex(position))
					{
						this.audioService.errorCount = 0;
						this.audioService.setResumePending(false);
						Intent intent = new Intent(this.audioService.getStopAction(), null,
								this, this.audioService.getClass());  // this = context
						startService(intent);
					}
				}
				
				return true;
			}
			
			// On the current playing track this seeks to 0 and clears the stored progress; on any
			// other track it only clears the stored progress, which needs a bound cache service,
			// and the list redraws only after a change.
			case CONTEXT_RESET_PROGRESS :
			{
				if (this.audioService != null && this.playlist != null)
				{
					boolean changed = false;
					
					boolean isPlaying = this.playlist.matches(this.audioService.getPlaylist());
					if (isPlaying && this.playlist.isCurrentIndex(position))
					{
						this.audioService.errorCount = 0;
						this.audioService.setResumePending(false);
						this.audioService.seekTo(0);
						if (this.cacheService != null)
						{
							this.cacheService.setItemProgress(playlist.getItemUri(position), 0);
						}
						changed = true;
					}
					else if (this.cacheService != null)
					{
						this.cacheService.setItemProgress(playlist.getItemUri(position), 0);
						changed = true;
					}
					
					if (changed)
					{
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				
				return true;
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The music controls stub is inflated before the buttons are looked up, because the
		// buttons live inside that layout.
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		
		setToolbarTitle(R.string.Audio223088_activity_title);
		
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout instead of replacing
			// it.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) stub.setVisibility(View.GONE);
		}
		
		if (this.playButton == null)
		{
			this.playButton = (ImageButton)findViewById(R.id.play);
		}
		if (this.playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		
		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (this.pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setOnClickListener(this);
		
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Tells the RecyclerView that adapter changes do not resize it, so it can skip remeasuring
		// itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		
		// Resolved only once per instance, since -1 is the unresolved marker.
		if (themeColor == -1)
		{
			themeColor = AppNames.getAppNameResId(this);
		}
		
		// Becomes true when the info dialog was showing or a fetch was in progress before
		// recreation; it keeps the playlist load from using the one-day age limit.
		boolean getInfoAfterRestore = false;
		if (savedInstanceState != null)
		{
			// Restore the previous state
			//
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			getInfoAfterRestore = showingTrackInfo;
			// Every key read here must match the key written in onSaveInstanceState exactly,
			// including this one.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
			{
				getInfoAfterRestore = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// Restoring the title before the service connects keeps the bar from flashing the
			// no-track text.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			
			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		
		Intent intent = getIntent();
		// Read only on a fresh start, so recreation does not replay the request; an extra of 3
		// sets autoPlayTrack to 3, which the first connection or playlist refresh then plays once.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			
			intent.getBooleanExtra("fromNotification", false);
		}
		
		// Always false here, so only EXTRA_AUTO_PLAY_TRACK can trigger autoplay from this activity.
		pendingAutoPlay = false;
		
		
		// Initialize  playlist:
		//
		if (!Audio223088_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Whether the playlist must be expanded is decided from the track type and file
			// arrays.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio223088_track_types, R.array.Audio223088_track_files);
			
			if (playlistExpandable)
			{
				needsRefresh = true;
				
				// Accept a saved playlist up to a day old unless track info is shown or being fetched
				//
				long expireTime = 0L;
				if (!showingTrackInfo && !getInfoAfterRestore) expireTime = 86400000L;
				// The manager reports its result by broadcast, which reaches this activity only
				// after onStart registers the receiver.
				startPlaylistManagerLoad(expireTime);
			}
			else  // the playlist is not expandable
			{
				// A non-expandable playlist is built at once from four parallel resource arrays,
				// using the same name that expandPlaylist gives its builder.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio223088/playlist_2";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
						R.array.Audio223088_track_files,
						R.array.Audio223088_track_titles,
						R.array.Audio223088_track_descriptions,
						R.array.Audio223088_track_types);
				// The list takes the effective shuffle and repeat modes, so a saved preference
				// wins over defaults.
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getEffectiveShuffleMode();
				resourceBuilder.repeatMode = getEffectiveRepeatMode();
				resourceBuilder.activityClassName = getClass().getName();
				playlist = resourceBuilder.build();
				
				// Installs the adapter and may start an autoplay request right away if the service
				// is already connected.
				refreshPlaylistView();
			}
		}
		else  // the playlist loader is busy
		{
			// While the manager is busy, a fresh start works out the flags again; after recreation
			// the restored flags are kept, and the result arrives by broadcast.
			if (savedInstanceState == null)
			{
				needsRefresh = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio223088_track_types, R.array.Audio223088_track_files);
			}
			
			// A running expansion shows the refresh animation again, or marks it to start once the
			// menu exists.
			if (Audio223088_PlaylistManager.isExpanding(this)) startRefreshAnimation();
		}
		
		
		// Adjust the volume controls for this activity:
		//
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		
		// Get the display object for the default device display:
		//
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The rotation stays -1 if no default display is returned.
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		
		// -1 makes applyThemeColors resolve colours from the toolbar theme attribute.
		applyThemeColors(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		
		switch (id)
		{
			default :
			{
				dialog = super.onCreateDialog(id);
				break;
			}
			
			// The info view is inflated each time the dialog is created and kept in trackInfoView;
			// both OK and cancel clear showingTrackInfo so saved state will not reopen the dialog.
			case DIALOG_TRACK_INFO :
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface theDialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface theDialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			
			case DIALOG_GETTING_TRACK_INFO :
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface thisDialog)
					{
						// Cancelling the progress dialog stops the fetch, forgets the item and
						// removes the managed dialog; if no task is running the listener does
						// nothing.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				
				dialog = progressDialog;
				break;
			}
		}
		
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		
		// The share item is set to always show with its icon when the share action is enabled.
		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		
		// The refresh item is kept only for expandable playlists, and an animation requested
		// earlier through progressRunning starts now that the item exists.
		if (needsRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (progressRunning) startRefreshAnimation();
		}
		else  // !needsRefresh
		{
			// Clearing the field keeps the animation methods from touching a removed item.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentLayout);
	}
	
	@Override
	public void onDestroy()
	{
		// Cancelling here keeps a finishing fetch from posting dialog work to a destroyed
		// activity.
		if (this.trackInfoTask != null)
		{
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackItem = null;
		if (blinker != null) blinker.stop();
		
		
		// Late callbacks find no service and do nothing.
		audioService = null;
		
		
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		switch (itemId)
		{
			default :
			{
				return super.onOptionsItemSelected(item);
			}
			
			case R.id.goto_current_track :
			{
				// This item always shows the no_current_track toast.
				String message = getString(R.string.no_current_track);
				
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				
				return true;
			}
			
			case R.id.refresh :
			{
				// The scroll position is saved before the list is rebuilt by expansion, so
				// refreshPlaylistView can restore it.
				saveListPosition();
				expandPlaylist();
				
				getEventName();
				getActivityTitleForAnalytics();
				
				return true;
			}
			
			// The shuffle items break out of the switch and still reach the base handler at the
			// end.
			case R.id.shuffle_mode_off :
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			
			case R.id.shuffle_mode_on :
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			
			case R.id.repeat_mode_off :
			{
				// The repeat items count as handled only when a playlist exists; otherwise they
				// fall through to the base handler.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					return true;
				}
				break;
			}
			
			case R.id.repeat_mode_single :
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					return true;
				}
				break;
			}
			
			case R.id.repeat_mode_all :
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					return true;
				}
				break;
			}
			
			
			case R.id.stop:
			{
				if (audioService != null)
				{
					// Don't assume that the stop request applies to the current playlist.
					// Just send it to the service.
					//
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());  // this = context
					startService(intent);
				}
				return true;
			}
			
			case R.id.share:
			{
				// Text priority: the service's now-playing text while it is prepared, with the URI
				// added for remote items, then the label of the local current track, then
				// listening_to with the app name.
				String shareMessage = "";
				
				if (audioService != null && audioService.isPrepared())
				{
					String playingTitle = audioService.getNowPlayingText();
					if (playingTitle != null)
					{
						// Empty text and the no_track string are skipped; for example now-playing
						// "X" on a remote item gives listening_to("X") followed by a space and the
						// item's URI.
						if ((playingTitle.length() > 0) &&
								!playingTitle.equals(getString(R.string.no_track)))
						{
							shareMessage = getString(R.string.listening_to, playingTitle);
						}
					}
					AudioItem playingItem = audioService.getCurrentItem();
					if (playingItem != null)
					{
						if (playingItem.isRemote())
						{
							if (shareMessage.length() > 0) shareMessage += " ";
							shareMessage += playingItem.uri;
						}
					}
				}
				else if (this.playlist != null)
				{
					// Without a service, a local current index of -1 leaves the message empty,
					// which leads to the app-name fallback.
					if (this.playlist.getCurrentIndex() != -1)
					{
						shareMessage = buildTrackLabel(this.playlist.getCurrentItem());
					}
				}
				
				if (shareMessage.length() == 0)
				{
					String label = AppNames.getAppName(this, themeColor);
					shareMessage = getString(R.string.listening_to, label);
				}
				
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
				startActivity(intent);
				
				return true;
			}
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		// Keeps the scroll position and current track in activity preferences, so
		// restoreListPosition can return to them later.
		saveListPosition();
		
		// retainingConfig is cleared on every pause.
		retainingConfig = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		switch(id)
		{
			case DIALOG_TRACK_INFO:
			{
				// Each of the five sections is shown only when its text is non-empty, and its
				// heading, separator line and text are switched together.
				if ((showingTrackInfo) && (trackInfoView != null))
				{
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						// An empty title is replaced by the track_has_no_title string rather than
						// hiding the title.
						String title;
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
						{
							title = trackInfoTitle;
						}
						else
						{
							title = getString(R.string.track_has_no_title);
						}
						titleText.setText(title);
					}
					
					View heading;
					View line;
					
					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (artistText != null) artistText.setVisibility(View.GONE);
					}
					
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (albumText != null) albumText.setVisibility(View.GONE);
					}
					
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (yearText != null) yearText.setVisibility(View.GONE);
					}
					
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
					}
					
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(
							R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(
									R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted so it runs after the dialog lays out its
								// text; scrolling before layout would stop short.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (descriptionText != null) descriptionText.setVisibility(View.GONE);
					}
				}
				break;
			}
			
			case DIALOG_GETTING_TRACK_INFO:
			{
				// The fetch starts here, so each showing of the progress dialog starts a new task
				// for the pending item.
				final AudioItem item = this.pendingTrackItem;
				if (item != null)
				{
					// Live streams fetch metadata over the network.
					if (item.type.isLiveStream())
					{
						// A live stream whose URI differs from lastBadHtml gets a network fetch
						// through MetadataTask2; if it equals lastBadHtml, empty info is shown at
						// once.
						if (isNewBadHtml(item.uri))
						{
							this.pendingTrackItem = item;
							
							final MetadataTask.OnTrackInfoListener listener = new Audio223088MetadataListener(this, item);
							MetadataTask2 streamTask = new MetadataTask2(listener);
							this.trackInfoTask = streamTask;
							streamTask.execute(new String[] { item.uri });
						}
						else  // the bad URI is unchanged
						{
							showTrackInfo(item, TrackInfo2.empty());
						}
						break;
					}
					
					this.pendingTrackItem = item;
					
					final TrackInfoCallback listener = new Audio223088TrackInfoCallback(this, item);
					
					// Assets are opened through the AssetManager with the playlist folder in
					// front; folder "audio" and URI "a.mp3" open "audio/a.mp3", and an empty or
					// null folder leaves the URI unchanged.
					if (item.isAsset())  // item represents an asset
					{
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						
						try
						{
							// Include the playlist's asset folder in the asset filename
							//
							String filename = item.uri;
							String directoryName = (playlist != null) ? playlist.folder : null;
							if (directoryName != null && !"".equals(directoryName))
							{
								filename = directoryName + "/" + filename;
							}
							
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
						}
						catch (IOException e)
						{
							e.printStackTrace();
							
							// On an open failure the task fields are cleared first, so the posted
							// runnable does not find a stale task.
							trackInfoTask = null;
							pendingTrackItem = null;
							
							if (handler != null)
							{
								handler.post(new Audio223088ShowTrackInfoTask(this, item));
							}
						}
						break;
					}
					
					// Items that are neither live streams nor assets are read by FileMetadataTask
					// from their URI.
					FileMetadataTask fileTask = new FileMetadataTask(listener);
					this.trackInfoTask = fileTask;
					fileTask.execute(new String[] { item.uri });
				}
				else  // no item
				{
					// With no pending item, as after a cancel, a posted task reports that no info
					// is available.
					if (handler != null)
					{
						handler.post(new Audio223088UnableTrackInfoTask(this));
					}
				}
				
				break;
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entry that matches the effective shuffle mode each time the menu
		// opens.
		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
		if (shuffle != null)
		{
			SubMenu shuffleOptions = shuffle.getSubMenu();
			if (shuffleOptions != null)
			{
				Playlist.ShuffleMode mode = getEffectiveShuffleMode();

				MenuItem shuffleItem = shuffleOptions.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleItem != null) shuffleItem.setChecked(true);
			}
		}
		
		MenuItem repeat = menu.findItem(R.id.repeat_mode);
		if (repeat != null)
		{
			SubMenu repeatOptions = repeat.getSubMenu();
			if (repeatOptions != null)
			{
				Playlist.RepeatMode mode = getEffectiveRepeatMode();
				
				// OFF and any unlisted repeat mode check the off entry.
				int resourceId = R.id.repeat_mode_off;
				switch (mode)
				{
					case ONE_TRACK :
					{
						resourceId = R.id.repeat_mode_single;
						break;
					}
					
					case ALL_TRACKS :
					{
						resourceId = R.id.repeat_mode_all;
						break;
					}
					
					default :
					{
						break;
					}
				}
				MenuItem repeatItem = repeatOptions.findItem(resourceId);
				if (repeatItem != null) repeatItem.setChecked(true);
			}
		}
		
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Maps each request code back to its RingtoneManager type; a denial or empty results
		// arrays set nothing.
		switch (requestCode)
		{
			case SET_RINGTONE_REQUEST :
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					// pendingPosition holds the playlist position of the chosen track, as
					// stored by checkPermissionAndSetSound, not a RingtoneManager type.
					setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			
			case SET_NOTIFICATION_REQUEST :
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			
			case SET_ALARM_REQUEST :
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			
			default :
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		
		// The pending request is cleared whatever the outcome, including codes passed on to the
		// base class.
		pendingRequestCode = -1;
		pendingPosition = -1;
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		
		// Only expandable playlists are reloaded on restart: an EXPANDED status runs the expansion
		// again, SAVED reloads with the same one-day age limit as onCreate, and other statuses do
		// nothing.
		if (playlistExpandable)
		{
			// Ad state is reset before the playlist is reloaded.
			AdHelper.reset();
			
			
			PlaylistStatus status = Audio223088_PlaylistManager.getStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				startPlaylistManagerLoad(86400000L);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		
		// The item is saved only while a fetch is pending, so onCreate can tell whether to restart
		// it.
		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll is read from the live view only while the dialog is open; otherwise no value
		// is written and onCreate restores 0.
		if ((showingTrackInfo) && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		
		
		// These flags let a recreated activity restore the refresh menu item and its animation.
		outState.putBoolean("StartProgressWhenActionReady", progressRunning);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// The player type is read again on each start, so a change made elsewhere takes effect
		// here.
		this.playerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceConnected && !serviceBinding)
		{
			// Set before bindService so a second onStart before the callback does not bind again.
			serviceBinding = true;
			
			// Bind to the service that controls playback:
			//
			Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.audio.action.START", null, this,
					AudioService.class);  // this = context
			intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if needed; the START action and PLAYER_TYPE 0
			// travel with the bind intent.
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			// cacheBound takes bindService's return value, so a failed bind leaves it false and
			// the next onStart tries again.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		
		if (audioReceiver == null)
		{
			// These five actions are exactly the ones AudioServiceReceiver tests for.
			IntentFilter filter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		
		
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.Audio223088.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223088.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223088.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223088.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		
		
		// Until the service connects, this shows the stopped no-track state.
		refreshControls();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		
		// The playlist is saved only when it came from the manager and the manager is not already
		// saving or expanding.
		if (playlistExpandable && !Audio223088_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		
		
		// A sync still running would otherwise touch the cache service after it is unbound.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		
		// Covers both a finished and a pending bind; unbinding clears both flags so the next
		// onStart binds again.
		if (serviceConnected || serviceBinding)
		{
			unbindService(audioConnection);
			serviceConnected = false;
			serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		
		
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		
		// Views are looked up again after a restart, which also stops progressUpdater at its next
		// null check.
		trackTitleView = null;
		seekBar = null;
		
		
		stopRefreshAnimation();
	}
	
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int primaryTextColor)
	{
		// -1 means no primary colour was found, so only the text colours are applied.
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;
			
			LinearLayout musicLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicLayout != null) musicLayout.setBackgroundColor(toolbarColor);
		}
		
		// Text and icon colours follow the swatch's text colour, or the theme's when it is -1.
		applyThemeColors(primaryTextColor);
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			
		}
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Receives the service's local broadcasts for state, position, now-playing text, track
			// changes and errors.
			String action = intent.getAction();
			
			
			// Broadcasts about another playlist are ignored so this screen does not mirror
			// playback that belongs elsewhere.
			if (!isPlayingCurrentPlaylist()) return;
			
			
			if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED".equals(action))
			{
				String playerState = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.STATE");
				intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
				
				// The state name must be a PlaybackState constant, since Enum.valueOf throws for
				// any other name and for null.
				switch (AudioService.PlaybackState.valueOf(playerState))
				{
					// Preparing shows the new title and the pause button, stops the blink and
					// resets the time to 0:00.
					case Preparing :
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						
						updatePlayPauseButtons(true);
						
						resetBlink();
						
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					
					// Stopped resets the time and buttons, and blanks the title unless it already
					// shows the no-track text.
					case Stopped:
					{
						resetSeekBar();
						
						updatePlayPauseButtons(false);
						
						resetBlink();
						
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
					
					// refreshControls reads duration and position and restarts progressUpdater
					// while playing.
					case Playing:
					{
						refreshControls();
						
						updatePlayPauseButtons(true);
						
						resetBlink();
						break;
					}
					
					// A pause starts the blinking time, which resetBlink stops when playback
					// resumes or stops.
					case Paused:
					{
						updatePlayPauseButtons(false);
						
						if (blinker != null) blinker.start();
						break;
					}
					
					default :
					{
						break;
					}
				}
				
				
				// The list redraws so row indicators follow the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position is in milliseconds, as formatTimeText expects.
					int position = intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(formatTimeText(position));
				}
			}
			else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows no_track; a real text while the service is
				// stopped becomes blank unless the title already shows no_track.
				if (nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);
				}
				else  // nowPlaying is non-null non-zero
				{
					if (audioService != null)
					{
						if (audioService.getState() == AudioService.PlaybackState.Stopped)
						{
							if (statusText != null &&
									!statusText.equals(getString(R.string.no_track)))
							{
								nowPlaying = "";
							}
						}
					}
				}
				
				setTrackTitle(nowPlaying);
			}
			else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED".equals(action))
			{

			}
			else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR".equals(action))
			{
				// The error text replaces the title so the user sees why playback failed.
				String text = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.ERROR_MESSAGE");
				if (text != null) setTrackTitle(text);
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			
			if ("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_SET".equals(action))
			{

			}
			else if ("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.ERROR".equals(action))
			{

			}
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Applies playlist manager results: a loaded or expanded list replaces the current
			// one, a failed load asks for expansion, and an expansion error stops the refresh
			// animation.
			String action = intent.getAction();
			
			
			if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223088.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Checked before the playlist is replaced: true when the service has no playlist
				// or is playing the old one, so the new list may take its place.
				boolean isPlaying = (audioService != null) && ((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().matches(playlist));
				
				// Modes are read before the swap, so the loaded list takes the effective modes
				// rather than whatever it carried.
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				
				Playlist currentPlaylist = Audio223088_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					playlist = currentPlaylist;
					
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// Must run after playlist is replaced, because syncServicePlaylist compares
					// the service's list with this.playlist.
					syncServicePlaylist(playlist);
					
					refreshPlaylistView();
					
					updateShuffleIndicator(getEffectiveShuffleMode());
					updateRepeatIndicator(getEffectiveRepeatMode());
					
					// A loaded list is saved again at once.
					savePlaylist();
					
					// The service switches to the new list only if it was free or already on this
					// playlist.
					if (isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					
					// Redraws the controls for the service's current state on the new list.
					refreshControls();
					
					
					// If a track is paused blink the time
					//
					if (audioService != null && isPlayingCurrentPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null) blinker.start();
					}
				}
			}
			else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Ask the playlist manager to expand the playlist instead
				//
				expandPlaylist();
			}
			else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223088.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// An expansion result is handled like a load except that it is not saved here,
				// since the expand request asked the manager to save, and it ends the refresh
				// animation.
				boolean isPlaying = (audioService != null) && ((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().matches(playlist));
				
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				
				final Playlist currentPlaylist = Audio223088_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					playlist = currentPlaylist;
					
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					
					refreshPlaylistView();
					
					updateShuffleIndicator(getEffectiveShuffleMode());
					updateRepeatIndicator(getEffectiveRepeatMode());
					
					if (isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				
				// Runs even when no playlist came back.
				stopRefreshAnimation();
			}
			else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223088.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				
			}
			else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223088.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusMessage = intent.getStringExtra(
						"com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.STATUS");
				if (statusMessage != null)
				{
					// The status must be a PlaylistStatus constant name; only ERROR_EXPANDING
					// changes anything here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
					
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}
						
						default :
						{
							break;
						}
					}
				}
			}
		}
	}
	
	
	// *********************************************************************************************************
	// ** Playback option section
	// *********************************************************************************************************
	
	private void applyThemeColors(int primaryTextColor)
	{
		// -1 means resolve the text colour from the toolbar_theme attribute; if that attribute is
		// missing, activeColor keeps its previous value.
		if (primaryTextColor == -1)
		{
			int resId = ThemeUtils.getAttributeResourceId(this,
					R.attr.toolbar_theme);
			if (resId != 0)
			{
				primaryTextColor = ThemeUtils.getPrimaryTextColor(
						ThemeUtils.createThemedContext(this, resId));
				activeColor = primaryTextColor;
			}
		}
		else  // primaryTextColor is valid
		{
			activeColor = primaryTextColor;
		}
		// inactiveColor defaults to activeColor and becomes the theme's secondary text colour when
		// the toolbar theme is found.
		inactiveColor = activeColor;
		
		
		int resId = ThemeUtils.getAttributeResourceId(this,
				R.attr.toolbar_theme);
		if (resId != 0)
		{
			Context primaryColor = ThemeUtils.createThemedContext(this, resId);
			inactiveColor = ThemeUtils.getSecondaryTextColor(primaryColor, activeColor);
		}
		
		
		ImageView iconView = (ImageView)findViewById(R.id.play);
		if (iconView != null) iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		
		iconView = (ImageView)findViewById(R.id.pause);
		if (iconView != null) iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(activeColor);
		
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(activeColor);
		
		iconView = (ImageView)findViewById(R.id.prev);
		if (iconView != null) iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		
		iconView = (ImageView)findViewById(R.id.next);
		if (iconView != null) iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		
		ImageView indicatorView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (indicatorView != null)
		{
			indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		indicatorView = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicatorView != null)
		{
			indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) textView.setTextColor(activeColor);
	}
	
	/**
	 * Stores the pending request, then explains why writing settings is needed; OK opens the
	 * system screen for this package, and the answer returns through onActivityResult with
	 * WRITE_SETTINGS_REQUEST.
	 */
	private void checkWriteSettingsAndSetSound(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingPosition = position;
		
		// Show message to user and request permission.
		// After the user sees the explanation, try again to request the permission.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE :
							{
								Intent settingsIntent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								settingsIntent.setData(Uri.parse("package:com.ZenbeRel.QiroaahMummarLengkap"));
								startActivityForResult(settingsIntent, WRITE_SETTINGS_REQUEST);
								break;
							}
							
							case DialogInterface.BUTTON_NEGATIVE :
							{
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
							}
							
							default :
							{
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				});
	}
	
	
	// *********************************************************************************************************
	// ** General utility method section
	// *********************************************************************************************************
	
	private boolean canWriteSettings()
	{
		// Before Android M, writing system settings needs no runtime grant, so this returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		
		return true;
	}
	
	
	/**
	 * Stores the request, then makes sure the storage permission is granted; if it is, the sound
	 * is set at once, otherwise the system request returns to onRequestPermissionsResult, which
	 * reads pendingPosition.
	 */
	private void checkPermissionAndSetSound(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingPosition = position;
		
		// Check if the permission has been granted
		//
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{  // permission has not been granted yet
			// When the system says a reason should be shown, the request is made only after the
			// user confirms the explanation.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user asynchronously.
				// After the user sees the explanation, try again to request the permission.
				//
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE :
									{
										// pendingRequestCode is used as the request code so the
										// result maps back to the sound type.
										ActivityCompat.requestPermissions(Audio223088.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									}
									
									case DialogInterface.BUTTON_NEGATIVE :
									{
										pendingRequestCode = -1;
										pendingPosition = -1;
										break;
									}
									
									default :
									{
										pendingRequestCode = -1;
										pendingPosition = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingPosition = -1;
							}
						});
			}
			else  // no explanation is needed, request the permission
			{
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		}
		else  // permission has been granted
		{
			switch (requestCode)
			{
				case SET_RINGTONE_REQUEST :
				{
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				
				case SET_NOTIFICATION_REQUEST :
				{
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				
				case SET_ALARM_REQUEST :
				{
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
				}
				
				default :
				{
					break;
				}
			}
			
			// Only the granted path clears the pending values here; the other paths clear them in
			// their callbacks or in onRequestPermissionsResult.
			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}
	
	
	/**
	 * Turns milliseconds into display text through TimeFormatter.
	 */
	private static String formatTimeText(int millisec)
	{
		return TimeFormatter.format(millisec);
	}
	
	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing the largest age to
	 * accept; the result arrives as a broadcast.
	 */
	private void startPlaylistManagerLoad(long expireTime)
	{
		Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223088.PlaylistManager.action.LOAD",
				null, this, Audio223088_PlaylistManager.class);
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME",
				"Audio223088_playlist.json");
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
				expireTime);
		startService(intent);
	}
	
	
	/**
	 * Clears the task fields at once, then posts the dialog work to the main thread, where the
	 * progress dialog is removed and the info dialog shown.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
	{
		trackInfoTask = null;
		pendingTrackItem = null;
		
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					
					String newTrackInfoTitle;
					String newTrackInfoShoutcast = "";
					// TrackInfo2.empty() is compared by reference, so only that exact object
					// counts as no info.
					if ((trackInfo != null) && (trackInfo != TrackInfo2.empty()))
					{
						String lineSeparator = System.getProperty("line.separator");
						
						if (trackInfo.getSongTitle().length() > 0)
						{
							// A non-empty song title goes under the item title after a blank line;
							// item "Radio" with song "Hit" gives "Radio", an empty line, then
							// "Hit".
							newTrackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
						}
						else
						{
							newTrackInfoTitle = item.title;
						}
						
						
						// A non-zero streamStatus counts as online; the status, listener counts
						// and bitrate each take one line of the stream section.
						int statusId = trackInfo.streamStatus != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline;
						int listeners = trackInfo.currentListeners;
						int uniqueListeners = trackInfo.uniqueListeners;
						int listenerPeak = trackInfo.peakListeners;
						int listenerLimit = trackInfo.maxListeners;
						int bitrate = trackInfo.bitrate;
						
						newTrackInfoShoutcast = getString(statusId) + lineSeparator +
								getString(R.string.metadata_current_listeners, listeners, uniqueListeners)
								+ lineSeparator +
								getString(R.string.metadata_peak_listeners, listenerPeak) +
								lineSeparator +
								getString(R.string.metadata_max_listeners, listenerLimit) +
								lineSeparator +
								getString(R.string.metadata_bitrate, bitrate);
					}
					else  // trackInfo is NULL or empty
					{
						newTrackInfoTitle = item.title;
					}
					
					trackInfoTitle = newTrackInfoTitle;
					trackInfoShoutcast = newTrackInfoShoutcast;
					// Artist, album and year are emptied, so onPrepareDialog hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;  // start showing info from the top
					
					
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					
					
					isNewBadHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * True when the URI is non-null and differs from lastBadHtml; while lastBadHtml is null, every
	 * non-null URI counts as new.
	 */
	private boolean isNewBadHtml(String uri)
	{
		return (uri != null && !uri.equals(this.lastBadHtml));
	}
	
	/**
	 * Runs a cache sync once both the cache service and the playlist are there, unless one is
	 * still running.
	 */
	private void startCacheSync()
	{
		// Called both when the cache service connects and when the playlist view is refreshed, so
		// whichever comes second starts the sync.
		if (cacheService != null && playlist != null && (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED))
		{
			cacheTask = new CacheSyncTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}
	}
	
	/**
	 * True only when the cache service is bound, the name is non-empty and a file exists at the
	 * path the service gives for it.
	 */
	private boolean isCachedFilePresent(String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0 &&
				new File(cacheService.getItemPath(fileName)).exists();
	}
	
	// Brings the service's playlist in line with a newly loaded playlist
	//
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// If the service's list is neither the activity's playlist nor a match for the new one,
		// the service is left alone; otherwise the new list gets the service's current track and
		// state and replaces the service's list.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			
			if (servicePlaylist != null)
			{
				// Called before the comparisons below.
				Playlist.prepareComparison();
				
				if (!servicePlaylist.isSame(playlist))
				{
					if (!servicePlaylist.matches(newPlaylist))
					{
						return;
					}
					
					// The service's index is kept if it still points at the service's current
					// item; otherwise the item is looked up in the new list by identity, then by
					// URI, so an item with URI "b" found at index 3 sets the index to 3.
					int position = servicePlaylist.getCurrentIndex();
					if (position == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							position = newPlaylist.indexOf(currentItem);
							if (position == -1)
							{
								position = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							position = -1;
						}
					}
					
					// A position of -1 or out of range leaves the new list's index unchanged.
					if (newPlaylist.isValidIndex(position))
					{
						newPlaylist.setCurrentIndex(position);
					}
				}
				
				// The new list takes the service's playback state, which saveListPosition later
				// stores.
				newPlaylist.playerState = audioService.getState();
			}
			
			// Also reached when the service had no playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}
	
	/**
	 * Applies the mode to the service and the local list, updates the icon and stores it under
	 * REPEAT_MODE, which getSavedRepeatMode reads back; commit writes synchronously.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		
		updateRepeatIndicator(mode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if ((toastMessage != null) && (toastMessage.length() > 0)) showToast(toastMessage);
	}
	
	/**
	 * SHUFFLE reshuffles the local list on every call; the service's list is reshuffled only when
	 * its tracks differ from the local list's or there is no local list, so matching lists are not
	 * shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean shufflerNeedsInitWithThisPlaylist = false;
				
				if (playlist != null)
				{
					if (!servicePlaylist.sameTracks(playlist))
					{
						shufflerNeedsInitWithThisPlaylist = true;
					}
				}
				else
				{
					shufflerNeedsInitWithThisPlaylist = true;
				}
				
				if (shufflerNeedsInitWithThisPlaylist)
				{
					servicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(mode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Stored under PLAYLIST_MODE, which getSavedShuffleMode reads back.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if ((toastMessage != null) && (toastMessage.length() > 0)) showToast(toastMessage);
	}
	
	
	/**
	 * Looks up the seek bar again on each call; with the service playing this playlist it shows
	 * real times and enables seeking, otherwise everything returns to the stopped no-track state.
	 */
	private void refreshControls()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					
					// The service's title is used only when there is no title view yet or the
					// title shows no_track, so an error or status text stays visible.
					if (trackTitleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track)))
					{
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}
					
					int currentPosition = audioService.getCurrentPosition();
					String currentTimeText;
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						currentTimeText = formatTimeText(currentPosition);
					}
					else
					{
						seekBar.setProgress(0);
						currentTimeText = "0:00";
					}
					setCurrentTimeText(currentTimeText);
					
					int totalTime = audioService.getDuration();
					String totalTimeText;
					if (totalTime != -1)
					{
						totalTimeText = formatTimeText(totalTime);
					}
					else
					{
						totalTimeText = "0:00";
					}
					setTotalTimeText(totalTimeText);
					
					// Restarts the once-a-second updater while audio is playing.
					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
				}
				else  // Stopped
				{
					seekBar.setProgress(0);
				}
				
				
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only while this playlist is the one playing;
						// the time text moves at once either way.
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingCurrentPlaylist())
								{
									audioService.seekTo(progress);
								}
								
								// Show the new position without waiting for the service
								//
								setCurrentTimeText(formatTimeText(progress));
							}
						}
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
						
					}
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
						
					}
				});
				

				// Check the current state of the service and enable/disable the play|pause
				// buttons as needed
				//
				updatePlayPauseButtons(audioService.isPlaying());
				
				return;
			}
			
			// audioService is NULL or not playing the current playlist
			//
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			
			String text = getString(R.string.no_track);
			setTrackTitle(text);
			resetBlink();
			
			// The list redraws so no row keeps a playing marker.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Puts the seek bar and time back to zero, looking up the bar if onStop cleared it.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	
	/**
	 * The check used throughout: the service exists, a playlist exists, and the service's playlist
	 * matches it.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return (audioService != null) && (playlist != null) &&
				playlist.matches(audioService.getPlaylist());
	}
	
	
	/**
	 * The first call creates the adapter with this activity as click and context-menu listener;
	 * later calls only swap in the new list, then restore the scroll, start a cache sync and
	 * handle a pending autoplay.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null) return;
		
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this, playlist,
							R.layout.audio_list_row_audio223088));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		
		
		restoreListPosition();
		startCacheSync();


		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isPlaying = playlist.matches(audioService.getPlaylist());
				
				// The request plays only if the service is stopped or paused on another playlist,
				// so a paused track of this list is not replaced; autoPlayTrack is cleared either
				// way, so a request of 2 runs at most once.
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isPlaying))
				{
					playTrackAt(autoPlayTrack);
				}
				
				
				autoPlayTrack = -1;
			}
			else
			{
				if (!pendingAutoPlay) return;
				
				boolean isPlaying = playlist.matches(audioService.getPlaylist());
				
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isPlaying))
				{
					playTrackAt(0);
				}
			}
			
			
			pendingAutoPlay = false;
		}
	}
	
	/**
	 * Sets the local index, takes the item from the adapter, which therefore must be installed,
	 * and sends the play action with the index; with no item or no service nothing is sent.
	 */
	private void playTrackAt(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
		{
			item = adapter.getItem(position);
		}
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setResumePending(false);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());  // this = context
			intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", position);
			startService(intent);
			
			trackTitleView = null;
			
			// If the service is not yet connected, it is bound with the same intent and the
			// controls refresh when the connection arrives.
			if (!serviceConnected)
			{
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshControls();
			}
		}
	}
	
	/**
	 * Registers an empty named playlist with the current modes as the manager's current list, then
	 * sends the resource array ids and file name with SAVE_AFTER_EXPANDING set; the result returns
	 * as a PLAYLIST_EXPANDED broadcast.
	 */
	private void expandPlaylist()
	{
		// Asynchronously ask the service to expand the playlist
		//
		Intent intent = new Intent(
				"com.ZenbeRel.QiroaahMummarLengkap.Audio223088.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio223088_PlaylistManager.class);
		
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio223088/playlist_2";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getEffectiveShuffleMode();
		builder.repeatMode = getEffectiveRepeatMode();
		builder.activityClassName = getClass().getName();
		Audio223088_PlaylistManager.setCurrentPlaylist(builder.build());
		
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio223088_track_files);
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio223088_track_titles);
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio223088_track_descriptions);
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio223088_track_types);
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME",
				"Audio223088_playlist.json");
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		
		
		startRefreshAnimation();
	}
	
	/**
	 * Stores the first fully visible row, using 0 when none is fully visible, together with the
	 * playlist's state and current index in this activity's own preferences.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)  // -1
			{
				index = 0;
			}
			
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);  // for this activity only 
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Scrolls to the stored row, or to the top when nothing was stored.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);  // for this activity only 
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
	}
	
	
	/**
	 * Whenever preferences can be opened the saved mode wins, defaulting to SEQUENTIAL; the
	 * playlist, service and SEQUENTIAL fallbacks apply only when getPrefs returns null.
	 */
	private Playlist.ShuffleMode getEffectiveShuffleMode()
	{
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}
	
	/**
	 * Same order as for shuffle, with OFF as the default repeat mode.
	 */
	private Playlist.RepeatMode getEffectiveRepeatMode()
	{
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		
		return mode;
	}
	
	/**
	 * The stored name is parsed with valueOf, so a name that is not a ShuffleMode constant throws.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String name = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(name);
		}
		return mode;
	}
	
	/**
	 * Parses REPEAT_MODE the same way; a name outside RepeatMode throws.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String name = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(name);
		}
		return mode;
	}
	
	/**
	 * A preference file with a fixed name, unlike the getPreferences file this activity uses for
	 * list position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.ZenbeRel.QiroaahMummarLengkap.AudioActivity",
				Context.MODE_PRIVATE);
	}
	
	
	/**
	 * Looks up the time view once and reuses it.
	 */
	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeText);
		}
	}
	
	/**
	 * Looks up the total-time view once and reuses it.
	 */
	private void setTotalTimeText(String timeText)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(timeText);
		}
	}
	
	/**
	 * statusText is updated even when no title view exists, so saved state and title checks still
	 * see the text.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}
	
	
	/**
	 * Empty or null text shows nothing.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	
	/**
	 * SHUFFLE only changes the tint to active and keeps the current icon; other modes set the
	 * plain shuffle icon with the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			switch (mode)
			{
				case SEQUENTIAL :
				{
					imageButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				
				case SHUFFLE :
				{
					imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				
				default :
				{
					imageButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}
	
	/**
	 * ONE_TRACK uses the repeat-one icon; ALL_TRACKS uses the plain repeat icon, told apart from
	 * OFF only by the active tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			switch (mode)
			{
				case OFF:
				{
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				
				case ONE_TRACK :
				{
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				
				case ALL_TRACKS:
				{
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					
					imageView.setColorFilter(ThemeUtils.getAttributeColor(this,
							R.attr.colorPrimary));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				
				default :
				{
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}
	
	/**
	 * Exactly one of play and pause is visible, and the pause button shows only when the service
	 * is playing this playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		isPlaying = isPlaying && isPlayingCurrentPlaylist();
		
		
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setVisibility(isPlaying ?
					View.GONE : View.VISIBLE);
		}
		
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(isPlaying ?
					View.VISIBLE : View.GONE);
		}
	}
	
	
	/**
	 * Does nothing until the time view has been looked up.
	 */
	private void resetBlink()
	{
		// Immediately switch to not blinking
		//
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	
	/**
	 * Builds "title (album, artist, year)" and leaves out empty parts. For example, title "Song",
	 * album "Live" and artist "Band" give "Song (Live, Band)", and title "Song" alone gives
	 * "Song". With no title the URI is used, and if there is no URI the text stays empty. A
	 * non-empty result is wrapped in listening_to.
	 */
	private String buildTrackLabel(AudioItem audio)
	{
		// Starts empty, so an item with no title and no URI ends up as an empty string, which
		// callers replace with the app-name text.
		String text = "";
		
		
		if (audio != null)
		{
			String title = audio.title;
			if (title != null && title.length() > 0)
			{
				boolean albumIsValid = false;
				boolean artistIsValid = false;
				boolean yearIsValid = false;
				
				String album = audio.album;
				if (album != null && album.length() > 0) albumIsValid = true;
				String artist = audio.artist;
				if (artist != null && artist.length() > 0) artistIsValid = true;
				String year = audio.year;
				if (year != null && year.length() > 0) yearIsValid = true;
				
				
				if (albumIsValid || artistIsValid || yearIsValid)
				{
					text = title + " (";
					if (albumIsValid)
					{
						text += album;
						
						if (artistIsValid)
						{
							text += ", " + artist;
							
							if (yearIsValid)
							{
								text += ", " + year;
							}
						}
						else // no artist
						{
							if (yearIsValid)
							{
								text += ", " + year;
							}
						}
					}
					else // no album
					{
						if (artistIsValid)
						{
							text += artist;
							
							if (yearIsValid)
							{
								text += ", " + year;
							}
						}
						else // no artist
						{
							if (yearIsValid)
							{
								text += year;
							}
						}
					}
					text += ")";
				}
				else  // no album, artist, or year
				{
					text = title;
				}
				
				
				// Remote items get a space and their URI added, so "Song (Live)" becomes "Song
				// (Live)" followed by the URI.
				if (audio.isRemote())
				{
					if (text.length() > 0) text += " ";
					text += audio.uri;
				}
			}
			else  // no title
			{
				String uri = audio.uri;
				
				if (uri != null && uri.length() > 0)
				{
					text = audio.uri;
				}
			}
		}
		
		text = (text.length() > 0) ? getString(R.string.listening_to, text) : text;
		
		return text;
	}
	
	
	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream, and a phone exists or the type is not a ringtone; the first
	 * failure shows its toast, and success hands the item, folder and type to SetRingtoneService.
	 */
	private void setAsSound(int position, int type)
	{
		// Check the external storage state before starting the ringtone service
		//
		if (Audio223088.isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				if (item != null)
				{
					if (!item.type.isLiveStream())
					{
						if (hasPhoneService() || (type != RingtoneManager.TYPE_RINGTONE))
						{
							Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
							ringtoneIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_ITEM",
									item);
							ringtoneIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							ringtoneIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_TYPE",
									type);
							startService(ringtoneIntent);
						}
						else  // there is no phone service
						{
							Toast.makeText(Audio223088.this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
					else  // unable to set a live stream as a sound
					{
						Toast.makeText(Audio223088.this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
				}
				else  // playlist could not return the item at position
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else  // playlist is NULL
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else  // external storage is not available
		{
			Toast.makeText(Audio223088.this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Callers pass only the three RingtoneManager types; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		String name;
		
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE :
			{
				name = getString(R.string.ringtone);
				break;
			}
			
			case RingtoneManager.TYPE_NOTIFICATION :
			{
				name = getString(R.string.notification_sound);
				break;
			}
			
			case RingtoneManager.TYPE_ALARM :
			{
				name = getString(R.string.alarm_sound);
				break;
			}
			
			default :
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		
		return name;
	}
	
	
	/**
	 * A missing TelephonyManager counts as having phone service; otherwise any phone type other
	 * than NONE counts.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager t = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (t == null) || (t.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * True only when external storage reports MEDIA_MOUNTED.
	 */
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by the which argument, and a
	 * separate listener handles back or outside taps.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}


	/**
	 * With the menu item present the action view expands now and progressRunning stays false;
	 * otherwise progressRunning records the request for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		boolean showProgress = true;
		
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			
			showProgress = false;
		}
		
		progressRunning = showProgress;
	}
	
	/**
	 * Clears progressRunning even when there is no menu item, so no animation starts later.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		
		progressRunning = false;
	}
	
	/**
	 * The playlist is handed over through setCurrentPlaylist, since the SAVE intent carries only
	 * the file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(
				"com.ZenbeRel.QiroaahMummarLengkap.Audio223088.PlaylistManager.action.SAVE", null, this,
				Audio223088_PlaylistManager.class);
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME",
				"Audio223088_playlist.json");
		Audio223088_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	
	/**
	 * Returns the analytics event name in lower case.
	 */
	private static String getEventName()
	{
		return ANALYTICS_EVENT_NAME.toLowerCase();
	}
	
	
	// Synchronizes the cache state of the playlist items with the audio service
	//
	final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean>
	{
		/**
		 * Set before execute; doInBackground reads the activity's playlist, services and cache
		 * from a background thread.
		 */
		Audio223088 activity;
		
		/**
		 * Returns true when any cache entry was changed, so onPostExecute redraws the list only
		 * then.
		 */
		@Override
		protected final Boolean doInBackground(Object[] objects)
		{
			boolean didWork = false;
			// The playlist reference is read once so a swap during the run does not change the
			// list being walked.
			final Playlist playlist = activity.playlist;
			
			if (playlist != null && activity.cacheService != null)
			{
				boolean cacheEnabled = CachePolicy.isCachingEnabled();
				boolean canDownload = CachePolicy.isAutoDownloadEnabled();
				
				final AudioService service = activity.audioService;
				if (service != null)
				{
					boolean playing = playlist.matches(service.getPlaylist());
					AudioItem currentItem;
					// With the service on another playlist, an empty item is compared instead of
					// the service's current item.
					if (playing)
					{
						currentItem = service.getCurrentItem();
					}
					else
					{
						currentItem = AudioItem.empty();
					}
					
					
					int size = playlist.size();
					for (int i = 0; i < size && !this.isCancelled(); ++i)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean match = item.matches(currentItem);
							
							if (activity.cacheService.isItemAvailable(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								
								// A downloaded flag is cleared when caching is off or the cached
								// file is gone; a DOWNLOADED status without the flag gets the flag
								// if the file exists, or else goes back to NONE.
								if (cacheItem.downloaded)
								{
									if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)))
									{
										activity.cacheService.setItemFlag(uri, false);
										didWork = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED)
								{
									if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))
									{
										activity.cacheService.setItemFlag(uri, true);
									}
									else
									{
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									didWork = true;
								}
								
								
								// The status comes from the item read before any updates in this
								// pass, so a status set above does not affect these checks.
								CacheItem.CacheState state = cacheItem.status;
								
								// Queued items download only when auto-download is on and the item
								// is cacheable and not live.
								if (canDownload && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.type.isLiveStream())
									{
										activity.cacheService.download(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) && (!playing || !match))
								{
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									didWork = true;
								}
							}
							
							
							// Push the playback state of the current item to the cache service
							//
							if (playing && match)
							{
								if (service.isPlaying())
								{
									if (service.isStreaming())
									{
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									didWork = true;
								}
								else if (service.isPaused())
								{
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									didWork = true;
								}
							}
						}
					}
				}
				else  // audioService is NULL
				{
					// Without an audio service only the downloaded flags are reconciled, by the
					// same rules as above.
					int size = playlist.size();
					for (int i = 0; i < size && !this.isCancelled(); ++i)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							
							if (activity.cacheService.isItemAvailable(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								
								if (cacheItem.downloaded)
								{
									if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))
									{
										continue;
									}
									activity.cacheService.setItemFlag(uri, false);
								}
								else
								{
									if (cacheItem.status != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									
									if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))
									{
										activity.cacheService.setItemFlag(uri, true);
									}
									else
									{
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								didWork = true;
							}
						}
					}
				}
			}
			
			return didWork;
		}
		
		@Override
		protected final void onCancelled()
		{
			
		}
		
		@Override
		protected final void onPostExecute(Boolean result)
		{
			// A cancelled run or one that changed nothing leaves the list as it is.
			if (!this.isCancelled() && result.booleanValue() && activity.recyclerView != null)
			{
				// Ask the list view to refresh from its data set
				//
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}
}
