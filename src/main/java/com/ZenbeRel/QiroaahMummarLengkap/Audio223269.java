package com.ZenbeRel.QiroaahMummarLengkap;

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
 * Playlist screen for one audio list: binds to AudioService for playback, asks the playlist
 * manager service to load, expand and save the list, and offers per-track context actions
 * (ringtone, notification and alarm sound, share, track info, cache handling).
 */
public class Audio223269 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean ready = true;
	private static AndromoActivity.ParentChecker parentLookup = new AndromoActivity.ParentChecker();

	// Instance variables
	private int toolbarColor;
	private String statusText;
	/**
	 * Null until onServiceConnected runs and again after onDestroy; every use below tests it
	 * first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Non-null while track info for this item is being fetched; it is saved under
	 * "GettingTrackInfo" so a recreated activity restarts the fetch.
	 */
	AudioItem pendingItem;
	MetadataTask pendingTask;

	// These volatile fields are for passing data between configuration changes
	volatile String lastBadHtml;

	private boolean playlistExpandable;
	private boolean playFirstOnLoad;
	private boolean retainingInstance;

	// Dialog identifiers
	private static final int DIALOG_TRACK_INFO_ID = 2;
	private static final int DIALOG_PROGRESS_ID = 3;

	// Shared preferences keys
	private static final String SHARED_PREFS_NAME = "com.ZenbeRel.QiroaahMummarLengkap.AudioActivity";
	/**
	 * These three keys live in the activity's own getPreferences(0) file, not in
	 * SHARED_PREFS_NAME.
	 */
	private static final String LAST_LIST_INDEX = "listIndex";
	/**
	 * Despite the key name, this holds playlist.playerState.name(), and LAST_PLAYLIST_TRACK holds
	 * the current index.
	 */
	private static final String LAST_PLAYLIST_ID = "playerState";
	private static final String LAST_PLAYLIST_TRACK = "currentTrack";
	/**
	 * Mode values are enum constant names and are read back with valueOf, so renaming an enum
	 * constant breaks the saved value.
	 */
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

	// Bundle keys
	private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
	/**
	 * Each bundle key is written in onSaveInstanceState and read back in onCreate; renaming one
	 * side drops that value across recreation.
	 */
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";

	// Instance variables
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Set when the refresh animation is requested before the refresh MenuItem exists;
	 * onCreateOptionsMenu starts the animation once the item is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item is kept or removed.
	 */
	private boolean needRefresh;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheStatus cacheStatus;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not yet looked up; onCreate fills it from AppNames only then.
	 */
	int themeColor = -1;
	/**
	 * -1 means nothing is pending. The type is a request type 1 to 3 and the index a playlist
	 * track, both kept across the permission and settings round trips.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Starting value only; applyThemeColor overwrites both colors once a theme or toolbar color is
	 * known.
	 */
	private int activeIconColor = -536870913;
	private int inactiveIconColor = -536870913;
	/**
	 * bindRequested blocks a second bindService while a bind is in flight and serviceBound is
	 * still false; onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;

	// These fields don't survive configuration changes
	private boolean titleBlinkVisible = false;
	/**
	 * Created with the activity on the main thread, so posted runnables run on the UI thread even
	 * when posted from task callbacks.
	 */
	private final Handler handler = new Handler();

	// Used for handling device rotations
	private int displayRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" intent extra; -1 means none. It is cleared once it has
	 * been played.
	 */
	private int autoPlayTrack = -1;

	// Service connection
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder is expected to be a ServiceBinder. The steps below test audioService for
			// null instead of assuming the reference held.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;

			// Update UI
			updatePlaybackUi();

			// Blink the title if the service has paused this playlist
			if ((audioService != null) && (isPlayingThisPlaylist())
					&& (audioService.getState() == AudioService.PlaybackState.Paused))
			{
				startTitleBlink();
			}

			// See if we need to check for a new playlist or track
			if ((playlist != null) && (audioService != null))
			{
				// A null or empty service playlist is treated the same as "no playlist": ours is
				// installed in its place.
				Playlist newPlaylist = audioService.getPlaylist();
				if ((newPlaylist != null) && (newPlaylist.size() != 0))
				{
					// Is the service playing the same playlist?
					if (playlist.matches(newPlaylist))
					{
						// Yes, use the service's playlist and refresh
						playlist = newPlaylist;
						// Adopting the service's playlist clears its error count and turns
						// auto-resume off, so a reconnect does not jump back to an old position.
						audioService.errorCount = 0;
						audioService.setResumePending(false);
						PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
						if (adapter != null)
						{
							// Refresh because a reset may have occurred
							adapter.setPlaylist(newPlaylist);
						}
					}
				}
				else
				{
					// The service has no playlist, set our playlist as the new playlist
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setResumePending(false);
				}

				// Check for auto playback
				if (autoPlayTrack >= 0)
				{
					// Play the specified track
					playTrack(autoPlayTrack);
					// Both flags are cleared after one use so a later reconnect does not start
					// playback again. An explicit track takes precedence over playing the first
					// track.
					autoPlayTrack = -1;
					playFirstOnLoad = false;
				}
				else if (playFirstOnLoad)
				{
					// Play the first track
					playTrack(0);
					playFirstOnLoad = false;
				}
			}

			// Runs even without a playlist; the icons then come from the saved modes.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			// bindRequested stays as it is here; only onStop resets it.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;

			// Set the cache and playlist cache filenames
			cacheService.setCurrentFile("audio_cache.dat");
			// One cache file is shared by all audio screens, the other belongs to this playlist.
			cacheService.mergeAndDeleteFile("Audio223269_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			// The cache status belongs to the lost service, so it is dropped.
			cacheStatus = null;
		}
	};

	// Title blinker
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Toggle the current time label
			if (currentTimeView != null)
			{
				// The "title" blink toggles the current-time label, not the title view.
				// stopTitleBlink sets the label back to VISIBLE.
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	// Progress updater
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// Reschedules itself every 1000 ms while the service reports playing. The chain ends
			// when playback stops, when the service is gone, or once onStop has nulled seekBar.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					// -1 means the service has no position yet, so the label shows 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the "listening to" text for the given item
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		// Example: title "T", artist "A", album "B", year "Y" gives "T (A, B, Y)". With no artist
		// it gives "T (B, Y)", and with only a year it gives "T (Y)". Without a title the uri is
		// used alone and no details are added.
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if ((title != null) && (title.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				// Append the available details in parentheses
				if (hasArtist || hasAlbum || hasYear)
				{
					String details = title + " (";
					if (hasArtist)
					{
						details = details + artist;
						if (hasAlbum)
							details = details + ", " + album;
						if (hasYear)
							details = details + ", " + year;
					}
					else if (!hasAlbum)
					{
						if (hasYear)
							details = details + year;
					}
					else
					{
						details = details + album;
						if (hasYear)
							details = details + ", " + year;
					}
					title = details + ")";
				}

				text = item.isRemote() ? ((title.length() > 0) ? title + " " : title) + item.uri : title;
			}
			else
			{
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0))
				{
					text = item.uri;
				}
			}
		}
		// A non-empty text is wrapped in the listening_to string; an empty one is returned as is.
		return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Sets a track as a sound once the storage permission is available
	 */
	private void setAsSound(int requestType, int trackIndex)
	{
		// Stored first so the rationale dialog, onRequestPermissionsResult or onActivityResult can
		// finish the action later.
		pendingPermissionType = requestType;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
				!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				// Explain why the permission is needed
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface di, int which)
							{
								if (which == DialogInterface.BUTTON_POSITIVE)
								{
									// The permission request code is the request type itself (1 to
									// 3); onRequestPermissionsResult maps it back the same way.
									ActivityCompat.requestPermissions(Audio223269.this,
											new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
											pendingPermissionType);
								}
								else
								{
									// Reset the pending values
									pendingPermissionType = -1;
									pendingTrackIndex = -1;
								}
							}
						}, new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface di)
							{
								// Reset the pending values
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
					requestType);
			return;
		}

		// Set the sound
		switch (requestType)
		{
			// Request types map to ringtone types as 1 to 1 (ringtone), 2 to 2 (notification) and
			// 3 to 4 (alarm); getSoundTypeName and onRequestPermissionsResult use the same
			// numbers.
			case 1:
				setRingtone(trackIndex, 1);
				break;
			case 2:
				setRingtone(trackIndex, 2);
				break;
			case 3:
				setRingtone(trackIndex, 4);
				break;
			default:
				break;
		}

		// Reset the pending values
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	private void loadPlaylist(long maxAge)
	{
		// maxAge is in milliseconds: 0 from onCreate while track info is shown or being fetched,
		// otherwise 24 h (86,400,000 ms).
		Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223269.PlaylistManager.action.LOAD",
				null, this, Audio223269_PlaylistManager.class);
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME",
				"Audio223269_playlist.json");
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Fills the track information fields from the stream status
	 */
	private void setStreamTrackInfo(AudioItem item, TrackInfo2 info)
	{
		String shoutcastText;
		// TrackInfo2.empty() is compared by identity; that instance means "no stream status" and
		// falls to the plain-title branch.
		if ((info != null) && (info != TrackInfo2.empty()))
		{
			String lineSeparator = System.getProperty("line.separator");
			// Example: item title "Radio X" with song "Song Y" gives "Radio X", a blank line, then
			// "Song Y". An empty song title leaves just the item title.
			trackInfoTitle = (info.getSongTitle().length() > 0)
					? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
			// A streamStatus other than 0 shows as online. The listener, peak, max listener and
			// bitrate lines follow, each on its own line.
			shoutcastText = getString((info.streamStatus != 0)
					? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
					+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
					+ lineSeparator
					+ getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
					+ getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
					+ getString(R.string.metadata_bitrate, info.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Streams carry no tags, so the tag fields are blanked and the dialog hides those
		// sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		// Cleared before posting, so a save between now and the post does not record a fetch that
		// has already finished.
		pendingTask = null;
		pendingItem = null;
		if (handler != null)
		{
			// Dialog calls must run on the UI thread, and this is reached from task callbacks.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Replace the progress dialog with the track information
					removeDialog(DIALOG_PROGRESS_ID);
					setStreamTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_ID);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			int color;
			switch (shuffleMode)
			{
				// SEQUENTIAL and unknown modes use the plain icon in the inactive color; SHUFFLE
				// keeps whatever drawable is set and only turns active.
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveIconColor;
					break;
				case SHUFFLE:
					color = activeIconColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			// Only a switch to SHUFFLE reorders; switching back to SEQUENTIAL just changes the
			// mode field.
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		// Apply the mode to the service playlist too
		Playlist servicePlaylist;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			// The service playlist is shuffled separately when we have no playlist or
			// sameTracks reports no shared order; otherwise shuffling ours above already
			// covers it.
			if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE)
					&& ((playlist != null) ? !servicePlaylist.sameTracks(playlist) : true))
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		// Save the mode
		SharedPreferences preferences = getModePreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				// commit() writes synchronously, so getSavedShuffleMode sees the new value
				// straight away.
				editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			int color;
			switch (repeatMode)
			{
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveIconColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeIconColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					color = activeIconColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// The service gets the mode through its setter and our playlist through the field; either
		// may be absent.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		// Save the mode
		SharedPreferences preferences = getModePreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE_KEY, repeatMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause shows only when the service is playing and its playlist is this one; a track from
		// another screen shows Play here.
		boolean showPause = playing && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Checks whether a cached file exists for the given cache file name
	 */
	private boolean cachedFileExists(String fileName)
	{
		// False when no cache service is bound or the name is null or empty, so callers treat
		// those files as not on disk.
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(cacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Runs a cache sync once both the cache service and the playlist are there, unless one is
	 * still running.
	 */
	private void startCacheSync()
	{
		if ((cacheService != null) && (playlist != null) && ((cacheTask == null) || (cacheTask.getStatus() == AsyncTask.Status.FINISHED)))
		{
			cacheTask = new CacheSyncTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}
	}

	private boolean isNewBadHtml(String url)
	{
		// A null url never counts as new. While lastBadHtml is null, every non-null url is new.
		return (url != null) && (!url.equals(lastBadHtml));
	}

	private void requestWriteSettings(int requestType, int trackIndex)
	{
		pendingPermissionType = requestType;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface di, int which)
					{
						if (which == DialogInterface.BUTTON_POSITIVE)
						{
							// Open the system settings screen to allow modifying settings
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							// Opens this app's entry on the system write-settings screen; the
							// result returns to onActivityResult with request code 50.
							intent.setData(Uri.parse("package:com.ZenbeRel.QiroaahMummarLengkap"));
							startActivityForResult(intent, 50);
						}
						else
						{
							// Reset the pending values
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface di)
					{
						// Reset the pending values
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Hands the given playlist to the audio service, keeping the active track selected
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Hands newPlaylist to the service and keeps the service's current track selected in it. A
		// service playing a different playlist is left alone.
		if ((audioService != null) && (newPlaylist != null))
		{
			// Get the playlist currently playing on the service
			Playlist activePlaylist = audioService.getPlaylist();
			if (activePlaylist != null)
			{
				Playlist.prepareComparison();
				// When the service already holds a playlist equal to ours, no index remapping is
				// done; only the player state is copied.
				if (!activePlaylist.isSame(playlist))
				{
					// Only continue if the service uses the same playlist
					if (!activePlaylist.matches(newPlaylist))
					{
						return;
					}

					// Get the active track
					int activeTrack = activePlaylist.getCurrentIndex();

					// Is the active playlist still playing the same track?
					if ((activeTrack == -1)
							|| (!AudioItem.areSame(activePlaylist.getItem(activeTrack), audioService.getCurrentItem())))
					{
						// No, get the new index of the active track
						AudioItem selectedItem = audioService.getCurrentItem();
						if (selectedItem != null)
						{
							// The object match comes first, then a match on uri alone; -1 when
							// both fail.
							activeTrack = newPlaylist.indexOf(selectedItem);
							if (activeTrack == -1)
							{
								activeTrack = newPlaylist.indexOfUri(selectedItem.uri);
							}
						}
						else
						{
							activeTrack = -1;
						}
					}

					// See if the track index is valid
					if (newPlaylist.isValidIndex(activeTrack))
					{
						// Select the currently playing track
						newPlaylist.setCurrentIndex(activeTrack);
					}
				}

				// Synchronize the playlist player state
				newPlaylist.playerState = audioService.getState();
			}

			// Set the playlist
			audioService.setPlaylist(newPlaylist);
			// Installed even when the service had no playlist, with its error count cleared.
			audioService.errorCount = 0;
		}
	}

	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			// One Toast is reused, so rapid messages replace each other instead of queueing.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyThemeColor(int color)
	{
		// -1 means "no explicit color": the toolbar theme's primary text color is used. Without a
		// toolbar theme the previous activeIconColor stays.
		if (color == -1)
		{
			// Use the toolbar theme's color
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
				activeIconColor = color;
			}
		}
		else
		{
			activeIconColor = color;
		}

		// The inactive color starts equal to the active one and is replaced by the theme's
		// secondary text color when a toolbar theme exists.
		inactiveIconColor = activeIconColor;
		int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme),
					activeIconColor);
		}

		// Shuffle and repeat start in the inactive color; updateModeIcons recolors them from the
		// current modes.
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(activeIconColor);
		TextView currentView = (TextView)findViewById(R.id.time_current);
		if (currentView != null)
			currentView.setTextColor(activeIconColor);
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null)
			prevView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null)
			nextView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
			shuffleView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null)
			repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		TextView totalView = (TextView)findViewById(R.id.time_total);
		if (totalView != null)
			totalView.setTextColor(activeIconColor);
	}

	/**
	 * Starts the service that sets the track as a ringtone, notification or alarm sound
	 */
	private void setRingtone(int trackIndex, int ringtoneType)
	{
		// Checks run in this order, each with its own toast: storage mounted, playlist present,
		// valid index, not a live stream, and phone capability for ringtones.
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem selectedItem;
				if (playlist.isValidIndex(trackIndex))
				{
					selectedItem = playlist.getItem(trackIndex);
				}
				else
				{
					selectedItem = null;
				}

				if (selectedItem != null)
				{
					if (selectedItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					// Only ringtone type 1 needs telephony; notification and alarm sounds are
					// allowed on devices without a phone.
					if ((!hasPhoneCapability()) && (ringtoneType == 1))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_ITEM",
							selectedItem);
					intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	private void playTrack(int index)
	{
		if (playlist != null)
		{
			// The index is set even when playback cannot start below, so the list selection still
			// moves.
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// Playback needs both an adapter item at this index and a service connection; otherwise
		// nothing is sent.
		if (((adapter != null) ? adapter.getItem(index) : null) != null && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setResumePending(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", index);
			startService(intent);
			// Forces setTrackTitle and updatePlaybackUi to look the view up again, and lets
			// updatePlaybackUi replace the title with the service's now-playing text.
			trackTitleView = null;
			// When not yet bound, the play intent doubles as the bind intent and the UI update
			// waits for onServiceConnected.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private static String buildEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	private String getSoundTypeName(int type)
	{
		int resId;
		// Only 1 (ringtone), 2 (notification) and 4 (alarm) are valid; any other value throws
		// IllegalArgumentException.
		if (type != 4)
		{
			switch (type)
			{
				case 1:
					resId = R.string.ringtone;
					break;
				case 2:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		else
		{
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	private void setTrackTitle(String text)
	{
		// statusText is kept even without a view, so onSaveInstanceState still saves the last
		// title.
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	private void expandPlaylist()
	{
		Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223269.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio223269_PlaylistManager.class);

		// Build the playlist to expand
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		// Same name as the static playlist built in onCreate.
		playlistBuilder.name = "Audio223269/playlist_31";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.activityClassName = getClass().getName();
		// Handed to the manager before startService, so it is in place by the time the EXPAND
		// intent is delivered.
		Audio223269_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio223269_track_files);
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio223269_track_titles);
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio223269_track_descriptions);
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio223269_track_types);
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME",
				"Audio223269_playlist.json");
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		// The animation stops on PLAYLIST_EXPANDED, on an ERROR_EXPANDING error, or in onStop.
		startRefreshAnimation();
	}

	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;

		// The adapter is created on first use and only given the new playlist afterwards, so
		// scroll state and the listeners stay attached.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio223269));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// The saved position is restored after every refresh, including reloads.
		restoreScrollPosition();
		startCacheSync();

		// Check for auto playback
		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				// Read as isStopped() || (isPaused() && !samePlaylist): auto-play never interrupts
				// playback that is running, nor this playlist when paused.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(autoPlayTrack);
				}
				// Cleared even when playback was skipped, so the request is used at most once.
				autoPlayTrack = -1;
			}
			else
			{
				if (!playFirstOnLoad)
					return;
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(0);
				}
			}
			// Reached whenever a playlist and service exist. Without a service the flags stay set
			// for onServiceConnected.
			playFirstOnLoad = false;
		}
	}

	private SharedPreferences getModePreferences()
	{
		// Mode preferences file, separate from the getPreferences(0) file used for scroll state.
		return getSharedPreferences(SHARED_PREFS_NAME, 0);
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// getSavedRepeatMode defaults to OFF, so these fallbacks apply only when no preferences
		// object is returned.
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getSavedRepeatMode()
	{
		SharedPreferences preferences = getModePreferences();
		// valueOf throws IllegalArgumentException when the stored string is not a RepeatMode
		// constant name.
		return (preferences != null)
				? Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()))
				: null;
	}

	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		SharedPreferences preferences = getModePreferences();
		return (preferences != null)
				? Playlist.ShuffleMode.valueOf(preferences.getString(PLAYLIST_MODE_KEY,
				Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	private void restoreScrollPosition()
	{
		// Index 0 is used when nothing has been saved yet.
		SharedPreferences preferences = getPreferences(0);
		if (preferences != null)
		{
			int index = preferences.getInt(LAST_LIST_INDEX, 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveScrollPosition()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible; 0 is stored instead.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1)
			{
				firstVisible = 0;
			}

			SharedPreferences preferences = getPreferences(0);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt(LAST_LIST_INDEX, firstVisible);
					if (playlist != null)
					{
						editor.putString(LAST_PLAYLIST_ID, playlist.playerState.name());
						editor.putInt(LAST_PLAYLIST_TRACK, playlist.getCurrentIndex());
					}
					// Synchronous write, since this also runs from onPause.
					editor.commit();
				}
			}
		}
	}

	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		// Below API 23 the WRITE_SETTINGS permission is granted at install, so no settings screen
		// is needed.
		return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
	}

	private boolean hasPhoneCapability()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE disables
		// ringtone options.
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void startTitleBlink()
	{
		if (titleBlinker != null)
		{
			titleBlinker.start();
		}
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void startRefreshAnimation()
	{
		boolean startWhenReady;
		// Without the refresh MenuItem, the request is remembered and replayed from
		// onCreateOptionsMenu.
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			startWhenReady = false;
		}
		else
		{
			// Start once the refresh action is available
			startWhenReady = true;
		}
		progressWhenReady = startWhenReady;
	}

	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	private void updatePlaybackUi()
	{
		// Looked up again on every call because onStop nulls seekBar.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && (isPlayingThisPlaylist()))
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is replaced from the service only when no view is cached or the
					// current text is empty or no_track, so other text already shown is kept.
					if ((trackTitleView == null) || (statusText == null)
							|| (statusText.equals(getString(R.string.no_track))))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Show the current position
					int position = audioService.getCurrentPosition();
					String currentTime;
					if (position != -1)
					{
						seekBar.setProgress(position);
						currentTime = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTimeText(currentTime);

					// Show the total time
					int duration = audioService.getDuration();
					// A duration of -1 shows as 0:00.
					setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A user drag seeks only while this playlist is the one playing, but the time
				// label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						if (fromUser && (audioService != null))
						{
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			// Nothing from this playlist is playing
			seekBar.setEnabled(false);
			// recyclerView is assumed set, since onCreate assigns it before anything here can run.
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTitleBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223269.PlaylistManager.action.SAVE",
				null, this, Audio223269_PlaylistManager.class);
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME",
				"Audio223269_playlist.json");
		// The manager saves whatever is set here, so the current playlist must be handed over
		// before the SAVE intent is sent.
		Audio223269_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	private void stopTitleBlink()
	{
		if ((titleBlinker != null) && (currentTimeView != null))
		{
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onItemClick(int index)
	{
		// Negative indexes come from rows without a position and are ignored.
		if (index < 0)
			return;

		// Play the selected track
		playTrack(index);

		buildEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int trackIndex)
	{
		// See if the playlist is valid
		if ((playlist != null) && (playlist.isValidIndex(trackIndex)))
		{
			// Get the selected item
			AudioItem selectedItem = playlist.getItem(trackIndex);

			// Set the title based on the selected item
			if (selectedItem != null)
			{
				menu.setHeaderTitle(selectedItem.title);
				// The group id encodes the action (6 track info, 1 ringtone, 2 notification, 3
				// alarm, 4 share) and the item id carries the track index; onContextItemSelected
				// decodes both.
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Add the context menu options
			if (showRingtoneMenu && hasPhoneCapability())
			{
				// The ringtone option needs telephony, matching the check in setRingtone.
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if (showNotificationMenu)
			{
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (showAlarmMenu)
			{
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (showShareMenu)
			{
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio223269_activity_title);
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
		return(parentLookup.isReachable(this, "material"));
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return(true);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the system screen that allows modifying settings
		if (requestCode == 50)
		{
			// Code 50 is the write-settings screen opened by requestWriteSettings. setAsSound runs
			// only when the grant was given and both pending values are set.
			if (canWriteSettings())
			{
				// setAsSound may still go on to request the storage permission before the sound is
				// set.
				if ((pendingPermissionType != -1) && (pendingTrackIndex != -1))
				{
					// Set the sound
					setAsSound(pendingPermissionType, pendingTrackIndex);
				}
			}
			else
			{
				// Reset the pending values
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}

		// Do inherited logic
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
			// Get the view ID
			int viewId = view.getId();

			// Which button was pressed?
			if (viewId == R.id.play)
			{
				// Start playback
				if (audioService != null)
				{
					// Play resumes at the playlist's current index (0 when there is no playlist),
					// with player type 0.
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX",
							(playlist != null ? playlist.getCurrentIndex() : 0));
					playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					buildEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				// Pause playback
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (viewId == R.id.stop)
			{
				// Stop playback
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (viewId == R.id.prev)
			{
				// Play the previous track
				if (isPlayingThisPlaylist())
				{
					// While this playlist plays, the service moves the track. Otherwise only the
					// local selection moves and the list is redrawn.
					Intent playIntent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(playIntent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next)
			{
				// Play the next track
				if (isPlayingThisPlaylist())
				{
					Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(playIntent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				// Toggle the shuffle setting
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					// Turn shuffling on
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					// Turn shuffling off
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// Toggle the repeat setting
				switch (getRepeatMode())
				{
					// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
					case OFF:
					{
						// Turn repeat single track on
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						// Turn repeat all tracks on
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						// Turn repeat off
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Get the track
		int trackId = item.getItemId();
		// Item id -1 is not a track index, so the item goes to the default handler.
		if (trackId == -1)
			return(super.onContextItemSelected(item));

		int groupId = item.getGroupId();

		// Track information
		if (groupId == 6)
		{
			// Setting pendingItem before showDialog lets onPrepareDialog for the progress dialog
			// start the metadata fetch.
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(trackId);
				if (selectedItem != null)
				{
					// Display the track information
					pendingItem = selectedItem;
					showDialog(DIALOG_PROGRESS_ID);
				}
			}
			return(true);
		}

		// See which menu option was selected
		switch (groupId)
		{
			case 1:
			{
				// Set as ringtone
				if (showRingtoneMenu)
				{
					// Without WRITE_SETTINGS the user is first sent to the settings screen, and
					// the action resumes in onActivityResult.
					if (canWriteSettings())
					{
						setAsSound(1, trackId);
					}
					else
					{
						requestWriteSettings(1, trackId);
					}
				}
				break;
			}
			case 2:
			{
				// Set as notification sound
				if (showNotificationMenu)
				{
					if (canWriteSettings())
					{
						setAsSound(2, trackId);
					}
					else
					{
						requestWriteSettings(2, trackId);
					}
				}
				break;
			}
			case 3:
			{
				// Set as alarm sound
				if (showAlarmMenu)
				{
					if (canWriteSettings())
					{
						setAsSound(3, trackId);
					}
					else
					{
						requestWriteSettings(3, trackId);
					}
				}
				break;
			}
			case 4:
			{
				// Share
				if (showShareMenu)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(trackId);
						if (selectedItem != null)
						{
							String shareText = buildNowPlayingText(selectedItem);
							if (shareText.length() == 0)
							{
								shareText = getString(R.string.listening_to, AppNames.getAppName(this, themeColor));
							}

							// Create the intent
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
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

					// Start the activity
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			}
			// Two separate RequestCodes.next() values keep the play and reload PendingIntents from
			// matching each other and being reused as one.
			case 11:
			{
				// Download and play
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(trackId);
					if ((selectedItem != null) && (selectedItem.isCacheable()) && (!selectedItem.type.isLiveStream()))
					{
						// Get the request code
						int requestCode = RequestCodes.next();

						// Create the play intent
						String title = selectedItem.title;
						Intent playIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", trackId);
						playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
						if (playlist != null)
						{
							playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_ID",
									playlist.id);
						}
						playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_MANAGER_PREFIX",
								Audio223269_PlaylistManager.getActionPrefix());
						if ((title != null) && (!title.isEmpty()))
						{
							playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TITLE", title);
						}

						// Create the reload service intent and add it to the play intent
						Intent loadIntent = Audio223269_PlaylistManager.createLoadIntent(this, "Audio223269_playlist.json");
						// Wrapped in a PendingIntent so the playlist can be reloaded from outside
						// this activity.
						playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						// Create the play pending intent
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						// With a bound cache service the download is asked of it directly;
						// otherwise a DOWNLOAD intent with autoplay carries the same play
						// PendingIntent.
						if (playPendingIntent != null)
						{
							// See if the audio cache service is available
							if (cacheService != null)
							{
								// Download the file
								cacheService.downloadItem(selectedItem.uri, false, true, playPendingIntent);
							}
							else
							{
								// Create the download intent
								Intent downloadIntent = new Intent(
										"com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI",
										selectedItem.uri);
								downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY",
										true);
								downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY_INTENT",
										playPendingIntent);
								startService(downloadIntent);
							}

							buildEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							// Let user know audio cannot be played
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12:
			{
				// Download
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(trackId);
					if ((selectedItem != null) && (selectedItem.isCacheable()) && (!selectedItem.type.isLiveStream()))
					{
						// Without a bound cache service the request goes by intent to
						// AudioCacheService, with autoplay off.
						if (cacheService == null)
						{
							// Create the download intent
							Intent downloadIntent = new Intent(
									"com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI",
									selectedItem.uri);
							downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else
						{
							// Perform the download directly
							cacheService.download(selectedItem.uri);
						}
					}
				}
				break;
			}
			case 13:
			{
				// Cancel the download
				if ((playlist != null) && (cacheService != null))
				{
					AudioItem selectedItem = playlist.getItem(trackId);
					if (selectedItem != null)
					{
						cacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			}
			// Both group ids simply play the chosen track.
			case 14:
			case 15:
			{
				// Play the track
				playTrack(trackId);

				buildEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Pauses only when the chosen track is the current one of the playlist the service is
			// playing.
			case 16:
			{
				// Pause the selected track if it is the playing track
				if ((audioService != null) && (playlist != null)
						&& (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackId)))
				{
					audioService.errorCount = 0;
					audioService.setResumePending(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case 17:
			{
				// Stop the selected track if it is the playing track
				if ((audioService != null) && (playlist != null)
						&& (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackId)))
				{
					audioService.errorCount = 0;
					audioService.setResumePending(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case 18:
			{
				// Reset the playback position
				if ((audioService != null) && (playlist != null))
				{
					// Position 0 is written to the cache database whenever a cache service is
					// bound. The live player also seeks when the track is the current one of this
					// playing playlist.
					boolean needsRefresh = false;
					if ((playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackId)))
					{
						audioService.errorCount = 0;
						audioService.setResumePending(false);
						audioService.seekTo(0);

						// Reset the track position in the cache database
						if (cacheService != null)
						{
							cacheService.setItemProgress(playlist.getItemUri(trackId), 0);
						}
						needsRefresh = true;
					}
					else if (cacheService != null)
					{
						// Reset the track position in the cache database
						cacheService.setItemProgress(playlist.getItemUri(trackId), 0);
						needsRefresh = true;
					}

					// Refresh the list if needed
					if (needsRefresh)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19:
			{
				// Delete the downloaded file
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(trackId);
					if (selectedItem != null)
					{
						if (cacheService == null)
						{
							Intent deleteIntent = new Intent(
									"com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI",
									selectedItem.uri);
							startService(deleteIntent);
						}
						else
						{
							cacheService.deleteItem(selectedItem.uri);
						}
					}
				}
				break;
			}
			default:
				return(super.onContextItemSelected(item));
		}

		return(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Do inherited creation
		super.onCreate(savedInstanceState);

		// Get the local broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the toolbar title
		setToolbarTitle(R.string.Audio223269_activity_title);

		// Set up the view stub
		ViewStub musicControlsView = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsView != null)
		{
			// The stub is inflated here so the control lookups below find their views.
			musicControlsView.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its own layout. onToolbarSwatchReady
			// later looks up R.id.music_controls as a LinearLayout.
			musicControlsView.setInflatedId(View.NO_ID);
			if (musicControlsView.inflate() == null)
			{
				musicControlsView.setVisibility(View.GONE);
			}
		}

		// Set up the music control listeners
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleToggleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleToggleButton != null)
			shuffleToggleButton.setOnClickListener(this);
		ImageButton repeatToggleButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatToggleButton != null)
			repeatToggleButton.setOnClickListener(this);

		// Set up the list view
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Row changes must not change the RecyclerView's own size for this flag to hold.
		recyclerView.setHasFixedSize(true);

		// Set up the layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Get the theme color
		if (themeColor == -1)
		{
			// Kept across the checks below, so the share fallback has a color for
			// AppNames.getAppName.
			themeColor = AppNames.getAppNameResId(this);
		}

		// Restore saved instance state
		boolean startMetadataTask;
		if (savedInstanceState != null)
		{
			// Restore player state
			startMetadataTask = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = startMetadataTask;
			// Key spelling must match onSaveInstanceState exactly.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was still running when the activity was destroyed also counts as
			// showing track info, so it is resumed.
			if (pendingItem != null)
				startMetadataTask = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			// Restore the action bar state
			progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
			needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		else
		{
			startMetadataTask = false;
		}

		// Get the auto play track
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null)
		{
			// -1 when the extra is missing.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Determine whether or not to start playback once the playlist is
		// loaded
		playFirstOnLoad = false;

		// Create the playlist.
		if (!Audio223269_PlaylistManager.isLoadingOrExpanding(this))
		{
			// See if this playlist is expandable
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio223269_track_types,
					R.array.Audio223269_track_files);
			// An expandable list is loaded asynchronously; the result arrives as PLAYLIST_LOADED
			// or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
			if (playlistExpandable)
			{
				// Request refresh
				needRefresh = true;

				// Get the maximum age of the saved playlist
				long maxAge;
				// Max age 0 while track info is shown or being fetched; otherwise 24 * 60 * 60 *
				// 1000 = 86,400,000 ms.
				if ((showingTrackInfo) || (startMetadataTask))
				{
					maxAge = 0;
				}
				else
				{
					maxAge = 24 * 60 * 60 * 1000;
				}

				// Start the playlist loader service
				loadPlaylist(maxAge);
			}
			else
			{
				// Create the static playlist
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				// A non-expandable list is built straight from the track resource arrays, and the
				// view is filled at once.
				playlistBuilder.name = "Audio223269/playlist_31";
				Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.fromResources(this, R.array.Audio223269_track_files,
						R.array.Audio223269_track_titles, R.array.Audio223269_track_descriptions,
						R.array.Audio223269_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.activityClassName = getClass().getName();
				playlist = tracksBuilder.build();

				// Update the views
				refreshPlaylistView();
			}
		}
		else
		{
			// Set up the expandable list
			if (savedInstanceState == null)
			{
				// A restored instance already has these flags from the bundle, so they are derived
				// again only on a fresh start.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio223269_track_types,
						R.array.Audio223269_track_files);
				needRefresh = playlistExpandable;
			}

			// Set up the action bar
			if (Audio223269_PlaylistManager.isExpanding(this))
			{
				// The manager is still expanding from an earlier instance, so the spinner is shown
				// again.
				startRefreshAnimation();
			}
		}

		// Set up the hardware buttons to control the music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Get the display rotation
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Saved only when a display is returned; otherwise it stays -1.
		if (display != null)
			displayRotation = display.getRotation();

		// Set the theme color
		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			// Both the button and a cancel clear showingTrackInfo, so a later save does not bring
			// the dialog back.
			case DIALOG_TRACK_INFO_ID:
			{
				// Create the builder
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
				// its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface di, int whichButton)
							{
								// Dismiss the dialog
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface arg0)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case DIALOG_PROGRESS_ID:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface di)
					{
						// The dialog is removed here only when a task was running.
						if (pendingTask != null)
						{
							// Cancel the task and dismiss the dialog
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_PROGRESS_ID);
						}
					}
				});
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Show the share action
		if (showShareAction)
		{
			MenuItem shareAction = menu.findItem(R.id.share);
			if (shareAction != null)
			{
				shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareAction != null)
				{
					shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					// Change the icon
					shareAction.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// See if the refresh action is needed
		if (needRefresh)
		{
			// Set the refresh action
			refreshItem = menu.findItem(R.id.refresh);

			// Start the progress if it was requested before the action was ready
			if (progressWhenReady)
			{
				// Replays a request made before this menu existed, e.g. from onCreate while the
				// manager is expanding.
				startRefreshAnimation();
			}
		}
		else
		{
			// Clear the refresh action
			refreshItem = null;

			// Remove the refresh action
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// Cancel the task if it's still running
		if (pendingTask != null)
		{
			// Cancelled so its callback does not post dialogs to a destroyed activity.
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		if (titleBlinker != null)
		{
			titleBlinker.stop();
		}
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		boolean handled = true;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				// This item always shows no_current_track.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.refresh:
			{
				// Save the current scroll position
				saveScrollPosition();

				// Start expanding the playlist
				expandPlaylist();

				buildEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					// Set repeating all
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					// Set repeating off
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					// Set repeat single
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handled = false;
				}
				break;
			}
			case R.id.share:
			{
				String shareText = "";
				// A prepared service supplies the now-playing text plus the current uri when
				// shareable. Otherwise the selected playlist item is used. The app name is the
				// last fallback.
				if ((audioService != null) && (audioService.isPrepared()))
				{
					// Get the now playing text
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))))
					{
						shareText = getString(R.string.listening_to, title);
					}

					// Append the address of the current track if it can be shared
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && (currentItem.isRemote()))
					{
						if (shareText.length() > 0)
							shareText += " ";
						shareText += currentItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					// Only reached when a track is selected in our playlist.
					shareText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, AppNames.getAppName(this, themeColor));
				}

				// Create the share intent
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			}
			default:
			{
				handled = false;
				break;
			}
		}

		// Do standard menu processing if the item wasn't handled
		return handled ? true : super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		// Do standard processing
		super.onPause();

		// Save the scroll position
		saveScrollPosition();

		// Clear the retaining flag
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Do inherited logic
		super.onPrepareDialog(id, dialog);

		// Set the dialog information
		switch (id)
		{
			case DIALOG_TRACK_INFO_ID:
			{
				// Check if the dialog is visible
				if ((showingTrackInfo) && (trackInfoView != null))
				{
					// Display the title
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					// Fields are filled here rather than in onCreateDialog because the dialog is
					// created once and reused for every track.
					if (titleText != null)
					{
						// Use the title information if available
						String title = trackInfoTitle;
						if ((title == null) || (title.length() == 0))
						{
							title = getString(R.string.track_has_no_title);
						}
						titleText.setText(title);
					}

					// Display the artist
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// Each section (heading, rule line and text) is shown only when its value is
					// non-empty and hidden with GONE otherwise. The same pattern repeats below.
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						// Show the 'Artist' label
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);

						// Display the artist information
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						// Hide the 'Artist' label
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artistText != null)
							artistText.setVisibility(View.GONE);
					}

					// Display the album
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						// Show the 'Album' label
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);

						// Display the album information
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						// Hide the 'Album' label
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (albumText != null)
							albumText.setVisibility(View.GONE);
					}

					// Display the year
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						// Show the 'Year' label
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);

						// Display the year information
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						// Hide the 'Year' label
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (yearText != null)
							yearText.setVisibility(View.GONE);
					}

					// Display the shoutcast information
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						// Show the 'Shoutcast' label
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);

						// Display the shoutcast information
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						// Hide the 'Shoutcast' label
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null)
							shoutcastText.setVisibility(View.GONE);
					}

					// Display the description
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						// Show the track description
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);

						// Display the track description
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// Scroll to the saved location
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll happens after the new text has been laid
								// out; scrolling earlier could be clamped to the old height.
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
						// Hide the 'Description' label
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null)
							descriptionText.setVisibility(View.GONE);
					}
				}
				break;
			}
			case DIALOG_PROGRESS_ID:
			{
				// Copied to a final local so the callbacks below see this item even after
				// pendingItem is cleared.
				final AudioItem pendingAudioItem = pendingItem;
				if (pendingAudioItem == null)
				{
					// No track is pending, remove the dialog on the main thread and say so
					if (handler != null)
					{
						// Posted rather than removed inline, so the removal happens after this
						// prepare call has returned.
						handler.post(new Audio223269ErrorTask(this));
					}
					return;
				}

				if (pendingAudioItem.type.isLiveStream())
				{
					// Only query the stream status if it didn't fail before
					if (isNewBadHtml(pendingAudioItem.uri))
					{
						// Stays set until the callback, so a recreation meanwhile restarts the
						// query.
						pendingItem = pendingAudioItem;

						// Create the stream status reader
						MetadataTask2 task = new MetadataTask2(new Audio223269MetadataListener(this, pendingAudioItem));

						// Start reading the stream status
						pendingTask = task;
						// MetadataTask2 reads the status from the stream's URI.
						task.execute(pendingAudioItem.uri);
						return;
					}

					// Display the information without the stream status
					showTrackInfo(pendingAudioItem, TrackInfo2.empty());
					// A URI recorded in lastBadHtml is not queried again; the dialog opens without
					// stream status.
					return;
				}

				pendingItem = pendingAudioItem;

				// Receives the tags read from the track
				TrackInfoCallback metadataListener = new Audio223269TrackInfoCallback(this, pendingAudioItem);

				// Assets are read through a file descriptor from the APK, while other items are
				// read by URI.
				if (pendingAudioItem.isAsset())
				{
					// Asset metadata task
					AssetInfoTask task = new AssetInfoTask(metadataListener);
					pendingTask = task;

					// Get the file descriptor for the file in the assets
					try
					{
						String filename = pendingAudioItem.uri;
						String assetFolderName = (playlist != null) ? playlist.folder : null;
						// Example: asset folder "audio" and uri "a.mp3" give "audio/a.mp3". A null
						// or empty folder uses the uri alone.
						String path = ((assetFolderName != null) && (!"".equals(assetFolderName)))
								? assetFolderName + "/" + filename : filename;
						AssetFileDescriptor afd = getAssets().openFd(path);
						task.execute(afd);
						return;
					}
					catch (IOException e)
					{
						// A missing asset still opens the dialog, through Audio223269ShowInfoTask,
						// which blanks artist, album and year.
						e.printStackTrace();

						pendingTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new Audio223269ShowInfoTask(this, pendingAudioItem));
						}
						return;
					}
				}

				// Start reading the track metadata
				FileMetadataTask task = new FileMetadataTask(metadataListener);
				// Stored so a cancel or onDestroy can stop it.
				pendingTask = task;
				task.execute(pendingAudioItem.uri);
				break;
			}
			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Select the shuffle mode
		MenuItem item;
		SubMenu subMenu;
		// Check marks are reset on every menu preparation, so they follow modes changed through
		// the buttons as well.
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				// Select the proper shuffle mode
				MenuItem modeItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}

		// Select the repeat mode
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				// Select the proper repeat mode
				int itemId = R.id.repeat_mode_off;
				switch (getRepeatMode())
				{
					case ONE_TRACK:
					{
						itemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						itemId = R.id.repeat_mode_all;
						break;
					}
					default:
						break;
				}
				MenuItem modeItem = subMenu.findItem(itemId);
				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}

		// Do standard processing
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 come from setAsSound and map to ringtone types 1, 2 and 4. A denial
		// only falls through to the reset below.
		switch (requestCode)
		{
			case 1:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					// Set the ringtone
					setRingtone(pendingTrackIndex, 1);
				}
				break;
			}
			case 2:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					// Set the notification sound
					setRingtone(pendingTrackIndex, 2);
				}
				break;
			}
			case 3:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					// Set the alarm sound
					setRingtone(pendingTrackIndex, 4);
				}
				break;
			}
			default:
			{
				// Do inherited processing
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Reset the setting type and track index
		pendingPermissionType = -1;
		// Reset after every result, including codes handled by the superclass.
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		// Do standard processing
		super.onRestart();

		// Process the playlist expandable option
		if (playlistExpandable)
		{
			// Refresh the ad
			AdHelper.reset();

			// See what the playlist manager last did
			PlaylistStatus status = Audio223269_PlaylistManager.getStatus(this);
			// The manager last expanded, so the expansion is run again for a fresh list.
			if (status == PlaylistStatus.EXPANDED)
			{
				// Expand the playlist again
				expandPlaylist();
				return;
			}
			// The manager last saved, so the saved file is reloaded with a 24 h (86,400,000 ms)
			// max age.
			if (status == PlaylistStatus.SAVED)
			{
				// Reload the playlist
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume()
	{
		// Do inherited processing
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Save the fact that we're retaining the instance
		retainingInstance = true;

		// The retainingInstance flag is set before delegating; onPause clears it again.
		return(super.onRetainCustomNonConfigurationInstance());
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Every key written here has a matching read in onCreate.
		super.onSaveInstanceState(savedInstanceState);

		// Save the player state
		if (pendingItem != null)
		{
			// Saved only while a track info fetch is still pending.
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					// The scroll offset is captured only while the dialog is showing; otherwise
					// the last stored trackInfoScrollY is not written.
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// Save the action bar state
		savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, progressWhenReady);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT, statusText);
	}

	@Override
	public void onStart()
	{
		// Do underlying logic
		super.onStart();

		// Get the media player type
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the service
		if ((!serviceBound) && (!bindRequested))
		{
			// The bind intent carries the START action and player type 0; the service is created
			// if it is not running.
			bindRequested = true;
			Intent bindIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.audio.action.START", null,
					this, AudioService.class);
			bindIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register the activity to receive status messages from the audio service
		if (audioReceiver == null)
		{
			// Create the intent filter
			IntentFilter audioFilter = new IntentFilter(
					"com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR");
			// Receivers are registered with LocalBroadcastManager, so only broadcasts sent in this
			// process arrive.
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Register the broadcast receiver to get audio state changes
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				// Registered once per start. onStop unregisters it and nulls the field, so the
				// next onStart registers again.
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}

		// Register the activity to receive status messages from the ringtone service
		if (ringtoneReceiver == null)
		{
			// Create the intent filter
			IntentFilter ringtoneFilter = new IntentFilter(
					"com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Register the broadcast receiver to get ringtone state changes
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		// Register the activity to receive status messages from the playlist manager
		if (playlistReceiver == null)
		{
			// Create the intent filter
			IntentFilter filter = new IntentFilter(
					"com.ZenbeRel.QiroaahMummarLengkap.Audio223269.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223269.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223269.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223269.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Register the broadcast receiver to get playlist status messages
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Update the playback user interface
		updatePlaybackUi();
	}

	@Override
	public void onStop()
	{
		// Do standard processing
		super.onStop();

		// Save the current playlist
		if ((playlistExpandable) && (!Audio223269_PlaylistManager.isSavingOrExpanding(this)))
		{
			// Skipped while the manager is already saving or expanding, so two jobs on the same
			// file do not overlap.
			savePlaylist();
		}

		// Stop the cache synchronization task
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Disconnect from the service
		if (serviceBound || bindRequested)
		{
			// Both flags are reset here, so the next onStart binds again.
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Unregister the audio status broadcast receiver
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		// Unregister the ringtone status broadcast receiver
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Unregister the playlist manager broadcast receiver
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Don't keep these forever
		trackTitleView = null;
		// Views are dropped and looked up again by the lazy getters after the next start.
		seekBar = null;

		// Stop the refresh animation
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		// -1 means no background color was found, and the controls keep their color; the text
		// color is applied either way.
		if (backgroundColor != -1)
		{
			// Save the toolbar color
			toolbarColor = backgroundColor;

			// Set the music background color
			LinearLayout musicControlsView = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsView != null)
			{
				musicControlsView.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(textColor);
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

	/**
	 * Ringtone service broadcast receiver class
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Get the intent action
			String action = intent.getAction();

			// Nothing is done for the ringtone set or error notifications
			if (!"com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Playlist manager broadcast receiver class
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Get the intent action
			String action = intent.getAction();

			// See if the file was loaded
			if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223269.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action))
			{
				// Check if the current playlist is active
				boolean playing = ((audioService != null) && ((audioService.getPlaylist() == null)
						|| (audioService.getPlaylist().matches(playlist))));

				// Save the current shuffle and repeat modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The modes and the playing flag above are captured before playlist is replaced.
				// Without saved preferences, the get methods fall back to the old playlist's
				// modes, which then carry over to the loaded one.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get the updated playlist
				Playlist newPlaylist = Audio223269_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					// Set the new shuffle and repeat modes
					playlist = newPlaylist;
					// The loaded playlist takes on the current modes in place of its own.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Hand the playlist to the service
					syncServicePlaylist(playlist);

					// Refresh the playlist
					refreshPlaylistView();

					// Update the shuffle and repeat indicators
					updateModeIcons();

					// Save the updated playlist
					savePlaylist();

					// Reset the playlist
					if (playing)
					{
						// playing is also true when the service had no playlist, so an idle
						// service receives the loaded list.
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}

					// Update the playback user interface
					updatePlaybackUi();

					// See if the title should be blinking
					if ((audioService != null) && (isPlayingThisPlaylist())
							&& (audioService.getState() == AudioService.PlaybackState.Paused))
					{
						startTitleBlink();
					}
				}
				// A freshly loaded list is saved right away; an expanded one below is not.
				return;
			}

			// The saved playlist couldn't be loaded
			if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action))
			{
				// Start expanding the playlist
				expandPlaylist();
				// With no usable saved file, the list is rebuilt from the resource arrays.
				return;
			}

			// See if the file was expanded
			if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223269.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action))
			{
				// Check if the current playlist is active
				boolean playing = ((audioService != null) && ((audioService.getPlaylist() == null)
						|| (audioService.getPlaylist().matches(playlist))));

				// Save the current shuffle and repeat modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get the updated playlist
				Playlist newPlaylist = Audio223269_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					// Set the new shuffle and repeat modes
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Hand the playlist to the service
					syncServicePlaylist(playlist);

					// Refresh the playlist
					refreshPlaylistView();

					// Update the shuffle and repeat indicators
					updateModeIcons();

					// Reset the playlist
					if (playing)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}

				// Stop the refresh animation
				stopRefreshAnimation();
				// The animation stops even when the manager returned no playlist.
				return;
			}

			// See if there was an error
			if (!"com.ZenbeRel.QiroaahMummarLengkap.Audio223269.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.ZenbeRel.QiroaahMummarLengkap.Audio223269.PlaylistManager.broadcast.ERROR"
					.equals(action))
			{
				// Get the error status
				String statusText = intent.getStringExtra(
						"com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.STATUS");
				if (statusText != null)
				{
					// See if we were expanding the playlist
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					// The status extra must be a PlaylistStatus constant name, or valueOf throws.
					// Only ERROR_EXPANDING stops the spinner.
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							// Stop the refresh animation
							stopRefreshAnimation();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Cache service broadcast receiver class
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Audio service broadcast receiver class
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Every broadcast is ignored unless the service is playing this screen's playlist.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Get the intent action
			String action = intent.getAction();

			// Ignore these actions if we're not playing this playlist
			if (!isPlayingThisPlaylist())
				return;

			// See if the intent contained audio state changes
			if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED".equals(action))
			{
				// Get the state information
				String stateString = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.STATE");
				intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
				// stateString must be a PlaybackState constant name; valueOf throws on null or on
				// an unknown name.
				switch (AudioService.PlaybackState.valueOf(stateString))
				{
					case Preparing:
					{
						// Display the song title
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						// Show the Pause button
						updatePlayPauseButtons(true);

						// Stop blinking the title
						stopTitleBlink();

						// Set the position to zero
						if (seekBar != null)
							seekBar.setProgress(0);
						// The bar and label reset while the next track prepares, so the old
						// position is not left showing.
						setCurrentTimeText("0:00");
						break;
					}
					case Stopped:
					{
						// Reset the progress bar and time label
						resetProgress();

						// Show the Play button
						updatePlayPauseButtons(false);

						// Stop the blinking title
						stopTitleBlink();

						// Clear the track title
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
						{
							// A real title is cleared to an empty string; no_track is left as it
							// is.
							setTrackTitle("");
						}
						break;
					}
					case Playing:
					{
						// Other playlist may have been playing before and its track total time needs to be updated
						updatePlaybackUi();

						// Show the Pause button
						updatePlayPauseButtons(true);

						// Stop the blinking title
						stopTitleBlink();
						break;
					}
					case Paused:
					{
						// Show the Play button
						updatePlayPauseButtons(false);

						// Blink the title
						startTitleBlink();
						break;
					}
					default:
						break;
				}

				// Refresh the list view
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}

			// Check if the intent contains a player position
			if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// Display the current player position
					int position = intent.getIntExtra(
							"com.ZenbeRel.QiroaahMummarLengkap.extra.SEEK_POSITION", 0);
					// The position comes from the broadcast itself, 0 when the extra is missing.
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				return;
			}

			// Check if the intent contains now playing information
			if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra(
						"com.ZenbeRel.QiroaahMummarLengkap.extra.NOW_PLAYING_TEXT");

				// Empty text shows no_track. While stopped, a real title is cleared instead of
				// replaced.
				if ((text == null) || (text.length() == 0))
				{
					// Set the no track message
					text = getString(R.string.no_track);
				}
				else if ((audioService != null)
						&& (audioService.getState() == AudioService.PlaybackState.Stopped)
						&& (statusText != null)
						&& (!statusText.equals(getString(R.string.no_track))))
				{
					// Playback is stopped, clear the title view
					text = "";
				}

				// Update the track title
				setTrackTitle(text);
				return;
			}

			// Check if the intent contains an error message
			if (!"com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED".equals(action)
					&& "com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra(
						"com.ZenbeRel.QiroaahMummarLengkap.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	// Cache synchronization task
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Must be set before execute(); doInBackground reads it without a null check.
		 */
		Audio223269 activity;

		/**
		 * Runs off the UI thread; reads the activity's playlist and service once and its cache
		 * field directly. Returns true when any cache entry changed and the list needs redrawing.
		 */
		@Override
		protected final Boolean doInBackground(Void... params)
		{
			boolean reload = false;
			String fileName;
			CacheItem cacheItem;
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;

			// Make sure the playlist and the cache service are available
			if ((playlist != null) && (activity.cacheService != null))
			{
				// Determine if we're allowed to download and queue the files
				boolean downloadAllowed = CachePolicy.isCachingEnabled();
				boolean queueAllowed = CachePolicy.isAutoDownloadEnabled();

				int count;
				// With the player bound, playback states are reconciled too; otherwise only cache
				// flags are checked.
				if (audioService != null)
				{
					// Determine if the same playlist is playing
					boolean samePlaylist = playlist.matches(audioService.getPlaylist());

					// Get the active item
					AudioItem activeItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					// Verify each item in the cache database
					count = playlist.size();
					// The loop stops at the first cancel check that fails, leaving the remaining
					// entries unchanged.
					for (int i = 0; (i < count) && (!isCancelled()); i++)
					{
						// Get the next track to verify
						AudioItem itemAtIndex = playlist.getItem(i);
						if (itemAtIndex != null)
						{
							// Get the audio file name
							fileName = itemAtIndex.uri;

							// Check if this is the active item
							boolean isActiveTrack = itemAtIndex.matches(activeItem);

							// See if we know about this file
							if (activity.cacheService.isItemAvailable(fileName))
							{
								// Get the cache item
								cacheItem = activity.cacheService.getItem(fileName);

								// A cached entry is unflagged when downloads are not allowed or
								// its file is gone.
								if (cacheItem.downloaded)
								{
									// Mark the file as uncached if it can't be verified
									if (!(downloadAllowed && activity.cachedFileExists(cacheItem.fileName)))
									{
										activity.cacheService.setItemFlag(fileName, false);
										reload = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED)
								{
									// A DOWNLOADED entry not yet flagged becomes cached when its
									// file exists, otherwise goes back to NONE; both cases redraw
									// the list.
									if (downloadAllowed && activity.cachedFileExists(cacheItem.fileName))
									{
										// Report that the file is cached
										activity.cacheService.setItemFlag(fileName, true);
									}
									else
									{
										// Mark the file as no longer cached
										activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
									}
									reload = true;
								}

								// The state read with the item decides the steps below, not any
								// state written above.
								CacheItem.CacheState cacheState = cacheItem.status;
								if ((queueAllowed) && (cacheState == CacheItem.CacheState.QUEUED))
								{
									// Queue the download unless it's a live stream
									if ((itemAtIndex.isCacheable()) && (!itemAtIndex.type.isLiveStream()))
									{
										activity.cacheService.download(itemAtIndex.uri);
									}
								}
								else if (((cacheState == CacheItem.CacheState.PLAYING)
										|| (cacheState == CacheItem.CacheState.STREAMING))
										&& ((!samePlaylist) || (!isActiveTrack)))
								{
									// The track is no longer playing
									activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
									// PLAYING or STREAMING on any track other than the service's
									// current one is reset to STOPPED.
									reload = true;
								}
							}

							// Report the state of the active track
							if (samePlaylist && isActiveTrack)
							{
								CacheItem.CacheState activeState;
								// The active track becomes STREAMING or PLAYING while playing and
								// PAUSED when paused; in any other state it is left unchanged.
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										activeState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										activeState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if (!audioService.isPaused())
									{
										continue;
									}
									activeState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setItemStatus(fileName, activeState);
								reload = true;
							}
						}
					}
				}
				else
				{
					// Verify each item in the cache database
					count = playlist.size();
					// Without a player only file verification runs, and playback states are left
					// alone.
					for (int i = 0; (i < count) && (!isCancelled()); i++)
					{
						// Get the next track to verify
						AudioItem itemAtIndex = playlist.getItem(i);
						if (itemAtIndex != null)
						{
							// Get the audio file name
							fileName = itemAtIndex.uri;

							// See if we know about this file
							if (activity.cacheService.isItemAvailable(fileName))
							{
								// Get the cache item
								cacheItem = activity.cacheService.getItem(fileName);

								if (cacheItem.downloaded)
								{
									if (downloadAllowed && activity.cachedFileExists(cacheItem.fileName))
									{
										// A verified cached file needs no change and does not
										// trigger a redraw.
										continue;
									}

									// Unable to verify the file, mark it as uncached
									activity.cacheService.setItemFlag(fileName, false);
								}
								else
								{
									if (cacheItem.status != CacheItem.CacheState.DOWNLOADED)
									{
										// Entries that are neither cached nor DOWNLOADED are
										// skipped.
										continue;
									}

									if (downloadAllowed && activity.cachedFileExists(cacheItem.fileName))
									{
										// Report that the file is cached
										activity.cacheService.setItemFlag(fileName, true);
									}
									else
									{
										// Mark the file as no longer cached
										activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
									}
								}

								// Set the flag to reload the list view
								reload = true;
							}
						}
					}
				}
			}

			// A cancelled run may return true, but onPostExecute ignores it.
			return(reload);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Boolean result)
		{
			// Check if the task wasn't canceled and if there are changes to the cache database
			if ((!isCancelled()) && (result) && (activity.recyclerView != null))
			{
				// Refresh the list view
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				// The adapter is refreshed only on a completed run that changed something.
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
