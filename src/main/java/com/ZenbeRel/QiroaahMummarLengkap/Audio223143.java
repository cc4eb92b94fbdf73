/*
 * Shows a playlist of audio tracks in a RecyclerView, drives playback through a bound
 * AudioService, and keeps a bound AudioCacheService's per-track cache records in line with that
 * playlist. On create, the playlist is either built directly from resource arrays or requested
 * from Audio223143_PlaylistManager, which loads a saved copy or expands one. The manager's replies
 * come back as local broadcasts, and PlaylistManagerReceiver swaps in the new playlist, hands it
 * to the service and rebinds the list. Playback state flows back through AudioServiceReceiver
 * broadcasts and a one-second progress poll, which update the seek bar, the time readouts and the
 * title. The context menu starts ringtone setting, sharing, track info dialogs and cache actions;
 * the permission steps in between are carried across callbacks in pendingRequestCode and
 * pendingItemIndex. Service bindings and receivers are set up in onStart and undone in onStop.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Implements the adapter's click and context-menu listener interfaces, so row taps and long
 * presses on the playlist come back to onItemClick and onCreateContextMenu here.
 */
public class Audio223143 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Static, so one checker serves every instance of this activity; isParentReachable queries it
	 * with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	/**
	 * Each receiver field is non-null only between its registration in onStart and its
	 * unregistration in onStop; the null checks in onStart keep a receiver from being registered
	 * twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Set in onCreate before any receiver is registered, because onStart and onStop both use it
	 * without a null check.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private Toast toast = null;
	/**
	 * Last text passed to setTrackTitle. It is saved under "StatusText", and several paths compare
	 * it with R.string.no_track to decide whether the title may be overwritten or cleared.
	 */
	private String statusText;
	private int toolbarColor;
	/**
	 * Starting tint for the controls. applyThemeColors replaces it when it gets an accent colour
	 * or when the toolbar theme attribute resolves to a non-zero id.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Held only while refreshNeeded kept the refresh entry in the options menu; otherwise null,
	 * and the refresh animation methods then only track progressRunning.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh entry. It is true when bundled track
	 * files exist, and it survives recreation through "NeedRefreshAction".
	 */
	private boolean refreshNeeded;
	/**
	 * Records a refresh animation that was requested before the menu item existed.
	 * startRefreshAnimation leaves it true in that case, and onCreateOptionsMenu replays the
	 * animation once the item is found.
	 */
	private boolean progressRunning;
	private boolean retainingInstance;
	/**
	 * True when the resource arrays describe tracks that the playlist manager must expand. It
	 * selects the manager-based load path in onCreate and onRestart, and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Auto-play requests. A value of -1 in autoPlayTrack means none. Whichever of
	 * onServiceConnected or refreshPlaylistAdapter first has both a playlist and a service
	 * consumes them and clears them, so a later reconnect does not start playback again.
	 */
	private boolean autoPlayFirst;
	private int autoPlayTrack = -1;
	private int lastRotation = -1;
	/**
	 * Resource id of the app name, resolved once in onCreate; the share actions use it for
	 * fallback text when describeTrack yields nothing.
	 */
	int titleIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Inflated content view of dialog 2. It is kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * True while dialog 2 is meant to be visible. The OK and cancel handlers clear it, and
	 * onPrepareDialog fills nothing when it is false.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * Item whose track info is being fetched for dialog 3. It is saved under "GettingTrackInfo",
	 * so after recreation onCreate knows a lookup was under way.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task, if any. It is cancelled when the progress dialog is cancelled and
	 * in onDestroy, and showTrackInfo clears it.
	 */
	MetadataTask infoTask;
	/**
	 * Uri of the last live stream whose lookup gave no data, compared by hasNewHtml. Being
	 * volatile, a write to it is seen at once by reads on other threads.
	 */
	volatile String lastBadHtml;
	
	/**
	 * These flags decide which entries onCreateContextMenu adds and whether onContextItemSelected
	 * acts on them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	
	private boolean shareEnabled = true;
	/**
	 * When true, the share entry is pinned to the toolbar with an icon; when false, it is removed
	 * from the options menu.
	 */
	private boolean shareAsAction = true;
	
	/**
	 * The activity's playlist. onServiceConnected may replace it with the service's own object
	 * when the two match, after which both share one current index and state.
	 */
	private Playlist playlist;
	/**
	 * serviceBound is set by the connection callback. bindRequested is set before bindService is
	 * called, so onStart does not bind a second time before the connection arrives; onStop unbinds
	 * when either one is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioService audioService;
	/**
	 * Connection to AudioService. On connect it reconciles the activity's playlist with the
	 * service's playlist, then serves any pending auto-play request.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder exposes the service through serviceRef, whose get() can yield null, so
			// the code below checks audioService again before using it.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			
			// Refreshes the controls before the playlists are reconciled. If the service is not
			// yet on this playlist, the no-track state is shown until later broadcasts arrive.
			refreshPlaybackUi();
			
			// Start title blink timer, if needed.
			if(audioService != null  &&  isPlaylistInService()  &&  audioService.getState() == AudioService.PlaybackState.Paused)
			{
				// The current-time readout blinks only while this playlist is paused in the
				// service.
				if(blinkTimer != null)
				{
					blinkTimer.start();
				}
			}
			
			if(playlist != null  &&  audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				
				// A service with an empty or missing playlist is treated as free and is given
				// ours; a non-empty playlist is adopted only when it matches.
				if(servicePlaylist != null  &&  servicePlaylist.size() != 0)
				{
					// If the service already has a playlist, use it, as long as it
					// is the same one we have.
					if(playlist.matches(servicePlaylist))
					{
						// Adopting the service's object makes shuffle, repeat and current index
						// changes made through the service visible here without any copying.
						playlist = servicePlaylist;
						
						// Clears the service's error count and resume flag whenever a playlist is
						// handed over or adopted, so earlier failures or resumes do not carry
						// over.
						audioService.errorCount = 0;
						audioService.setResumePending(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// If the service doesn't yet have a current playlist, set it to
					// our current playlist.
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setResumePending(false);
				}
				
				// An explicit track wins over autoPlayFirst, and both flags are cleared either
				// way.
				if(autoPlayTrack >= 0)
				{
					// Auto playback requested.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if(autoPlayFirst)
				{
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			
			// Indicators are redrawn from getShuffleMode and getRepeatMode, which prefer the saved
			// preferences, whether or not a playlist was reconciled.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared here; audioService keeps its last value until onDestroy
			// sets it to null.
			serviceBound = false;
		}
	};
	
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * Connection to AudioCacheService. Once it connects, the cache file is set up and the first
	 * cache sync can run.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// Selects the shared cache file first, then passes the per-activity file to
			// mergeAndDeleteFile; startCacheSync then checks the records in the selected file.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteFile("Audio223143_cache.dat");
			// startCacheSync runs only if a playlist already exists; otherwise
			// refreshPlaylistAdapter starts it when the playlist arrives.
			startCacheSync();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// Both flags are cleared so onStart binds again on the next start.
			loadTask = null;
		}
	};
	private CacheStatus loadTask;
	/**
	 * Current CacheSyncTask, if any. A new task is started only when this is null or FINISHED, and
	 * onStop cancels it.
	 */
	private CacheSyncTask cacheTask;
	
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Each tick flips blinkVisible, so the current-time readout alternates between visible and
	 * invisible while the timer runs; stopBlink stops it and leaves the readout visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() { public void run() {
		
		if(currentTimeView != null)
		{
			if(blinkVisible)
			{
				currentTimeView.setVisibility(View.VISIBLE);
			}
			else
			{
				currentTimeView.setVisibility(View.INVISIBLE);
			}
			
			blinkVisible = !blinkVisible;
		}
	}});
	
	/**
	 * Starts false, so the first tick makes the readout visible and the second tick hides it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so runnables posted to it run on the main thread, where views and
	 * dialogs may be touched.
	 */
	private final Handler handler = new Handler();
	/**
	 * Polls the service for the position and reposts itself every 1000 ms while the service is
	 * playing. Once playback stops it is not reposted, and refreshPlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() { public void run() {
		
		if(audioService != null)
		{
			if(seekBar != null)
			{
				// Read the current track position from the service.
				int position = audioService.getCurrentPosition();
				
				// A position of -1 means the service has none, and the readout falls back to
				// "0:00".
				if(position != -1)
				{
					// Set the SeekBar to the new position.
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				
				// A seekBar of null (cleared in onStop) also ends the chain, because the repost is
				// inside that check.
				if(audioService.isPlaying())
				{
					// Re-post a (delayed) message to update the progress again in the future.
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	}};
	
	/**
	 * Builds the share text for one track. Example: title T, album A, artist R and year Y give "T
	 * (A, R, Y)", and a title with only an artist gives "T (R)". With no title the uri is used.
	 * Streamable items get a space and the uri appended. Non-empty info is wrapped in
	 * R.string.listening_to; empty info stays empty, so the callers fall back to the app title.
	 */
	private String describeTrack(AudioItem item)
	{
		// Get a description of the indicated track, for sharing.
		String info = "";
		
		// A null item leaves info empty, so the method returns "" and the caller uses its own
		// fallback.
		if(item != null)
		{
			String title;
			title = item.title;
			
			if(title != null  &&  title.length() > 0)
			{
				String album;
				String artist;
				String year;
				
				album = item.album;
				artist = item.artist;
				year = item.year;
				
				// A null or empty string counts as absent for each of the three fields.
				boolean hasAlbum = album != null  &&  album.length() > 0;
				boolean hasArtist = artist != null  &&  artist.length() > 0;
				boolean hasYear = year != null  &&  year.length() > 0;
				
				// Fields are joined with ", " in the order album, artist, year. For example, album
				// A and year Y with no artist give "T (A, Y)".
				if(hasAlbum  ||  hasArtist  ||  hasYear)
				{
					info = title + " (";
					
					if(hasAlbum)
					{
						info += album;
						
						if(hasArtist)
						{
							info += ", " + artist;
						}
						
						if(hasYear)
						{
							info += ", " + year;
						}
					}
					else if(hasArtist)
					{
						info += artist;
						
						if(hasYear)
						{
							info += ", " + year;
						}
					}
					else if(hasYear)
					{
						info += year;
					}
					
					info += ")";
				}
				else
				{
					// With no album, artist or year, the bare title is the whole description.
					info = title;
				}
				
				// For remote items, the uri is added after a space so the recipient can open the
				// stream; for example, "T (R) uri".
				if(item.isRemote())
				{
					if(info.length() > 0)
					{
						info += " ";
					}
					
					info += item.uri;
				}
			}
			else	// there is no title
			{
				// With no title, the uri alone is the description; an empty uri leaves the result
				// empty.
				String uri = item.uri;
				
				if(uri != null  &&  uri.length() > 0)
				{
					info = item.uri;
				}
			}
		}
		
		// R.string.listening_to receives the built text as its format argument.
		return info.length() > 0 ? getString(R.string.listening_to, info) : "";
	}
	
	/**
	 * Request codes shared by the runtime permission request and onRequestPermissionsResult; each
	 * one maps to a RingtoneManager type in both switches.
	 */
	private static final int ringtonePermissionRequest = 1;
	private static final int notificationSoundPermissionRequest = 2;
	private static final int alarmSoundPermissionRequest = 3;
	/**
	 * Request code of the system write-settings screen; onActivityResult matches on it.
	 */
	private static final int writeSettingRequest = 50;
	/**
	 * Pending ringtone request and item index, kept across the asynchronous dialog, permission and
	 * settings callbacks. A value of -1 means nothing is pending, and every path that ends the
	 * request resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	/**
	 * Second step of setting a ringtone, after write-settings access. If storage permission is
	 * missing, it asks for it, first through a rationale dialog when the platform wants one, and
	 * stops; the grant resumes in onRequestPermissionsResult. Otherwise it calls setRingtone at
	 * once.
	 */
	private void requestWriteAndSetRingtone(int requestCode, int index)
	{
		// If we need permission to write files to external storage and don't
		// have that permission, do nothing until we do have that permission.
		
		pendingRequestCode = requestCode;
		pendingItemIndex = index;
		
		// The pending fields are stored before this check, because the dialog and permission
		// callbacks read them rather than the arguments.
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user *asynchronously*. After the user
				// sees the explanation, try again to request the permission.
				String msg = getString(R.string.file_save_permission_request);
				
				// One listener handles both buttons. OK requests the permission; Cancel or any
				// other button drops the pending request.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								// When the dialog is dismissed, reset our pending request code.
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								return;
							// pendingRequestCode equals requestCode here, since it was stored at
							// the top of the method, so the grant returns with the same code.
							case DialogInterface.BUTTON_POSITIVE:
								// After the user dismisses the dialog, request the permission.
								ActivityCompat.requestPermissions(Audio223143.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								return;
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								return;
						}
					}
				};
				
				// Back or an outside touch also ends the pending request.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// When the dialog is dismissed, reset our pending request code.
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				};
				
				showConfirmDialog(msg, listener, cancelListener);
				return;
			}
			
			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			// The result arrives in onRequestPermissionsResult, which reads the item index from
			// pendingItemIndex.
			return;
		}
		
		// Permission was already granted.  Do the operation.
		switch(requestCode)
		{
			// Each request code selects the matching RingtoneManager type; an unknown code does
			// nothing and only clears the pending state.
			case ringtonePermissionRequest:
				setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case notificationSoundPermissionRequest:
				setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case alarmSoundPermissionRequest:
				setRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		
		// The request was handled at once, so nothing stays pending.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}
	
	/**
	 * First step of setting a ringtone when the app may not write system settings. It explains the
	 * need, opens the system screen on OK, and lets onActivityResult continue with
	 * requestWriteAndSetRingtone.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = index;
		
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						return;
					case DialogInterface.BUTTON_POSITIVE:
						{
							// Let the user grant the write-settings permission.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.ZenbeRel.QiroaahMummarLengkap"));
							// The result returns to onActivityResult under writeSettingRequest;
							// the pending fields stay set until then.
							startActivityForResult(intent, writeSettingRequest);
							return;
						}
					default:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						return;
				}
			}
		};
		
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		};
		
		// Unlike the storage path, this dialog is always shown before the settings screen opens.
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}
	
	/**
	 * Both buttons share the one listener, which tells them apart by the "which" argument; the
	 * cancel listener covers dismissal without a button.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
	 * the allowed age. PlaylistManagerReceiver handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast that follows.
	 */
	private void loadPlaylistIfStale(long maxAgeMillis)
	{
		// This method requests that the playlist manager load its most recently saved
		// playlist.
		
		Intent playlistIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223143.PlaylistManager.action.LOAD", null, this, Audio223143_PlaylistManager.class);
		// This file name must match the one used by savePlaylist, expandPlaylist and the reload
		// intent in context action 11.
		playlistIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", "Audio223143_playlist.json");
		playlistIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		
		startService(playlistIntent);
	}
	
	/**
	 * Receives fetched track metadata, or TrackInfo2.empty() when there is none. It fills the
	 * dialog-2 fields and shows dialog 2 in place of the progress dialog.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
	{
		// The lookup is over, so the task and the pending item are released. A later save then no
		// longer records a lookup under way.
		infoTask = null;
		pendingItem = null;
		
		if(handler != null)
		{
			// Dialog changes are posted to the main-thread handler, so this method may be called
			// from a task callback.
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// removeDialog rather than dismissDialog discards progress dialog 3, so the
					// next showDialog(3) creates it again.
					removeDialog(3);
					
					// Compared by reference with the shared empty instance; both null and that
					// instance take the fallback branch.
					if(trackInfo != null  &&  trackInfo != TrackInfo2.empty())
					{
						// Example: item title "News" and song "Live" give "News", a blank line,
						// then "Live"; an empty song title leaves just "News".
						String crlf = System.getProperty("line.separator");
						
						// The title is the track name, followed by an empty line and the
						// stream name, if there is a stream name.
						infoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + crlf + crlf + trackInfo.getSongTitle() : item.title;
						
						// Builds five lines: online or offline status, current and unique
						// listeners, peak, maximum and bitrate, each filled through its format
						// string.
						infoShoutcast = getString(trackInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf
							+ getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + crlf
							+ getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + crlf
							+ getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + crlf
							+ getString(R.string.metadata_bitrate, trackInfo.bitrate);
					}
					else
					{
						infoTitle = item.title;
						infoShoutcast = "";
						// The stream gave nothing, so it isn't asked again.
						lastBadHtml = item.uri;
					}
					
					// These fields are emptied on this path, so onPrepareDialog hides the artist,
					// album and year sections.
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = item.description;
					// A fresh dialog starts scrolled to the top; onSaveInstanceState keeps a later
					// offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}
	
	/**
	 * Tints the shuffle button: primaryColor when shuffling, secondaryColor otherwise. Any mode
	 * other than the two listed also resets the icon and takes the secondary tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(button != null)
		{
			int color;
			
			switch(shuffleMode)
			{
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				// SHUFFLE keeps whatever icon the button already has and changes only the tint.
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Applies a shuffle mode to the local playlist and the service playlist, redraws the
	 * indicator, saves the mode and shows the optional message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if(playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			// Switching to SHUFFLE reorders at once; switching back to SEQUENTIAL only changes the
			// mode field here.
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist;
		if(audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}
		
		if(servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			// The service copy is not shuffled again when there is no local playlist to skip, or
			// when sameTracks reports the same tracks as the local one, which was just shuffled
			// above.
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE  &&  (playlist == null  ||  !servicePlaylist.sameTracks(playlist)))
			{
				servicePlaylist.shuffle();
			}
		}
		
		updateShuffleIndicator(shuffleMode);
		
		// The mode is saved under "PLAYLIST_MODE", and getShuffleMode reads it before any playlist
		// field, so it outlasts playlist reloads.
		SharedPreferences prefs = getModePreferences();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the next getShuffleMode call sees the new value.
				editor.commit();
			}
		}
		
		if(message != null  &&  message.length() > 0)
		{
			showToast(message);
		}
	}
	
	/**
	 * Shows the repeat mode through icon and tint: the repeat-one icon for ONE_TRACK, the plain
	 * icon otherwise, and the primary tint for both repeating modes.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if(view != null)
		{
			int color;
			
			switch(repeatMode)
			{
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Applies a repeat mode to the service and the local playlist, redraws the indicator, saves it
	 * under "REPEAT_MODE" and shows the optional message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// The service is told directly, because it may be playing a different playlist object from
		// ours.
		if(audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		
		if(playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		
		updateRepeatIndicator(repeatMode);
		
		SharedPreferences prefs = getModePreferences();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if(message != null  &&  message.length() > 0)
		{
			showToast(message);
		}
	}
	
	/**
	 * True only when the cache service is bound, the path is non-empty, and the file that
	 * getItemPath maps it to exists on disk.
	 */
	private boolean isCachedFile(String path)
	{
		return audioCacheService != null  &&  path != null  &&  path.length() > 0  &&  new File(audioCacheService.getItemPath(path)).exists();
	}
	
	/**
	 * Runs a cache sync once both the cache service and the playlist are there, unless one is
	 * still running.
	 */
	private void startCacheSync()
	{
		// Called both when the cache service connects and when a playlist arrives; whichever comes
		// second starts the sync. A task that is still running blocks a second one.
		if(audioCacheService != null  &&  playlist != null  &&  (cacheTask == null  ||  cacheTask.getStatus() == AsyncTask.Status.FINISHED))
		{
			// A new task object is needed each time, since an AsyncTask can execute only once.
			cacheTask = new CacheSyncTask();
			// Set before execute, because doInBackground reads this activity's fields straight
			// away.
			cacheTask.activity = this;
			cacheTask.execute();
		}
	}
	
	/**
	 * False for a null uri or for the uri that last gave no metadata. onPrepareDialog then shows
	 * the dialog at once without asking the stream again.
	 */
	private boolean hasNewHtml(String itemUri)
	{
		return itemUri != null  &&  !itemUri.equals(lastBadHtml);
	}
	
	/**
	 * Hands a freshly loaded playlist to the service. If the service holds another playlist, the
	 * hand-over goes ahead only when matches accepts the new one, and the service's current track
	 * is carried over. The player state is copied in the same way.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if(audioService != null  &&  newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			
			// A service without a playlist simply receives the new one, with nothing carried over.
			if(servicePlaylist != null)
			{
				Playlist.prepareComparison();
				
				if(!servicePlaylist.isSame(playlist))
				{
					// A non-matching service playlist belongs to other content, so the service is
					// left untouched.
					if(!servicePlaylist.matches(newPlaylist))
					{
						return;
					}
					
					// Carry the service's current track over to the new playlist.
					int index = servicePlaylist.getCurrentIndex();
					// The stored index is trusted only while it still points at the item the
					// service is playing. Example: index 2 but a different current item leads to a
					// new lookup, first by item and then by uri.
					if(index == -1  ||  !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if(index == -1)
							{
								// A uri lookup also finds the track when the item objects differ
								// in other fields.
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					
					// An index of -1, or one out of range for the new playlist, leaves the new
					// playlist's own current index unchanged.
					if(newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				
				// Copying the service state lets the rows show playing or paused correctly right
				// after the swap.
				newPlaylist.playerState = audioService.getState();
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}
	
	/**
	 * A single Toast is created once and reused, so each message replaces the text of the previous
	 * one instead of stacking up.
	 */
	private void showToast(String message)
	{
		if(message != null  &&  message.length() > 0)
		{
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Final step of setting a ringtone. It checks, in this order, that external storage is
	 * mounted, that a playlist exists, that the index is valid, that the item is not a live stream
	 * and, for the ringtone type, that the device has phone service. It then hands the item, the
	 * playlist folder and the type to SetRingtoneService; any failed check shows its own toast.
	 */
	private void setRingtone(int index, int ringtoneType)
	{
		if(isExternalStorageMounted())
		{
			if(playlist != null)
			{
				AudioItem item;
				if(playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);
				}
				else
				{
					item = null;
				}
				
				if(item != null)
				{
					// A live stream has no fixed file to copy, so it is refused with a message
					// that names the sound type.
					if(item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					
					// Only TYPE_RINGTONE needs phone service; notification and alarm sounds go
					// ahead on devices without it.
					if(!hasPhoneService()  &&  ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					
					// The playlist folder goes with the item so the service can locate a bundled
					// track the same way onPrepareDialog builds asset paths.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Maps a RingtoneManager type to its display name for the messages in setRingtone.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int nameId;
		
		switch(ringtoneType)
		{
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			default:
				// Only the three types used by this class are expected; any other value throws
				// instead of producing a nameless message.
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}
		
		return getString(nameId);
	}
	
	private static String getEventName()
	{
		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio223143_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared checker; getParentClassNamesArray supplies the candidate parent
		// classes from resources.
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Builds the controls and the list, restores track-info and status state, and then obtains a
	 * playlist either from resources or through the playlist manager, unless the manager is
	 * already busy. Theme colours are applied last, once every control exists.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Must come before onStart, which registers receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio223143_activity_title);
		
		// The music controls are inflated from a stub. If inflation yields nothing, the stub is
		// hidden so it takes no space.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if(stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated root keep the id from the music_controls layout.
			stub.setInflatedId(View.NO_ID);
			
			if(stub.inflate() == null)
			{
				// The view didn't get inflated for some reason.  Hide the view.
				stub.setVisibility(View.GONE);
			}
		}
		
		// The button fields may already be set by updatePlayPauseButtons, so they are looked up
		// only when still null.
		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if(playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		
		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if(prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if(nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if(repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}
		
		// Fixed size is allowed because the list fills a fixed area and row changes do not resize
		// the RecyclerView.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// Resolved only once, because the field keeps its value for the life of this instance.
		if(titleIndex == -1)
		{
			titleIndex = AppNames.getAppNameResId(this);
		}
		
		boolean showTrackInfo = false;
		
		// Restores dialog-2 fields, the pending lookup, the status title and the refresh flags
		// saved by onSaveInstanceState; the keys here must match the ones used there.
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key "LastBad7Html" must stay identical to the one written in
			// onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A restored pending item means a lookup was under way, which later forces a fresh
			// playlist load.
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			
			if(pendingItem != null)
			{
				showTrackInfo = true;
			}
			
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// The saved title is shown at once, so the view does not flash the no-track text
			// before the service connects.
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
			{
				setTrackTitle(statusText);
			}
			
			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// If an auto-play track has been specified, use it.
		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh start, so a rotation does not start the
		// track again.
		if(intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		// Only the explicit track request is honoured on start; autoPlayFirst is always reset
		// here.
		autoPlayFirst = false;
		
		// If the manager is already loading or expanding, its reply broadcast will bring the
		// playlist, so no new request is made.
		if(!Audio223143_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Check whether we have any track files in our package.
			playlistExpandable = Playlist.isExpandable(
					this, R.array.Audio223143_track_types, R.array.Audio223143_track_files);
			
			// With bundled track files, the manager loads its saved playlist; PLAYLIST_NOT_LOADED
			// makes the receiver expand one instead.
			if(playlistExpandable)
			{
				// We have track files.  Ask the manager to load its saved playlist. If
				// it turns out there is none, we will ask it to expand it.
				// Note, time in milliseconds.
				
				refreshNeeded = true;
				
				// One day in milliseconds: 1 × 24 × 60 × 60 × 1000 = 86,400,000.
				long maxAge = 1 * 24 * 60 * 60 * 1000L;
				
				// With track info showing or pending, an age of 0 is passed instead of one day.
				if(showingTrackInfo  ||  showTrackInfo)
				{
					maxAge = 0;
				}
				
				// The load result arrives later through PlaylistManagerReceiver, and the list
				// stays empty until then.
				loadPlaylistIfStale(maxAge);
			}
			else
			{
				// Without expandable files, the playlist is built synchronously from the four
				// parallel resource arrays, with the saved shuffle and repeat modes applied.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio223143/playlist_25";
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio223143_track_files, R.array.Audio223143_track_titles, R.array.Audio223143_track_descriptions, R.array.Audio223143_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.activityClassName = getClass().getName();
				// The activity class name is stored in the playlist, as in expandPlaylist.
				playlist = trackBuilder.build();
				
				// Binds the adapter at once and runs any auto-play, since no broadcast will arrive
				// on this path.
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// The manager is busy. On a fresh start the flags are derived from resources; after
			// recreation, the restored values are kept.
			if(savedInstanceState == null)
			{
				// Base the playlist expandable flag on whether we have bundled track files.
				playlistExpandable = Playlist.isExpandable(
						this, R.array.Audio223143_track_types, R.array.Audio223143_track_files);
				refreshNeeded = playlistExpandable;
			}
			
			// An expansion under way shows the refresh animation, which stops when
			// PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
			if(Audio223143_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		
		// Allow the user to adjust playback volume using the volume control keys.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Show ads in the ad banner.
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// The rotation at creation is recorded in lastRotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
		{
			lastRotation = display.getRotation();
		}
		
		// -1 makes applyThemeColors take the colours from the toolbar theme; onToolbarSwatchReady
		// may call it again later with a real accent.
		applyThemeColors(-1);
	}
	
	@Override public void onResume()
	{
		super.onResume();
	}
	
	@Override protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * When the activity comes back from stopped, the manager's saved status chooses the next step:
	 * EXPANDED expands again, SAVED loads a copy up to one day old, and any other status does
	 * nothing.
	 */
	@Override protected void onRestart()
	{
		super.onRestart();
		
		// Check the playlist status.  If expanded, expand again; if saved, load it.
		if(playlistExpandable)
		{
			AdHelper.reset();
			
			// readStatus reports what the manager last did with this activity's playlist.
			PlaylistStatus status = Audio223143_PlaylistManager.readStatus(this);
			
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			
			if(status == PlaylistStatus.SAVED)
			{
				loadPlaylistIfStale(1 * 24 * 60 * 60 * 1000L);
			}
		}
	}
	
	/**
	 * Binds the player and cache services, registers the three receivers and resets the controls.
	 * onStop undoes every step.
	 */
	@Override public void onStart()
	{
		super.onStart();
		
		// The player type is read from preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Bind to the player if not already connected to it.
		if(!serviceBound  &&  !bindRequested)
		{
			// Set before binding, so a second onStart or playTrack does not bind again while the
			// connection is still pending.
			bindRequested = true;
			Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE starts AudioService if it is not running; the START action and a
			// player type of 0 travel with the bind intent.
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		if(!cacheBound)
		{
			// cacheBound takes the result of bindService here, so it is true from the moment
			// binding starts, before the connection callback runs.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Register to be notified for each broadcast intent from
		// the audio service.
		if(audioReceiver == null)
		{
			// The state, text, position, track and error broadcasts of the audio service all go to
			// one receiver, which ignores them unless the service is playing this playlist.
			IntentFilter audioFilter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}
		
		// Register to be notified for each broadcast intent from
		// the ringtone service.
		if(ringtoneReceiver == null)
		{
			// The ringtone service reports success or failure here.
			IntentFilter ringtoneFilter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		
		// Register to be notified for each broadcast intent from
		// the playlist manager service.
		if(playlistReceiver == null)
		{
			// The manager's load, not-loaded, saved, expanded and error replies all arrive through
			// this filter.
			IntentFilter plFilter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.Audio223143.PlaylistManager.broadcast.PLAYLIST_LOADED");
			plFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			plFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223143.PlaylistManager.broadcast.PLAYLIST_SAVED");
			plFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223143.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			plFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223143.PlaylistManager.broadcast.ERROR");
			plFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, plFilter);
			}
		}
		
		// Refresh the UI state.
		refreshPlaybackUi();
	}
	
	/**
	 * The list scroll position and player state are saved on every pause, so restoreListPosition
	 * can return to them.
	 */
	@Override public void onPause()
	{
		super.onPause();
		
		saveListPosition();
		retainingInstance = false;
	}
	
	/**
	 * Marks that the instance is being kept for a configuration change; onPause clears the mark
	 * again.
	 */
	@Override public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Saves dialog-2 text, the pending lookup, the failed uri, the refresh flags and the status
	 * title. These keys must match the ones read in onCreate.
	 */
	@Override public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// Written only while a lookup is pending, so onCreate sees null otherwise and does not
		// force a reload.
		if(pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The live scroll offset is read from the dialog only while it is showing; otherwise no
		// offset is saved, and onCreate restores 0.
		if(showingTrackInfo)
		{
			if(trackInfoView != null)
			{
				View view = trackInfoView.findViewById(R.id.scrollview);
			
				if(view != null)
				{
					trackInfoScrollY = view.getScrollY();
				
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);
		
		// Keeps a refresh animation that was requested but not yet shown, so onCreateOptionsMenu
		// can start it after recreation.
		outState.putBoolean("StartProgressWhenActionReady", progressRunning);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Saves the playlist when the manager is idle, cancels the cache sync, unbinds both services,
	 * unregisters the receivers and drops cached views.
	 */
	@Override public void onStop()
	{
		super.onStop();
		
		// Saving is skipped while the manager is saving or expanding, so two writes do not
		// overlap.
		if(playlistExpandable  &&  !Audio223143_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		
		// cancel(true) lets the sync loop see isCancelled and stop, and onPostExecute will not
		// touch the list.
		if(cacheTask != null)
		{
			cacheTask.cancel(true);
			
			cacheTask = null;
		}
		
		// bindRequested also counts, because a bind may have been issued whose connection never
		// arrived.
		if(serviceBound  ||  bindRequested)
		{
			unbindService(playerConnection);
			
			serviceBound = false;
			bindRequested = false;
		}
		
		// cacheBound is true from the moment bindService succeeded, so this unbind matches that
		// call.
		if(cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		
		// Unregister the receivers so we no longer receive intents.
		if(audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if(ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if(playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// The title and seek bar views are looked up again on the next start; statusText keeps the
		// text.
		trackTitleView = null;
		seekBar = null;
		
		// Collapses any refresh action view, so it does not stay expanded while the activity is
		// stopped.
		stopRefreshAnimation();
	}
	
	/**
	 * Cancels any metadata task, stops the blink timer and drops the service reference before the
	 * base class tears down.
	 */
	@Override public void onDestroy()
	{
		if(infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		
		if(blinkTimer != null)
		{
			blinkTimer.stop();
		}
		
		audioService = null;
		super.onDestroy();
	}
	
	/**
	 * Receives toolbar colours once a swatch is ready. A colour of -1 leaves the controls
	 * background alone, and the second colour becomes the accent for applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int secondaryColor)
	{
		if(color != -1)
		{
			toolbarColor = color;
			
			// The inflated music controls take the toolbar colour, so they match the toolbar.
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if(layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		
		// The accent is applied even when the swatch had no colour; applyThemeColors treats -1 as
		// "use the theme".
		applyThemeColors(secondaryColor);
	}
	
	@Override protected void onUserLeaveHint()
	{
	}
	
	@Override public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * Handles the return from the write-settings screen. If access was granted and a request is
	 * pending, it continues with the storage-permission step; otherwise the request is dropped.
	 */
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == writeSettingRequest)
		{
			// The screen returns no useful result code, so access is checked again directly.
			if(canWriteSettings())
			{
				if(pendingRequestCode != -1  &&  pendingItemIndex != -1)
				{
					requestWriteAndSetRingtone(pendingRequestCode, pendingItemIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Finishes a storage-permission request: on a grant, it sets the sound type that matches the
	 * request code for the stored item. A denial, or an empty result array, does nothing.
	 */
	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case ringtonePermissionRequest:
				if(grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case notificationSoundPermissionRequest:
				if(grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case alarmSoundPermissionRequest:
				if(grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		// The pending request is cleared whatever the outcome, including codes passed on to the
		// base class.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}
	
	/**
	 * Inflates the list menu, pins or removes share, and keeps or removes refresh depending on
	 * refreshNeeded.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// The inner check repeats the outer one, so the item ends up pinned with the share icon.
		if(shareAsAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null)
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
		
		// Save the menu item to animate the refresh later.
		if(refreshNeeded)
		{
			// The item is kept so later start and stop calls can expand or collapse it.
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Replays an animation requested before this menu existed, such as one from onCreate
			// during an expansion.
			if(progressRunning)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * Handles toolbar and overflow actions. It returns true when one is handled here; otherwise
	 * the base class gets the item.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		
		switch(item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			
			// Refresh rebuilds the playlist from resources through the manager; the list position
			// is saved first so it can be restored afterwards.
			case R.id.refresh:
				// Re-load the playlist.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			
			case R.id.repeat_mode_all:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			
			case R.id.repeat_mode_off:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			
			case R.id.repeat_mode_single:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			
			// Share text is chosen in order: the service's now-playing text, with the uri added
			// for remote items; then describeTrack of the playlist's current item; then the app
			// name.
			case R.id.share:
				{
					String desc = "";
					
					// Service text is used only once the player is prepared; the no-track
					// placeholder text is never shared.
					if(audioService != null  &&  audioService.isPrepared())
					{
						String nowPlayingText = audioService.getNowPlayingText();
						
						if(nowPlayingText != null  &&  nowPlayingText.length() > 0  &&  !nowPlayingText.equals(getString(R.string.no_track)))
						{
							desc = getString(R.string.listening_to, nowPlayingText);
						}
						
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null  &&  currentItem.isRemote())
						{
							if(desc.length() > 0)
							{
								desc += " ";
							}
							desc += currentItem.uri;
						}
					}
					else if(playlist != null  &&  playlist.getCurrentIndex() != -1)
					{
						// Without a prepared player, the playlist's own current item is described,
						// as long as one is set.
						desc = describeTrack(playlist.getCurrentItem());
					}
					
					// Example: nothing playing and no current index give R.string.listening_to
					// filled with the app name.
					if(desc.length() == 0)
					{
						desc = getString(R.string.listening_to, AppNames.getAppName(this, titleIndex));
					}
					
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, desc);
					startActivity(intent);
					result = true;
				}
				break;
			
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			
			case R.id.stop:
				if(audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				result = true;
				break;
			
			default:
				break;
		}
		
		// Short-circuit evaluation: the base class sees the item only when no case here set
		// result.
		return result  ||  super.onOptionsItemSelected(item);
	}
	
	/**
	 * Checks the sub-menu entries that match the current modes each time the menu opens, so
	 * changes made through the indicator buttons show up.
	 */
	@Override public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Set the correct shuffle setting.
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleModeItem != null)
		{
			SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
			if(shuffleModeMenu != null)
			{
				// Every shuffle mode other than SEQUENTIAL checks "on".
				int shuffleModeMenuItemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleSubItem = shuffleModeMenu.findItem(shuffleModeMenuItemId);
				if(shuffleSubItem != null)
				{
					shuffleSubItem.setChecked(true);
				}
			}
		}
		
		// Set the correct repeat setting.
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if(repeatModeItem != null)
		{
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if(repeatModeMenu != null)
			{
				// OFF, and any mode not listed, checks the "off" entry.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				
				int repeatModeMenuItemId = R.id.repeat_mode_off;
				
				switch(repeatMode)
				{
					case ONE_TRACK:
						repeatModeMenuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeMenuItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				
				MenuItem repeatSubItem = repeatModeMenu.findItem(repeatModeMenuItemId);
				if(repeatSubItem != null)
				{
					repeatSubItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Creates the managed dialogs: 2 shows track info and 3 shows progress while it is fetched.
	 * The platform calls this once per id, and onPrepareDialog before every showing.
	 */
	@Override protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		
		switch(id)
		{
			case 2:
				// The view is kept in a field because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				
				// OK and cancel both clear showingTrackInfo, so a later recreation does not reopen
				// the dialog.
				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface currentDialog, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface currentDialog)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;
			
			case 3:
				// Indeterminate, since the lookup reports no progress.
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface currentDialog)
					{
						// Cancelling the progress dialog stops the lookup and discards the dialog,
						// so the next request builds a fresh one; with no task running, nothing
						// happens.
						if(infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				
				break;
			
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}
	
	/**
	 * For dialog 2, it fills each section from the info fields and hides any section whose text is
	 * empty. For dialog 3, it starts the metadata lookup suited to the pending item.
	 */
	@Override protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		if(id == 2)
		{
			// Nothing is filled when the dialog is not meant to show, or before its view exists.
			if(!showingTrackInfo  ||  trackInfoView == null)
			{
				return;
			}
			
			// An empty or null title shows R.string.track_has_no_title.
			TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
			if(titleText != null)
			{
				titleText.setText(infoTitle != null  &&  infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
			}
			
			View header = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
			
			// Heading, divider line and text appear or vanish together; the album, year,
			// infoShoutcast and description blocks below follow the same pattern.
			if(infoArtist != null  &&  infoArtist.length() > 0)
			{
				if(header != null)
				{
					header.setVisibility(View.VISIBLE);
				}
				
				if(line != null)
				{
					line.setVisibility(View.VISIBLE);
				}
				
				if(artistText != null)
				{
					artistText.setText(infoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(header != null)
				{
					header.setVisibility(View.GONE);
				}
				
				if(line != null)
				{
					line.setVisibility(View.GONE);
				}
				
				if(artistText != null)
				{
					artistText.setVisibility(View.GONE);
				}
			}
			
			header = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
			
			if(infoAlbum != null  &&  infoAlbum.length() > 0)
			{
				if(header != null)
				{
					header.setVisibility(View.VISIBLE);
				}
				
				if(line != null)
				{
					line.setVisibility(View.VISIBLE);
				}
				
				if(albumText != null)
				{
					albumText.setText(infoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(header != null)
				{
					header.setVisibility(View.GONE);
				}
				
				if(line != null)
				{
					line.setVisibility(View.GONE);
				}
				
				if(albumText != null)
				{
					albumText.setVisibility(View.GONE);
				}
			}
			
			header = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
			
			if(infoYear != null  &&  infoYear.length() > 0)
			{
				if(header != null)
				{
					header.setVisibility(View.VISIBLE);
				}
				
				if(line != null)
				{
					line.setVisibility(View.VISIBLE);
				}
				
				if(yearText != null)
				{
					yearText.setText(infoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(header != null)
				{
					header.setVisibility(View.GONE);
				}
				
				if(line != null)
				{
					line.setVisibility(View.GONE);
				}
				
				if(yearText != null)
				{
					yearText.setVisibility(View.GONE);
				}
			}
			
			header = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			
			if(infoShoutcast != null  &&  infoShoutcast.length() > 0)
			{
				if(header != null)
				{
					header.setVisibility(View.VISIBLE);
				}
				
				if(line != null)
				{
					line.setVisibility(View.VISIBLE);
				}
				
				if(shoutcastText != null)
				{
					shoutcastText.setText(infoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(header != null)
				{
					header.setVisibility(View.GONE);
				}
				
				if(line != null)
				{
					line.setVisibility(View.GONE);
				}
				
				if(shoutcastText != null)
				{
					shoutcastText.setVisibility(View.GONE);
				}
			}
			
			header = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
			
			if(infoDescription != null  &&  infoDescription.length() > 0)
			{
				if(header != null)
				{
					header.setVisibility(View.VISIBLE);
				}
				
				if(line != null)
				{
					line.setVisibility(View.VISIBLE);
				}
				
				if(descriptionText != null)
				{
					descriptionText.setText(infoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					
					// Restore the saved scroll position.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

					// Scrolling is posted so it runs after layout; before that, the ScrollView has
					// no height to scroll within.
					if(scrollView != null) {

						scrollView.post(new Runnable()
						{
							@Override
							public final void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if(header != null)
				{
					header.setVisibility(View.GONE);
				}
				
				if(line != null)
				{
					line.setVisibility(View.GONE);
				}
				
				if(descriptionText != null)
				{
					descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if(id == 3)
		{
			// Dialog 3 is prepared each time it is shown, so every showing starts a new lookup for
			// the pending item.
			final AudioItem item = pendingItem;
				
			if(item != null)
			{
				// Live streams are asked for their metadata over the network, unless the same uri
				// failed last time.
				if(item.type.isLiveStream())
				{
					if(hasNewHtml(item.uri))
					{
						pendingItem = item;
						
						// The listener is bound to this activity and item, so it can deliver the
						// result for the right track.
						MetadataTask2 task = new MetadataTask2(new Audio223143MetadataListener(this, item));
						
						infoTask = task;
						task.execute(new String[] {item.uri});
						return;
					}
					
					// A stream that failed before goes straight to showTrackInfo with the empty
					// result, which removes this dialog and opens dialog 2.
					showTrackInfo(item, TrackInfo2.empty());
					return;
				}
				
				// Bundled or local track.
				pendingItem = item;
				
				// Bundled and local tracks share one callback; only the task that reads the file
				// differs.
				TrackInfoCallback listener = new Audio223143TrackInfoCallback(this, item);
				
				// Asset tracks are read from a file descriptor that is opened here on the main
				// thread; other items are read from their uri by FileMetadataTask.
				if(item.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(listener);
					infoTask = task;
					
					try
					{
						String uri = item.uri;
						// Example: a null playlist or an empty folder leaves "a.mp3" as the asset
						// path unchanged.
						String folder = playlist != null ? playlist.folder : null;
						// Bundled tracks are assets under the playlist's folder. A null or empty
						// folder means the uri is already the asset path. Example: folder "audio"
						// and uri "a.mp3" open "audio/a.mp3".
						String path = folder != null  &&  !"".equals(folder) ? folder + "/" + uri : uri;
						
						task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						return;
					}
					catch(IOException e)
					{
						// If the asset cannot be opened, the dialog still opens with only the
						// item's own title and description.
						e.printStackTrace();
						// The task never started, so it and the pending item are released before
						// the fallback is posted.
						infoTask = null;
						pendingItem = null;
					
						if(handler != null)
						{
							// This is posted for the same reason as the removal below.
							// The runnable removes dialog 3, which must wait until this
							// preparation has returned.
							handler.post(new Audio223143ShowTrackInfoTask(this, item));
						}
						return;
					}
				}
				
				// Non-asset items pass their uri to the file task.
				FileMetadataTask task = new FileMetadataTask(listener);
				infoTask = task;
				task.execute(new String[] {item.uri});
				return;
			}
			
			// A null pending item means there is nothing to look up, so a posted task reports that
			// track info is unavailable.
			if(handler != null)
			{
				handler.post(new Audio223143UnableTrackInfoTask(this));
			}
		}
	}
	
	/**
	 * Builds a row's context menu. The group id names the action (6 info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share) and the item id carries the row index, which
	 * onContextItemSelected reads back.
	 */
	@Override public final void onCreateContextMenu(ContextMenu menu, int itemIndex)
	{
		// An invalid index gives an empty menu, so nothing is shown.
		if(playlist != null  &&  playlist.isValidIndex(itemIndex))
		{
			AudioItem item = playlist.getItem(itemIndex);
			if(item != null)
			{
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the item exists.
				menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// Ringtone needs phone service as well as the flag; setRingtone checks this again.
			if(ringtoneEnabled  &&  hasPhoneService())
			{
				menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
			}
			
			if(notificationEnabled)
			{
				menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if(alarmEnabled)
			{
				menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if(shareEnabled)
			{
				menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Dispatches a context action by group id, taking the playlist row index from the item id. It
	 * returns true for the groups handled here.
	 */
	@Override public boolean onContextItemSelected(MenuItem menuItem)
	{
		int itemIndex = menuItem.getItemId();
		
		// An item id of -1 carries no row index, so the base class handles it.
		if(itemIndex == -1)
		{
			return super.onContextItemSelected(menuItem);
		}
		
		switch(menuItem.getGroupId())
		{
			case 6:
				if(playlist != null)
				{
					AudioItem item = playlist.getItem(itemIndex);
					
					if(item != null)
					{
						// The item is stored before showDialog, because onPrepareDialog for dialog
						// 3 reads pendingItem to start the lookup.
						pendingItem = item;
						showDialog(3);
					}
				}
				break;
			
			case 1:
				if(ringtoneEnabled)
				{
					// Write-settings access comes first (always granted before Android M), then
					// storage permission; the three sound groups differ only in request code.
					if(canWriteSettings())
					{
						requestWriteAndSetRingtone(ringtonePermissionRequest, itemIndex);
					}
					else
					{
						requestWriteSettingsPermission(ringtonePermissionRequest, itemIndex);
					}
				}
				break;
			
			case 2:
				if(notificationEnabled)
				{
					if(canWriteSettings())
					{
						requestWriteAndSetRingtone(notificationSoundPermissionRequest, itemIndex);
					}
					else
					{
						requestWriteSettingsPermission(notificationSoundPermissionRequest, itemIndex);
					}
				}
				break;
			
			case 3:
				if(alarmEnabled)
				{
					if(canWriteSettings())
					{
						requestWriteAndSetRingtone(alarmSoundPermissionRequest, itemIndex);
					}
					else
					{
						requestWriteSettingsPermission(alarmSoundPermissionRequest, itemIndex);
					}
				}
				break;
			
			case 4:
				if(shareEnabled)
				{
					// Share track information.
					Intent intent = null;
					
					if(playlist != null)
					{
						AudioItem item = playlist.getItem(itemIndex);
						
						if(item != null)
						{
							String desc = describeTrack(item);
							
							// Falls back to the app name, as the toolbar share does.
							if(desc.length() == 0)
							{
								desc = getString(R.string.listening_to, AppNames.getAppName(this, titleIndex));
							}
							
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, desc);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if(intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			
			// Download and play: the play request is wrapped in a PendingIntent for the cache
			// service to send when the download finishes. Live streams and items that cannot be
			// cached are skipped.
			case 11:
				if(playlist != null)
				{
					AudioItem item = playlist.getItem(itemIndex);
					
					if(item != null  &&  item.isCacheable()  &&  !item.type.isLiveStream())
					{
						// Each PendingIntent gets a fresh request code, because intents that
						// differ only in extras would otherwise resolve to one shared
						// PendingIntent and overwrite each other's data.
						int requestCode = RequestCodes.next();
						
						Playlist thisPlaylist = playlist;
						String thisTitle = item.title;
						
						Intent playIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", itemIndex);
						playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
						if(thisPlaylist != null)
						{
							playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_ID", thisPlaylist.id);
						}
						// The manager prefix, playlist id and reload intent let the service
						// restore this playlist if it has none when the download completes.
						playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio223143_PlaylistManager.getActionPrefix());
						
						if(thisTitle != null  &&  !thisTitle.isEmpty())
						{
							playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TITLE", thisTitle);
						}
						
						// Attach the intent that reloads the playlist.
						Intent loadIntent = Audio223143_PlaylistManager.createLoadIntent(this, "Audio223143_playlist.json");
						// The reload intent loads the same JSON file that loadPlaylistIfStale
						// uses.
						playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if(playPendingIntent != null)
						{
							// With the cache service bound, it is called directly; otherwise a
							// DOWNLOAD intent starts it with the same uri and auto-play intent.
							if(audioCacheService != null)
							{
								audioCacheService.downloadItem(item.uri, false, true, playPendingIntent);		// auto-play
							}
							else
							{
								Intent downloadIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}
							
							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			
			// Download without playback, through the bound service or a DOWNLOAD intent with
			// auto-play off.
			case 12:
				if(playlist != null)
				{
					AudioItem item = playlist.getItem(itemIndex);
					
					if(item != null  &&  item.isCacheable()  &&  !item.type.isLiveStream())
					{
						if(audioCacheService == null)
						{
							// Start the cache service.
							Intent downloadIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else
						{
							audioCacheService.download(item.uri);
						}
					}
				}
				break;
			
			// A download can be cancelled only through the bound service; without it, the action
			// does nothing.
			case 13:
				if(playlist != null  &&  audioCacheService != null)
				{
					AudioItem item = playlist.getItem(itemIndex);
					
					if(item != null)
					{
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;
			
			// Both groups start playback of the row.
			case 14:
			case 15:
				playTrack(itemIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			
			// Pause and stop act only when the service holds this playlist and the row index is
			// valid; both also clear the error count and resume flag.
			case 16:
				if(audioService != null  &&  playlist != null  &&  playlist.matches(audioService.getPlaylist())  &&  playlist.isValidIndex(itemIndex))
				{
					audioService.errorCount = 0;
					audioService.setResumePending(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			
			case 17:
				if(audioService != null  &&  playlist != null  &&  playlist.matches(audioService.getPlaylist())  &&  playlist.isValidIndex(itemIndex))
				{
					audioService.errorCount = 0;
					audioService.setResumePending(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			
			// With the service on this playlist, it seeks to 0 and resets the saved cache
			// progress; otherwise only the saved progress is reset, through the cache service.
			case 18:
				// Restart the indicated track from the beginning.
				if(audioService != null  &&  playlist != null)
				{
					boolean changed = false;
					
					if(playlist.matches(audioService.getPlaylist())  &&  playlist.isValidIndex(itemIndex))
					{
						audioService.errorCount = 0;
						audioService.setResumePending(false);
						audioService.seekTo(0);
						
						if(audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getItemUri(itemIndex), 0);
						}
						
						changed = true;
					}
					else if(audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getItemUri(itemIndex), 0);
						changed = true;
					}
					
					// Rows are rebound so they show the reset progress.
					if(changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			
			// Deletes the cached copy of the item, through the bound service or a DELETE intent.
			case 19:
				if(playlist != null)
				{
					AudioItem item = playlist.getItem(itemIndex);
					
					if(item != null)
					{
						if(audioCacheService == null)
						{
							Intent i = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", item.uri);
							startService(i);
						}
						else
						{
							audioCacheService.deleteItem(item.uri);
						}
					}
				}
				break;
			
			default:
				return super.onContextItemSelected(menuItem);
		}
		
		return true;
	}
	
	/**
	 * A tapped row starts playback; negative indexes, which point at no row, are ignored.
	 */
	@Override public final void onItemClick(int index)
	{
		if(index < 0)
		{
			return;
		}
		
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Makes the index current in the local playlist, hands the playlist to the service and sends a
	 * PLAY request for that index. If the service is not bound, it binds, and onServiceConnected
	 * refreshes the controls.
	 */
	private void playTrack(int index)
	{
		if(playlist != null)
		{
			// The index is set even when playback cannot start, so the list still marks the chosen
			// row.
			playlist.setCurrentIndex(index);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item is taken from the adapter; with no adapter, or no row at this index, only the
		// index change above takes effect.
		AudioItem item = adapter != null  ? adapter.getItem(index)  :  null;
		
		if(item != null  &&  audioService != null)
		{
			// The whole playlist goes to the service first, so the index in the PLAY intent refers
			// to these tracks.
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setResumePending(false);
			
			// Specify the index of the item to play in the intent we send to the
			// service to start the playback.
			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", index);
			startService(i);
			
			// Clearing the cached view makes refreshPlaybackUi take the title from the service
			// again instead of keeping the old one.
			trackTitleView = null;
			
			// Binding with the play intent reuses the START path, and the connection callback
			// refreshes the controls instead of the call below.
			if(!serviceBound)
			{
				bindRequested = true;
				bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			
			refreshPlaybackUi();
		}
	}
	
	/**
	 * Brings the seek bar, times, title and play or pause button in line with the service. When
	 * the service is not playing this playlist, everything is reset to the no-track state and the
	 * rows are rebound.
	 */
	private void refreshPlaybackUi()
	{
		// Initialize the seek bar and the other playback controls.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		// Without a seek bar, for example if the controls stub failed to inflate, nothing is
		// updated.
		if(seekBar != null)
		{
			if(audioService != null  &&  isPlaylistInService())
			{
				seekBar.setEnabled(true);
				
				// Duration and position are valid only once the player is prepared; before that,
				// the bar sits at 0.
				if(audioService.isPrepared())
				{
					// Set the maximum before setting the position.
					seekBar.setMax(audioService.getDuration());
					
					// The title is replaced when no title view has been cached, no status text
					// exists, or the no-track text is showing; otherwise a title set by a
					// broadcast is kept.
					if(trackTitleView == null   ||  statusText == null  ||  statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					// Read the current track position from the service.
					int position = audioService.getCurrentPosition();
					String timeText;
					
					// A position of -1 means none, and shows as 0 and "0:00".
					if(position != -1)
					{
						seekBar.setProgress(position);
						timeText = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					
					setCurrentTimeText(timeText);
					
					// Read the total track time from the service.
					int totalTime = audioService.getDuration();
					// A duration of -1 shows as "0:00", the same as an unknown position.
					setTotalTimeText(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");
					
					// Starts the one-second progress chain only while playing; the runnable stops
					// itself once playback ends.
					if(audioService.isPlaying())
					{
						// Post a delayed message to update the progress.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				
				// Only moves made by the user are sent to the service, so setProgress calls from
				// this class do not cause seeks.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						// The time readout follows the thumb even when the service holds another
						// playlist; only the seek itself is skipped.
						if(fromUser  &&  audioService != null)
						{
							// User moved the SeekBar, so send the new position to the service.
							if(isPlaylistInService())
							{
								audioService.seekTo(progress);
							}
							
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
					
					@Override
					public final void onStartTrackingTouch(SeekBar bar)
					{
					}
					
					@Override
					public final void onStopTrackingTouch(SeekBar bar)
					{
					}
				});
				
				// isPlaying alone is not enough, so updatePlayPauseButtons checks again that the
				// playlist is in the service.
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			
			// No-track state: the bar is disabled and zeroed, the times read "0:00", and blinking
			// stops with the readout visible.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlink();
			
			// Rows are rebound so no row still shows as playing.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if(adapter != null)
			{
				// Re-bind all rows so they show as "not playing".
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Shows exactly one of the two buttons. Pause appears only while the service is playing this
	 * playlist; in every other case Play appears. The buttons are looked up lazily if onCreate did
	 * not find them.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// The Pause button is shown only while our playlist is playing;
		// otherwise the Play button is shown.
		if(playing  &&  isPlaylistInService())
		{
			playing = true;
		}
		else
		{
			playing = false;
		}
		
		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if(playButton != null)
		{
			if(playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if(pauseButton != null)
		{
			if(playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Handles the transport and indicator buttons. Play, pause and stop go to the service as
	 * intents, while prev and next move only the local playlist when the service is on another
	 * one.
	 */
	@Override public void onClick(View v)
	{
		if(v != null)
		{
			int id = v.getId();
			
			// Play hands our playlist to the service and starts the current index, or index 0 when
			// there is no playlist.
			if(id == R.id.play)
			{
				if(audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					
					Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					i.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					i.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
					startService(i);
					
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if(id == R.id.pause)
			{
				if(audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if(id == R.id.stop)
			{
				if(audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if(id == R.id.prev)
			{
				// With the service on this playlist, the service changes track; otherwise only the
				// local current index moves, and the rows are rebound to show it.
				if(isPlaylistInService())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if(playlist != null)
				{
					playlist.previous();
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.next)
			{
				// Next works like prev, but the local move goes through advance with the MANUAL
				// reason, so the playlist applies its own rules for a user skip.
				if(isPlaylistInService())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if(playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.indicator_shuffle)
			{
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE and confirms the
				// change with a toast.
				if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if(id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its own toast.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				
				switch(repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					
					default:
						break;
				}
			}
		}
	}
	
	/**
	 * Shows the refresh progress as the menu item's expanded action view.
	 */
	private void startRefreshAnimation()
	{
		progressRunning = true;
		
		if(refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			// Once the view is expanded, the request is done; if the item does not exist yet,
			// progressRunning stays true for onCreateOptionsMenu.
			progressRunning = false;
		}
	}
	
	/**
	 * Collapses the refresh view and cancels any request still waiting for the menu.
	 */
	private void stopRefreshAnimation()
	{
		if(refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		progressRunning = false;
	}
	
	/**
	 * Works out primaryColor and secondaryColor and tints the controls with them. The transport
	 * buttons, title and times take primary; the shuffle and repeat indicators take secondary.
	 */
	private void applyThemeColors(int accentColor)
	{
		// -1 means no accent was given, so primary becomes the toolbar theme's primary text
		// colour. If the theme attribute is missing, the previous primary is kept.
		if(accentColor == -1)
		{
			int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if(toolbarThemeId != 0)
			{
				accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
				primaryColor = accentColor;
			}
		}
		else
		{
			primaryColor = accentColor;
		}
		
		// Secondary defaults to primary, and is replaced by the theme's secondary text colour when
		// a toolbar theme exists.
		secondaryColor = primaryColor;
		
		int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if(toolbarThemeId != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId), primaryColor);
		}
		
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if(imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView) findViewById(R.id.pause);
		if(imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = (TextView) findViewById(R.id.track_title);
		if(textView != null)
		{
			textView.setTextColor(primaryColor);
		}
		
		textView = (TextView) findViewById(R.id.time_current);
		if(textView != null)
		{
			textView.setTextColor(primaryColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if(imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView)findViewById(R.id.next);
		if(imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		// The indicators start with the secondary tint; updateShuffleIndicator and
		// updateRepeatIndicator later set the tint that matches the mode.
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if(imageView != null)
		{
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if(imageView != null)
		{
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		textView = (TextView)findViewById(R.id.time_total);
		if(textView != null)
		{
			textView.setTextColor(primaryColor);
		}
	}
	
	// Stops the blinking of the current time and leaves it visible.
	private void stopBlink()
	{
		// Both the timer and the view must exist; otherwise the call does nothing.
		if(blinkTimer != null  &&  currentTimeView != null)
		{
			blinkTimer.stop();
			
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Sets the track title. The text is stored in statusText even when no view exists, so it can
	 * be saved and compared later.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		
		if(trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		
		if(trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}
	
	/**
	 * Looks up the current-time view once and caches it.
	 */
	private void setCurrentTimeText(String text)
	{
		if(currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		
		if(currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}
	
	private void setTotalTimeText(String text)
	{
		if(totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		
		if(totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}
	
	/**
	 * Zeroes the seek bar and the current time, looking the seek bar up again if onStop cleared
	 * it.
	 */
	private void resetProgress()
	{
		if(seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		
		if(seekBar != null)
		{
			seekBar.setProgress(0);
		}
		
		setCurrentTimeText("0:00");
	}
	
	/**
	 * Asks the playlist manager to build the playlist from the four resource arrays and save it
	 * afterwards. The reply arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and the refresh
	 * animation runs until then.
	 */
	private void expandPlaylist()
	{
		// Ask the playlist manager to build the playlist from the bundled track
		// resources and save it afterwards.
		Intent expandIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223143.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio223143_PlaylistManager.class);
		
		// The builder carries only the name, source, modes and activity class; the track data goes
		// to the manager as resource ids in the extras.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio223143/playlist_25";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		
		// The manager holds a current playlist statically, and it is set before the service starts
		// so the expansion can start from it.
		Audio223143_PlaylistManager.setCurrentPlaylist(builder.build());
		
		expandIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio223143_track_files);
		expandIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio223143_track_titles);
		expandIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio223143_track_descriptions);
		expandIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio223143_track_types);
		expandIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", "Audio223143_playlist.json");
		// The save request makes the manager write the result to the same JSON file that loads
		// read, so later starts can load instead of expanding.
		expandIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(expandIntent);
		
		startRefreshAnimation();
	}
	
	/**
	 * Binds the playlist to the list, creating the adapter the first time, restores the scroll
	 * position, starts a cache sync, and then serves a pending auto-play request.
	 */
	private void refreshPlaylistAdapter()
	{
		if(recyclerView == null)
		{
			return;
		}
		
		// This activity is passed as the context and as both listeners, so row clicks and context
		// menus come back here.
		if(recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio223143));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		
		// The scroll position comes from the "listIndex" preference written by saveListPosition.
		restoreListPosition();
		startCacheSync();
		
		// Auto-play needs both the playlist and the service; otherwise the requests wait for
		// onServiceConnected.
		if(playlist != null  &&  audioService != null)
		{
			// Since && binds tighter than ||, a track starts when the service is stopped, or when
			// it is paused on another playlist. While the service is playing, nothing starts, but
			// the request is still cleared.
			if(autoPlayTrack >= 0)
			{
				boolean serviceSamePlaylist = playlist.matches(audioService.getPlaylist());
				
				// Auto playback requested.
				if(audioService.isStopped()  ||  audioService.isPaused()  &&  !serviceSamePlaylist)
				{
					playTrack(autoPlayTrack);
				}
				
				autoPlayTrack = -1;
			}
			else
			{
				// With no auto-play requested at all, the method ends here.
				if(!autoPlayFirst)
				{
					return;
				}
				
				boolean serviceSamePlaylist = playlist.matches(audioService.getPlaylist());
				
				if(audioService.isStopped()  ||  audioService.isPaused()  &&  !serviceSamePlaylist)
				{
					playTrack(0);
				}
			}
			
			// Cleared on every path that reaches here, so the first track is not started again on
			// a later refresh.
			autoPlayFirst = false;
		}
	}
	
	/**
	 * Shuffle and repeat modes live in this named preferences file, apart from getPreferences,
	 * which holds the list position.
	 */
	private SharedPreferences getModePreferences()
	{
		return getSharedPreferences("com.ZenbeRel.QiroaahMummarLengkap.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * The saved preference wins. Because getSavedRepeatMode defaults to OFF, the playlist and
	 * service fallbacks are reached only when getModePreferences returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if(repeatMode == null)
		{
			if(playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if(audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	
	/**
	 * Same order as getRepeatMode: the saved mode, defaulting to SEQUENTIAL, then the playlist,
	 * then the service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if(shuffleMode == null)
		{
			if(playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if(audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		SharedPreferences prefs = getModePreferences();
		// valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant;
		// setRepeatMode only ever stores name().
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}
	
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		SharedPreferences prefs = getModePreferences();
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}
	
	/**
	 * Scrolls to the saved first row; with no saved value it scrolls to row 0.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if(layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
	}
	
	/**
	 * Saves the first fully visible row, together with the playlist's player state and current
	 * index, in the activity's private preferences.
	 */
	private void saveListPosition()
	{
		if(layoutManager != null)
		{
			// No fully visible row gives -1, which is saved as 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(position == -1)
			{
				position = 0;
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", position);
					if(playlist != null)
					{
						// The state and current index are written only when a playlist exists; the
						// previous values stay otherwise.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * The check that decides whether service state applies to this screen: the service must be
	 * known, and its playlist must match ours.
	 */
	private boolean isPlaylistInService()
	{
		return audioService != null  &&  playlist != null  &&  playlist.matches(audioService.getPlaylist());
	}
	
	/**
	 * Before Android M, apps needed no runtime grant to write settings, so this is always true
	 * there.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}
	
	/**
	 * Treated as a phone when the telephony service is missing, or when it reports a phone type
	 * other than NONE.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null  ||  telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Hands the current playlist to the manager statically and then asks it to save to the shared
	 * JSON file. The order matters, because the service reads the static playlist.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223143.PlaylistManager.action.SAVE", null, this, Audio223143_PlaylistManager.class);
		saveIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", "Audio223143_playlist.json");
		Audio223143_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	
	/**
	 * Reloads the content ad when the base class signals a delayed ad load.
	 */
	@Override public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Accepts the two ringtone service results; neither one changes the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			
			if("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_SET".equals(intentAction))
			{
				// The ringtone has been successfully set.
			}
			else if("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.ERROR".equals(intentAction))
			{
				// An error has occurred while setting the ringtone.
			}
		}
	}
	
	/**
	 * Applies playlist manager replies. A load or expansion replaces the playlist, re-applies the
	 * current modes, syncs the service and rebinds the list; not-loaded starts an expansion; and
	 * an expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			
			if("com.ZenbeRel.QiroaahMummarLengkap.Audio223143.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction))
			{
				// Hand the new playlist to the service only if the service has no
				// playlist or has the same playlist.
				boolean updateService = true;
				
				// Worked out before the playlist is replaced: && binds tighter than ||, so the
				// update is skipped when there is no service, or when the service has a playlist
				// that does not match the old one.
				if(audioService == null  ||  audioService.getPlaylist() != null  &&  !audioService.getPlaylist().matches(playlist))
				{
					updateService = false;
				}
				
				// Record the current modes, so they can be re-applied to the new playlist.
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				// Modes are read before the swap, so the new playlist takes the saved settings
				// rather than those stored in its file.
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				
				Playlist newPlaylist = Audio223143_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null)
				{
					playlist = newPlaylist;
					
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					
					syncServicePlaylist(playlist);
					
					// Update the PlaylistAdapter with the new playlist.
					refreshPlaylistAdapter();
					
					// Redraws the indicators, since the rows and the service now use the new
					// playlist.
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Write out the new settings to the JSON file.
					savePlaylist();
					
					// Only a service that was free, or already on our content, receives the new
					// object.
					if(updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					
					// Update the state of the play button, pause button, etc.
					refreshPlaybackUi();
					
					// Update the state of the title blink timer.
					if(audioService != null  &&  isPlaylistInService()  &&  audioService.getState() == AudioService.PlaybackState.Paused)
					{
						// The readout blinks if the service is paused on this playlist, as after a
						// reconnect.
						if(blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
				return;
			}
			
			if("com.ZenbeRel.QiroaahMummarLengkap.Audio223143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction))
			{
				// There is no saved playlist.  Ask the manager to generate it.
				expandPlaylist();
				return;
			}
			
			// Handled like a load, except that the result is not saved here (the manager saves
			// after expanding) and the refresh animation stops.
			if("com.ZenbeRel.QiroaahMummarLengkap.Audio223143.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction))
			{
				boolean updateService = true;
				
				if(audioService == null  ||  audioService.getPlaylist() != null  &&  !audioService.getPlaylist().matches(playlist))
				{
					updateService = false;
				}
				
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				
				Playlist newPlaylist = Audio223143_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null)
				{
					playlist = newPlaylist;
					
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					
					syncServicePlaylist(playlist);
					
					refreshPlaylistAdapter();
					
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					if(updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				
				// Stops even when no playlist came back, so the animation does not keep spinning.
				stopRefreshAnimation();
				return;
			}
			
			// Because of the equals test on ERROR, only ERROR broadcasts get past this point;
			// PLAYLIST_SAVED is ignored.
			if(!"com.ZenbeRel.QiroaahMummarLengkap.Audio223143.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)
				&&  "com.ZenbeRel.QiroaahMummarLengkap.Audio223143.PlaylistManager.broadcast.ERROR".equals(intentAction))
			{
				String statusName = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.STATUS");
				if(statusName != null)
				{
					// valueOf throws if the status name is not a PlaylistStatus constant; only
					// ERROR_EXPANDING is acted on.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					
					switch(status)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	/**
	 * Turns audio service broadcasts into UI changes. State changes update the buttons, blinking,
	 * progress and rows; position and text changes update the readouts; errors replace the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			
			// Broadcasts about another playlist are dropped, so another screen's playback does not
			// change this one.
			if(!isPlaylistInService())
			{
				// Disregard intents about other playlists.
				return;
			}
			
			if("com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED".equals(intentAction))
			{
				String stateName = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.STATE");
				intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
				
				// The state arrives as the enum constant's name.
				switch(AudioService.PlaybackState.valueOf(stateName))
				{
					// Preparing shows the new title and the Pause button, stops blinking, and
					// zeroes the progress until playback starts.
					case Preparing:
						if(audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						
						updatePlayPauseButtons(true);
						stopBlink();
						
						// Make sure the seek bar shows zero and the current time is zero.
						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}
						
						setCurrentTimeText("0:00");
						break;
					
					// Stopped resets the progress and the buttons, and blanks the title unless it
					// already shows the no-track text.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlink();
						
						if(statusText != null  &&  !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					
					// Playing does a full refresh, which also restarts the one-second progress
					// poll.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					
					// Paused shows Play and makes the current time blink.
					case Paused:
						updatePlayPauseButtons(false);
						if(blinkTimer != null)
						{
							blinkTimer.start();
						}
						break;
					
					default:
						break;
				}
				
				// Every state change rebinds the rows, so the current row's indicator follows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			
			if("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED".equals(intentAction))
			{
				// The service announced a new seek position.  Update the current
				// time readout and position of the seek bar.
				if(seekBar != null)
				{
					// A missing extra reads as 0, which moves the bar to the start.
					int position = intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.SEEK_POSITION", 0);
					
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				return;
			}
			
			if("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
			{
				String text = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.NOW_PLAYING_TEXT");
				
				// An empty text becomes the no-track text. A non-empty text is blanked when the
				// service is stopped and the title shows something other than the no-track text.
				if(text != null  &&  text.length() != 0)
				{
					if(audioService != null  &&  audioService.getState() == AudioService.PlaybackState.Stopped
						&&  statusText != null  &&  !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				else
				{
					text = getString(R.string.no_track);
				}
				
				setTrackTitle(text);
				return;
			}
			
			// Because of the equals test on ERROR, only ERROR broadcasts reach this branch;
			// TRACK_CHANGED makes no change here.
			if(!"com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED".equals(intentAction)
				&&  "com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR".equals(intentAction))
			{
				String errorMsg = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.ERROR_MESSAGE");
				if(errorMsg != null)
				{
					setTrackTitle(errorMsg);
				}
			}
		}
	}
	
	/**
	 * Reconciles each playlist item's cache record with the files on disk, the cache policy and,
	 * if the service is known, its current item. It returns whether anything changed, and
	 * onPostExecute then rebinds the rows.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Object>
	{
		/**
		 * Set by startCacheSync before execute; all fields are read through this reference.
		 */
		Audio223143 activity;
		
		@Override
		protected final Object doInBackground(Object... params)
		{
			// The playlist and service are read once into locals, so a swap on the main thread
			// does not switch objects partway through the loop.
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			boolean result = false;
			
			if(playlist != null  &&  activity.audioCacheService != null)
			{
				// The policy is read once per run, so every item is judged by the same settings.
				boolean cachingAllowed = CachePolicy.isCachingEnabled();
				boolean queueingAllowed = CachePolicy.isAutoDownloadEnabled();
				
				if(audioService != null)
				{
					// The service is running.  Consult the service to check if
					// the current item is playing or streaming, so we can update
					// the current item's cache state accordingly.
					boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
					// With the service on another playlist, the empty item stands in as its
					// current item, so no row is treated as current.
					AudioItem serviceCurrentItem = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					
					int itemCount = playlist.size();
					
					// The loop checks isCancelled on each pass, so onStop's cancel ends it early.
					for(int index = 0; index < itemCount  &&  !isCancelled(); index ++)
					{
						AudioItem item = playlist.getItem(index);
						
						if(item != null)
						{
							String itemUri = item.uri;
							boolean isSameAsCurrent = item.matches(serviceCurrentItem);
						
							// Items without a cache record skip the reconciliation, but may still
							// receive the current item's playing state below.
							if(activity.audioCacheService.isItemAvailable(itemUri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
								
								// A pinned record keeps its pin only while caching is enabled and
								// its file exists.
								if(cacheItem.downloaded)
								{
									// The cache item is pinned.  If caching isn't allowed or the
									// file is missing, unset the pin flag.
									if(!cachingAllowed  ||  !activity.isCachedFile(cacheItem.fileName))
									{
										activity.audioCacheService.setItemFlag(itemUri, false);
										result = true;
									}
								}
								else if(cacheItem.status == CacheItem.CacheState.DOWNLOADED)
								{
									// A DOWNLOADED record that is not yet pinned is pinned when
									// its file exists and caching is enabled; otherwise it drops
									// back to NONE.
									if(cachingAllowed  &&  activity.isCachedFile(cacheItem.fileName))
									{
										activity.audioCacheService.setItemFlag(itemUri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
									}
									
									result = true;
								}
								
								// The state is read from the record fetched before any change
								// above.
								CacheItem.CacheState state = cacheItem.status;
								
								// Queued items start downloading only when auto-download is
								// allowed and the item can be cached and is not a live stream.
								if(queueingAllowed  &&  state == CacheItem.CacheState.QUEUED)
								{
									if(item.isCacheable()  &&  !item.type.isLiveStream())
									{
										activity.audioCacheService.download(item.uri);
									}
								}
								else if((state == CacheItem.CacheState.PLAYING  ||  state == CacheItem.CacheState.STREAMING)  &&  (!isSamePlaylist  ||  !isSameAsCurrent))
								{
									// The item is not the one being played; mark it stopped.
									activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
							
							// The current item gets a status from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if(isSamePlaylist  &&  isSameAsCurrent)
							{
								CacheItem.CacheState state;
								
								if(audioService.isPlaying())
								{
									state = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								}
								else
								{
									// A current item that is neither playing nor paused keeps
									// whatever status it has.
									if(!audioService.isPaused())
									{
										continue;
									}
									
									state = CacheItem.CacheState.PAUSED;
								}
								
								activity.audioCacheService.setItemStatus(itemUri, state);
								result = true;
							}
						}
					}
				}
				else
				{
					// With no service, only the pin and downloaded checks run; no record is marked
					// as playing or stopped.
					int itemCount = playlist.size();
					
					for(int index = 0; index < itemCount  &&  !isCancelled(); index ++)
					{
						AudioItem item = playlist.getItem(index);
						
						if(item != null)
						{
							String itemUri = item.uri;
							
							if(activity.audioCacheService.isItemAvailable(itemUri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
								
								if(cacheItem.downloaded)
								{
									// A pinned item whose file exists, with caching enabled, needs
									// no change.
									if(cachingAllowed  &&  activity.isCachedFile(cacheItem.fileName))
									{
										continue;
									}
									
									activity.audioCacheService.setItemFlag(itemUri, false);
								}
								else
								{
									// Unpinned records other than DOWNLOADED are left alone.
									if(cacheItem.status != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									
									if(cachingAllowed  &&  activity.isCachedFile(cacheItem.fileName))
									{
										activity.audioCacheService.setItemFlag(itemUri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
									}
								}
								
								result = true;
							}
						}
					}
				}
			}
			
			// The boolean is boxed into the Object result that onPostExecute unboxes.
			return result;
		}
		
		@Override
		protected final void onCancelled()
		{
		}
		
		/**
		 * Runs on the main thread, so touching the adapter is allowed here.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean hasChanges = (Boolean)result;
			
			// Rows are rebound only when something changed, the task was not cancelled, and the
			// list still exists.
			if(!isCancelled()  &&  hasChanges  &&  activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
