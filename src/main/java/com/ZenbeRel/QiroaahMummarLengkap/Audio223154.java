/*
 * Shows one playlist of audio tracks in a RecyclerView, with play, pause, previous, next, shuffle
 * and repeat controls, and drives playback through a bound AudioService while a bound
 * AudioCacheService tracks downloaded files. In onCreate the playlist is either built straight
 * from resource arrays or, when expandable, loaded or expanded by Audio223154_PlaylistManager,
 * which answers through local broadcasts that PlaylistManagerReceiver turns into a new list, a
 * service sync and a list refresh. Connections and receivers are set up in onStart and released in
 * onStop, and AudioServiceReceiver keeps the seek bar, times, title and buttons in step with the
 * service. Context menu entries set a track as a ringtone through a write-settings then storage
 * permission chain, share it, fetch its metadata into a dialog, or manage its download. Shuffle
 * and repeat modes are kept in shared preferences and applied both to this activity's playlist and
 * to the service's.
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
 * Acts as its own click, item-click and context-menu listener, so the control buttons and the
 * PlaylistAdapter rows all route into this one object, and the adapter hands rows back only as
 * positions.
 */
public class Audio223154 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	// Channel names for status updates
	private static final String CHANNEL_PREFIX = "Audio";
	/**
	 * getEventKey joins these two as the lower-cased prefix plus the suffix, giving "audio_event".
	 */
	private static final String EVENT_SUFFIX = "_event";
	// Dialog IDs
	private static final int DIALOG_TRACK_INFO_ID = 2;
	/**
	 * Two managed dialog ids: DIALOG_LOAD_TRACK_INFO_ID is the indeterminate progress dialog shown
	 * while metadata loads, and DIALOG_TRACK_INFO_ID is the dialog that shows the result. Both are
	 * built in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_LOAD_TRACK_INFO_ID = DIALOG_TRACK_INFO_ID + 1;

	/**
	 * Request code for the system write-settings screen opened from
	 * requestWriteSettingsPermission; onActivityResult matches on it to resume a ringtone request.
	 */
	private static final int REQUEST_CHANGE_SETTINGS_ID = 50;
	// Request codes for permission requests
	private static final int REQUEST_TYPE_RINGTONE = 1;
	/**
	 * These three codes serve twice: as the permission request code passed to the system, and as
	 * the selector that runWithStoragePermission and onRequestPermissionsResult map to a
	 * RingtoneManager type.
	 */
	private static final int REQUEST_TYPE_NOTIFICATION = 2;
	private static final int REQUEST_TYPE_ALARM = 3;
	// Define menu groups for context menu
	private static final int MENU_GROUP_RINGTONE = 1;
	/**
	 * Group ids tell onContextItemSelected which action was chosen, while the item id of every
	 * entry added by onCreateContextMenu is the playlist position it applies to.
	 */
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	/**
	 * Handled ahead of the switch in onContextItemSelected, because it opens the load dialog
	 * instead of running a ringtone or share action.
	 */
	private static final int MENU_GROUP_TRACK_INFO = 6;
	// Player types
	private static final int PLAYER_TYPE_AUDIO_URI = 0;
	// Maximum playlist age
	private static final long MILLISECS_PER_DAY = 86400000L;

	private static boolean initialized = true;
	// Permission checking
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Set from onToolbarSwatchReady when an activity color is given, and used as the background of
	 * the music controls layout.
	 */
	private int toolbarColor; // The actual toolbar background color
	/**
	 * Last text passed to setTrackTitle; several places compare it with the no_track string to
	 * decide whether to overwrite or blank the title, and it is saved and restored with the
	 * instance state.
	 */
	private String statusText;
	// Services
	private AudioService audioService;
	/**
	 * Each receiver field is non-null only while registered: onStart creates and registers it when
	 * null, onStop unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioReceiver;
	/**
	 * Set from the return value of bindService in onStart and by the cache connection callbacks;
	 * onStop unbinds only when it is true.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the one cache sync task; startCacheSync replaces it only when it is null or finished,
	 * and onStop cancels it.
	 */
	private PlaylistCacheTask cacheTask;
	// Track info
	private View trackInfoView;
	/**
	 * Scroll offset of the track info description, captured from the live view in
	 * onSaveInstanceState and reapplied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Text for each row of the track info dialog. onPrepareDialog hides a row whose value is null
	 * or empty, so clearing a field hides that row.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being loaded. It is saved as a parcelable, so after recreation onCreate
	 * treats track info as pending.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata task; the progress dialog's cancel listener and onDestroy cancel it, and
	 * showTrackInfo clears it once the result arrives.
	 */
	MetadataTask infoTask;
	/**
	 * hasNewHtml treats any non-null uri that differs from this value as new; it is saved and
	 * restored under the "LastBad7Html" key.
	 */
	volatile String lastHtml;
	/**
	 * True when Playlist.isExpandable reports that the resource tracks need expanding. It selects
	 * the playlist manager path in onCreate, the save in onStop and the status check in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to be played once both the playlist and the service are present;
	 * refreshList and onServiceConnected consume it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set true by onRetainCustomNonConfigurationInstance and back to false by onPause.
	 */
	private boolean retainingInstance;
	// List display
	protected RecyclerView recyclerView;
	/**
	 * Used by saveListPosition and restoreListPosition to store and restore the first fully
	 * visible row.
	 */
	protected LinearLayoutManager layoutManager;
	// Menu items
	private MenuItem refreshItem;
	/**
	 * Records a refresh animation asked for before the refresh menu item existed, so
	 * onCreateOptionsMenu can start it once the item is found.
	 */
	private boolean progressWhenReady;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item, since a playlist built straight
	 * from resources has nothing to expand.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the track info dialog is up; the dialog's OK and cancel handlers clear it, and it
	 * is saved across recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * This activity's copy of the playlist. It may be replaced by the service's instance when the
	 * two match, so that both then share one object.
	 */
	private Playlist playlist;
	/**
	 * Dropped to null when the cache service connection is lost.
	 */
	private CacheStatus cacheStatus;
	// UI elements
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not yet set; onCreate fills it from AppNames.getAppNameResId, and the share actions
	 * pass it to AppNames.getAppName for the fallback text.
	 */
	int accentColor = -1;
	/**
	 * -1 in either pending field means no ringtone request is waiting. Both are set before any
	 * permission dialog or prompt and are reset on every way out: dialog cancel, negative button,
	 * refused settings, the permission result, or a completed run.
	 */
	private int pendingRequestCode = -1; // Permission request code in effect
	private int pendingRequestPosition = -1; // Track waiting for the operation
	/**
	 * Replaced in onStart by the value PodcastPreferences returns.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created on first use by showToast and then reused, so each message updates and reshows the
	 * same Toast.
	 */
	private Toast toast = null;
	// Color coding
	private int activeIconColor = 0xDFFFFFFF;
	private int inactiveIconColor = 0xDFFFFFFF;
	/**
	 * serviceBound is true only between onServiceConnected and disconnect or onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, so onStart does not bind a second time while a
	 * connection is still pending; onStop unbinds when either flag is set.
	 */
	private boolean bindRequested = false;
	// Context menu features allowed
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	/**
	 * When true the share item is forced into the toolbar with an icon; when false
	 * onCreateOptionsMenu removes it.
	 */
	private boolean showShareButton = true;
	/**
	 * State the blink runnable applies on its next tick.
	 */
	private boolean timeVisible = false;
	/**
	 * Created when the activity is constructed, so runnables posted to it run on the main thread;
	 * the metadata result paths use it to touch dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display, read in onCreate; -1 until then.
	 */
	private int displayRotation = -1; // Set in onCreate
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. Whichever of
	 * refreshList or onServiceConnected first sees both the playlist and the service consumes it
	 * and sets it back to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Receives the AudioService binding; on connect it reconciles the playlist with the service
	 * and runs any pending autoplay.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is expected to be a ServiceBinder; its serviceRef may yield null, and the
			// null checks below cover that case.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updatePlayerUi();
			// A service that is already paused on this playlist gets a blinking time display, as
			// AudioServiceReceiver gives it on a Paused broadcast.
			if (audioService != null
					&& isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}
			// Three cases: the service holds a matching non-empty list, which is adopted; it holds
			// no list or an empty one, which is replaced by ours; or it holds a different
			// non-empty list, and both are left alone.
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist != null && audioPlaylist.size() != 0) {
					// Use the service's copy of the same playlist
					if (playlist.matches(audioPlaylist)) {
						// Adopting the service's instance means later index and state changes made
						// by the service show up directly in this activity and in the adapter.
						playlist = audioPlaylist;
						audioService.errorCount = 0;
						audioService.setResumePending(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
				} else {
					// The service was empty, so it takes this activity's list with its error count
					// and resume flag reset.
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setResumePending(false);
				}
				if (autoPlayTrack >= 0) {
					// Ordered to play a track; take care of it here
					playTrack(autoPlayTrack);
					// Autoplay runs here when the playlist was ready before the service connected;
					// refreshList covers the reverse order.
					autoPlayTrack = -1; // Reset so it won't happen again
					autoPlayPending = false;
				} else if (autoPlayPending) {
					// Ordered to play a track but don't know the index; use 0
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// The mode icons are redrawn last, after the playlist may have been swapped for the
			// service's copy.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Receives the AudioCacheService binding and starts a cache sync as soon as it is available.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// All audio activities share audio_cache.dat: make it current, then fold this
			// activity's own cache file into it and remove that file.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteFile("Audio223154_cache.dat");
			// The sync needs the playlist too; if it has not arrived yet, startCacheSync does
			// nothing here and refreshList starts it later.
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The cache status is dropped once the connection is gone.
			cacheStatus = null;
		}
	};

	// Blink timer for the time_current view while paused
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick applies the stored state and then flips it, so the time alternates visible
			// and invisible: with timeVisible false the view is hidden and the next tick shows it.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE
						: View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	// Progress bar animation
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Polls the service position about once a second; it only reschedules itself while the
			// service is playing, so a pause or stop ends the loop until updatePlayerUi posts it
			// again.
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getCurrentPosition();
					// A position of -1 from the service means there is no position; the time then
					// reads 0:00.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						// Posted on the seek bar, so it runs on the main thread.
						seekBar.postDelayed(Audio223154.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for one item. Example: title "T", artist "A", no album, year "Y" gives
	 * "T (A, Y)"; a remote item then adds a space and its uri. With no title the uri alone is
	 * used, remote or not.
	 */
	private String buildTrackLabel(AudioItem audioItem) {
		String titleUrlAlbumYear = "";
		if (audioItem != null) {
			String trackTitle = audioItem.title;
			boolean hasTrackTitle = trackTitle != null
					&& trackTitle.length() > 0;
			if (hasTrackTitle) {
				// There is a title; add artist/album/year if any is available
				String trackArtist = audioItem.artist;
				String trackAlbum = audioItem.album;
				String trackYear = audioItem.year;
				boolean hasTrackArtist = trackArtist != null
						&& trackArtist.length() > 0;
				boolean hasTrackAlbum = trackAlbum != null
						&& trackAlbum.length() > 0;
				boolean hasTrackYear = trackYear != null
						&& trackYear.length() > 0;
				// Bracketed details are added only when at least one of artist, album or year is
				// non-empty, in that order, separated by ", ".
				if (hasTrackArtist || hasTrackAlbum || hasTrackYear) {
					trackTitle += " (";
					if (hasTrackArtist) {
						trackTitle += trackArtist;
						if (hasTrackAlbum) {
							trackTitle += ", " + trackAlbum;
						}
						if (hasTrackYear) {
							trackTitle += ", " + trackYear;
						}
					} else if (hasTrackAlbum) {
						trackTitle += trackAlbum;
						if (hasTrackYear) {
							trackTitle += ", " + trackYear;
						}
					} else if (hasTrackYear) {
						trackTitle += trackYear;
					}
					trackTitle += ")";
				}
				if (audioItem.isRemote()) {
					// Current item is a stream, add a separator if necessary
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += audioItem.uri;
				}
				titleUrlAlbumYear = trackTitle;
			} else {
				// There is no title; use URL for label if it exists
				String trackUrl = audioItem.uri;
				if (trackUrl != null && trackUrl.length() > 0) {
					titleUrlAlbumYear = audioItem.uri;
				}
			}
		}
		// An empty label yields an empty string rather than a wrapped one, so callers can fall
		// back to the app name.
		return titleUrlAlbumYear.length() > 0 ? getString(R.string.listening_to, titleUrlAlbumYear) : "";
	}

	/**
	 * If storage permission is missing, starts the permission request;
	 * otherwise runs the requested ringtone operation.
	 */
	private void runWithStoragePermission(int requestCode, int position) {
		// Stored first so the rationale dialog and onRequestPermissionsResult can recover which
		// track and which ringtone type were asked for.
		pendingRequestCode = requestCode;
		pendingRequestPosition = position;
		// Only WRITE_EXTERNAL_STORAGE is checked here; write-settings access has already been
		// checked or requested by the caller.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system asks for a rationale, the request is deferred to the dialog's OK
			// button, which reads the stored code rather than the parameter.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain first, then request the permission
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener requestListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio223154.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingRequestPosition = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestPosition = -1;
					}
				};
				// Returns at once; the permission prompt, if any, is answered in
				// onRequestPermissionsResult.
				showConfirmDialog(message, requestListener, cancelListener);
				return;
			}
			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			return;
		}
		// Permission is already held, so the operation runs straight away; a code outside the
		// three types does nothing.
		switch (requestCode) {
		case REQUEST_TYPE_RINGTONE:
			setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
			break;

		case REQUEST_TYPE_NOTIFICATION:
			setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case REQUEST_TYPE_ALARM:
			setAsRingtone(position, RingtoneManager.TYPE_ALARM);
			break;

		default:
			break;
		}
		// Cleared after a direct run so a later settings or permission result does not repeat it.
		pendingRequestCode = -1;
		pendingRequestPosition = -1;
	}

	/**
	 * Load playlist JSON using the playlist manager.
	 *
	 * @param maxAge
	 *            Maximum age of the saved list.
	 */
	private void loadPlaylist(long maxAge) {
		// Starts the playlist manager's LOAD action for this activity's JSON file; the outcome
		// comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent playlistManagerIntent = new Intent(
				"com.ZenbeRel.QiroaahMummarLengkap.Audio223154.PlaylistManager.action.LOAD",
				null, this, Audio223154_PlaylistManager.class);
		playlistManagerIntent.putExtra(
				"com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME",
				"Audio223154_playlist.json");
		playlistManagerIntent.putExtra(
				"com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(playlistManagerIntent);
	}

	/**
	 * Fills the track info fields for a stream. trackInfo is compared with TrackInfo2.empty() by
	 * reference, so only a real result adds the stream's song title and listener block.
	 */
	private void setStreamTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
		String shoutcast;
		if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
			// Show stream title and listener statistics
			String eol = System.getProperty("line.separator");
			// Example: item title "Radio" and song title "Song" give "Radio", a blank line, then
			// "Song"; an empty song title leaves just "Radio".
			trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + eol + eol
					+ trackInfo.getSongTitle() : item.title;
			// Five lines joined by the platform line separator: online or offline status, current
			// and unique listeners, peak listeners, maximum listeners, and bitrate.
			shoutcast = getString(trackInfo.streamStatus != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)
					+ eol
					+ getString(R.string.metadata_current_listeners,
							trackInfo.currentListeners,
							trackInfo.uniqueListeners)
					+ eol
					+ getString(R.string.metadata_peak_listeners,
							trackInfo.peakListeners)
					+ eol
					+ getString(R.string.metadata_max_listeners,
							trackInfo.maxListeners)
					+ eol
					+ getString(R.string.metadata_bitrate,
							trackInfo.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Stream info has no artist, album or year, so those fields are cleared and their rows
		// hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called with a metadata result, possibly off the main thread; the dialog work is posted to
	 * the handler so it runs on the UI thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		// Clearing the task and item first turns the progress dialog's cancel listener into a
		// no-op for a finished load.
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public final void run() {
					// The progress dialog is removed, not dismissed, so the next load builds it
					// afresh; the scroll offset restarts at 0 for the new info.
					removeDialog(DIALOG_LOAD_TRACK_INFO_ID);
					setStreamTrackInfo(item, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_ID);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Colors the shuffle button by mode: SEQUENTIAL gets the inactive color, SHUFFLE the active
	 * one, and any other value falls back to the inactive look.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int color;
			switch (mode) {
			case SEQUENTIAL:
				imageButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				color = inactiveIconColor;
				break;
			case SHUFFLE:
				color = activeIconColor;
				break;
			default:
				imageButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(inactiveIconColor,
						PorterDuff.Mode.SRC_IN);
				return;
			}
			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Saves the shuffle mode and applies it to this activity's playlist and
	 * the music service's playlist.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// This activity's list is reshuffled when shuffle is switched on.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		} else {
			audioPlaylist = null;
		}
		// The service's list is reshuffled only when its tracks differ from ours; when they are
		// the same, for example the same object adopted at connect time, the shuffle above already
		// covers it.
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !audioPlaylist.sameTracks(playlist) : true)) {
				audioPlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Saved by enum name; loadShuffleMode reads it back with valueOf.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Picks the repeat drawable and color by mode: OFF is inactive, ONE_TRACK shows the repeat-one
	 * drawable, ALL_TRACKS shows the plain repeat drawable in the active color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;
			switch (mode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				color = inactiveIconColor;
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				color = activeIconColor;
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.getAttributeColor(this,
						R.attr.colorPrimary));
				color = activeIconColor;
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveIconColor,
						PorterDuff.Mode.SRC_IN);
				return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Set the repeat mode for this activity and the music service.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The service takes the mode through its setter and this activity's playlist through its
		// field; either may be missing.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; a back press or
	 * outside touch reaches the cancel listener instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button shows only while playing and the service's playlist matches this one;
	 * otherwise the play button shows. Both views are looked up once and kept.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		boolean playing = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Key is a cache file name resolved through the cache service; the result is false with no
	 * cache service or an empty key, and true only when that file exists.
	 */
	private boolean canAccessFileOf(String key) {
		return audioCacheService != null && key != null && key.length() > 0
				&& new File(audioCacheService.getItemPath(key)).exists();
	}

	/**
	 * Runs a cache sync once both the cache service and the playlist are there, unless one is
	 * still running.
	 */
	private void startCacheSync() {
		// A fresh task is created for each run, since an AsyncTask can execute only once; the task
		// gets a reference to this activity before it starts.
		if (audioCacheService != null && playlist != null && (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED)) {
			cacheTask = new PlaylistCacheTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}
	}

	/**
	 * True for any non-null path that differs from lastHtml; with lastHtml null, every non-null
	 * path counts as new.
	 */
	private boolean hasNewHtml(String path) {
		return path != null && !path.equals(lastHtml);
	}

	/**
	 * Asks the user before opening the system screen that grants this package write-settings
	 * access; onActivityResult resumes the stored request after that screen returns.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingRequestPosition = position;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener requestListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Ask for permission to change the system settings; the
					// result arrives in onActivityResult
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package uri points the settings screen at this app's own entry.
					intent.setData(Uri
							.parse("package:com.ZenbeRel.QiroaahMummarLengkap"));
					startActivityForResult(intent,
							REQUEST_CHANGE_SETTINGS_ID);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingRequestPosition = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestPosition = -1;
			}
		};
		showConfirmDialog(message, requestListener, cancelListener);
	}

	/**
	 * Hands the given playlist to the music service, keeping the service's
	 * current track selected in it.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a service or a new list. If the service has no list, the new one is
		// handed over as is.
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				// Comparison set-up that runs before isSame is checked.
				Playlist.prepareComparison();
				// When the service already holds the same playlist, the index and selection are
				// left as they are and only the player state is copied.
				if (!audioPlaylist.isSame(playlist)) {
					// The service is playing some other playlist: return without touching it.
					if (!audioPlaylist.matches(newPlaylist)) {
						return;
					}
					// Keeps the service's index when it still points at the item the service is
					// playing; otherwise the playing item is looked up in the new list, first as
					// an item, then by uri. Example: the service plays item X, its index is -1,
					// and X's uri is at 5 in the new list, so 5 is selected.
					int index = audioPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index not found, or out of range for the new list, leaves the new list's
					// own selection unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copying the state lets the new list reflect whether the service is playing,
				// paused or stopped.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Sets player controls to a color that is visible on the player
	 * background.
	 */
	private void applyThemeColors(int swatchColor) {
		// -1 means no swatch: the active color becomes the primary text color of the toolbar
		// theme, and stays as it was if there is no such theme.
		if (swatchColor == -1) {
			int themeId = ThemeUtils.getAttributeResourceId(this,
					R.attr.toolbar_theme);
			if (themeId != 0) {
				swatchColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId));
				activeIconColor = swatchColor;
			}
		} else {
			activeIconColor = swatchColor;
		}
		// Inactive starts equal to active and, when a toolbar theme exists, becomes that theme's
		// secondary text color derived with the active color.
		inactiveIconColor = activeIconColor;
		int themeId = ThemeUtils.getAttributeResourceId(this,
				R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId),
					activeIconColor);
		}
		// Play, pause, previous, next, title and both times use the active color.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView colorView = (TextView) findViewById(R.id.track_title);
		if (colorView != null) {
			colorView.setTextColor(activeIconColor);
		}
		colorView = (TextView) findViewById(R.id.time_current);
		if (colorView != null) {
			colorView.setTextColor(activeIconColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start in the inactive color here; updateShuffleIcon and
		// updateRepeatIcon recolor them by mode.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		colorView = (TextView) findViewById(R.id.time_total);
		if (colorView != null) {
			colorView.setTextColor(activeIconColor);
		}
	}

	/**
	 * Sets the given track in the current playlist as a ringtone, notification
	 * sound, or alarm sound.
	 *
	 * @param position
	 *            Index of track in the current playlist.
	 * @param ringtoneType
	 *            One of the RingtoneManager types.
	 */
	private void setAsRingtone(int position, int ringtoneType) {
		// Checks in order: storage mounted, playlist present, valid position, not a live stream,
		// and a phone radio for the ringtone type. Each failure shows a long toast and stops.
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem track;
				if (playlist.isValidIndex(position)) {
					track = playlist.getItem(position);
				} else {
					track = null;
				}
				if (track != null) {
					// getTypeLabel is called only with one of the three RingtoneManager types that
					// the callers pass, so its exception branch is not reached from here.
					if (track.type.isLiveStream()) {
						// Do not allow setting a live stream item
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					// The work itself is done by SetRingtoneService, which gets the item, the
					// playlist folder and the ringtone type.
					Intent setRingtoneIntent = new Intent(this,
							SetRingtoneService.class);
					setRingtoneIntent.putExtra(
							"com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_ITEM",
							track);
					setRingtoneIntent.putExtra(
							"com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					setRingtoneIntent.putExtra(
							"com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
					startService(setRingtoneIntent);
					return;
				}
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}
		// Do not allow setting ringtone if there is no storage
		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
						getTypeLabel(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Plays the track at position within the current playlist.
	 */
	private void playTrack(int position) {
		// The index is set even when the service is absent, so the selection moves in the list
		// either way.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// Relies on recyclerView set in onCreate. Nothing is sent when the adapter has no item at
		// that position or the service is not connected.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null
				&& audioService != null) {
			// The service is handed this playlist and clean error and resume state before the play
			// intent with the track index goes out.
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setResumePending(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", position);
			startService(intent);
			// Forces setTrackTitle to look the title view up again.
			titleView = null;
			// Binding with the same intent makes onServiceConnected refresh the UI later; when
			// already bound the UI is refreshed now.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlayerUi();
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Returns "audio_event", the lower-cased prefix plus the suffix.
	 */
	private static String getEventKey() {
		return CHANNEL_PREFIX.toLowerCase() + EVENT_SUFFIX;
	}

	/**
	 * @return The label that matches the ringtone type requested.
	 */
	private String getTypeLabel(int ringtoneType) {
		// Maps a RingtoneManager type to its string; any other value throws
		// IllegalArgumentException.
		int label;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			label = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			label = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			label = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: "
					+ ringtoneType);
		}
		return getString(label);
	}

	private void setTrackTitle(String trackTitle) {
		// Stored even when the view is missing, so the saved state and later comparisons see the
		// latest title.
		statusText = trackTitle;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(trackTitle);
		}
	}

	/**
	 * Starts a fresh expansion: an empty playlist named like the one built in onCreate, carrying
	 * the current modes and this class name, is handed to the manager statically, and the intent
	 * carries the resource array ids and the file to save to afterward.
	 */
	private void expandPlaylist() {
		// Kick off expansion of the playlist
		Intent expandPlaylistIntent = new Intent(
				"com.ZenbeRel.QiroaahMummarLengkap.Audio223154.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio223154_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio223154/playlist_29";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		// The manager reads this list through a static slot, so it must be set before the service
		// is started.
		Audio223154_PlaylistManager.setCurrentPlaylist(builder.build());
		expandPlaylistIntent.putExtra(
				"com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio223154_track_files);
		expandPlaylistIntent.putExtra(
				"com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio223154_track_titles);
		expandPlaylistIntent.putExtra(
				"com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio223154_track_descriptions);
		expandPlaylistIntent.putExtra(
				"com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio223154_track_types);
		expandPlaylistIntent.putExtra(
				"com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME",
				"Audio223154_playlist.json");
		// Asks the manager to save the expanded list to this activity's JSON file once done.
		expandPlaylistIntent.putExtra(
				"com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(expandPlaylistIntent);
		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		startRefreshAnimation();
	}

	/**
	 * Shows the current playlist in the list and handles a pending autoplay
	 * request.
	 */
	private void refreshList() {
		// Does nothing before onCreate has found the RecyclerView.
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once; later calls swap its playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist,
					R.layout.audio_list_row_audio223154));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// The saved scroll position and a cache sync follow each refresh, since the rows may have
		// changed.
		restoreListPosition();
		startCacheSync();
		// Autoplay waits until the service exists; without it both flags stay set for
		// onServiceConnected.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist
						.matches(audioService.getPlaylist());
				// Plays only if the service is stopped, or paused on a different playlist.
				// Example: autoPlayTrack 2 with the service paused on this same playlist plays
				// nothing, yet the request is still cleared.
				if (audioService.isStopped()
						|| audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With no request of either kind there is nothing to clear.
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist
						.matches(audioService.getPlaylist());
				if (audioService.isStopped()
						|| audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Shuffle and repeat modes live in this fixed named file, while the list position uses
	 * getPreferences, which is tied to this activity class.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.ZenbeRel.QiroaahMummarLengkap.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Gets the current repeat mode: the saved one, else the playlist's, else
	 * the audio service's.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// loadRepeatMode returns null only when there are no preferences; otherwise it yields OFF
		// or the saved name, so the fallbacks below apply only in that case.
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Gets the current shuffle mode: the saved one, else the playlist's, else
	 * the audio service's.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		// valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name())) : null;
	}

	/**
	 * Same as loadRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Restore the saved position of the list.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Defaults to the first row when nothing was saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// -1 comes back when no row is fully visible, for example with an empty list, and is
			// stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						// Stores the playlist's player state by name and its current index next to
						// the list position.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Looks up the seek bar if onStop dropped it, then resets progress and time.
	 */
	private void resetPlaybackDisplay() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Uses matches, not identity, so an equivalent list held by the service counts as this
	 * playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// On API 23 and above write-settings access is a runtime grant checked here; below it the
		// method reports true.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * @return True if the device has a phone radio, or if the phone type
	 *         cannot be determined.
	 */
	private boolean hasPhoneRadio() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Starts blinking the current time while the player is paused.
	 */
	private void startTimeBlink() {
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}

	/**
	 * Only fully mounted external storage counts; any other state, read-only included, returns
	 * false.
	 */
	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Start refresh spin icon in action bar
	 */
	private void startRefreshAnimation() {
		// Expanding the refresh item's action view shows the spinner; before the menu exists the
		// request is recorded and onCreateOptionsMenu replays it.
		boolean startLater;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startLater = false;
		} else {
			startLater = true;
		}
		progressWhenReady = startLater;
	}

	/**
	 * Also drops any deferred request, so a later menu creation does not start a spinner.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	private void updatePlayerUi() {
		// Looked up on each call; nothing is updated when the layout has no seek bar.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The controls are live only when the service is playing this playlist; otherwise the
			// reset branch below runs.
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				// Until the service is prepared there is no duration, so progress just sits at 0.
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// Set the player title to the track title
					if (titleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						// The service's text replaces the title only when none is shown or it
						// still reads no_track, so an error message set by the receiver stays.
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getCurrentPosition();
					String currentTime;
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						currentTime = TimeFormatter.format(seekPosition);
					} else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTime(currentTime);
					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					// Restarts the once-a-second progress loop.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is set on each call; only moves made by the user seek, and the
				// seek is sent only while this playlist is the one playing.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar,
							int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayButtons(audioService.isPlaying());
				return;
			}
			// No current service or a playlist that is not compatible
			seekBar.setEnabled(false);
			// Resets the whole player display and redraws every row so no track stays marked as
			// playing.
			seekBar.setProgress(0);
			updatePlayButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTimeBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223154.PlaylistManager.action.SAVE",
				null, this, Audio223154_PlaylistManager.class);
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME",
				"Audio223154_playlist.json");
		// The manager reads the list from its static slot, so it must be set before the SAVE
		// service start.
		Audio223154_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Redraws both mode icons from getShuffleMode and getRepeatMode.
	 */
	private void updateModeIndicators() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Stops the time blinker and leaves the current time visible.
	 */
	private void stopTimeBlink() {
		// The blinker is stopped only when the time view has been looked up; the view is then left
		// visible whatever the last tick did.
		if (timeBlinker != null && currentTimeView != null) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A tap on a row plays that row's track.
	 */
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventKey();
		getActivityTitleForAnalytics();
	}

	/**
	 * Every entry carries the row position as its item id and its action as its group id; nothing
	 * is added for an invalid position.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			// Track info is offered only for a real item; otherwise a generic header is used.
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone radio, the same check setAsRingtone makes.
			if (ringtoneAllowed && hasPhoneRadio()) {
				menu.add(MENU_GROUP_RINGTONE, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(MENU_GROUP_NOTIFICATION, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(MENU_GROUP_ALARM, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(MENU_GROUP_SHARE, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio223154_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Retry the pending request once the settings permission is granted
		if (requestCode == REQUEST_CHANGE_SETTINGS_ID) {
			if (canWriteSettings()) {
				// Both pending values are needed; runWithStoragePermission may then ask for
				// storage permission as a second step.
				if (pendingRequestCode != -1 && pendingRequestPosition != -1) {
					runWithStoragePermission(pendingRequestCode, pendingRequestPosition);
				}
			} else {
				// Settings access was not granted, so the pending request is dropped.
				pendingRequestCode = -1;
				pendingRequestPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands the service this playlist and starts at its current index, or at 0 with
			// no playlist; nothing happens until the service is connected.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE",
							PLAYER_TYPE_AUDIO_URI);
					startService(intent);
					getEventKey();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				// Pause and stop are forwarded only when a service is connected.
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// With this playlist playing, previous and next go to the service; otherwise only
				// the selection in this activity's list moves and the rows are redrawn.
				if (isPlayingThisPlaylist()) {
					// Pass previous request to the music service
					startService(new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					// Pass next request to the music service
					startService(new Intent(audioService.getNextAction(), null,
							this, audioService.getClass()));
				} else if (playlist != null) {
					// Counts as a manual advance in the playlist's own rules.
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Entries from onCreateContextMenu always carry a position of 0 or more, so -1 goes to the
		// superclass.
		if (id == -1) {
			return super.onContextItemSelected(item);
		}
		// The group id selects the action and the item id is the playlist position.
		int category = item.getGroupId();
		if (category == MENU_GROUP_TRACK_INFO) {
			// Show track info
			if (playlist != null) {
				// The item is stored for onPrepareDialog, which starts the metadata load when the
				// progress dialog shows.
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null) {
					pendingItem = audioItem;
					showDialog(DIALOG_LOAD_TRACK_INFO_ID);
				}
			}
			return true;
		}
		switch (category) {
		case MENU_GROUP_RINGTONE:
			if (ringtoneAllowed) {
				// Write-settings access comes first; storage permission and the ringtone change
				// follow in runWithStoragePermission.
				if (canWriteSettings()) {
					runWithStoragePermission(REQUEST_TYPE_RINGTONE, id);
				} else {
					requestWriteSettingsPermission(REQUEST_TYPE_RINGTONE, id);
				}
			}
			break;
		case MENU_GROUP_NOTIFICATION:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					runWithStoragePermission(REQUEST_TYPE_NOTIFICATION, id);
				} else {
					requestWriteSettingsPermission(REQUEST_TYPE_NOTIFICATION, id);
				}
			}
			break;
		case MENU_GROUP_ALARM:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					runWithStoragePermission(REQUEST_TYPE_ALARM, id);
				} else {
					requestWriteSettingsPermission(REQUEST_TYPE_ALARM, id);
				}
			}
			break;
		case MENU_GROUP_SHARE:
			if (shareAllowed) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						// Shares the item's label, or "listening to" with the app name when the
						// label is empty.
						String label = buildTrackLabel(audioItem);
						String text = label.length() == 0
								? getString(R.string.listening_to,
										AppNames.getAppName(this, accentColor))
								: label;
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		// Downloads the track and plays it afterward. Only cacheable, non-live items qualify. The
		// play request is wrapped in a PendingIntent for the cache service to fire once the
		// download is done.
		case 11:
			// Download the track, then play it
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
					// Each PendingIntent gets a fresh request code from RequestCodes.next(), so an
					// earlier pending request for another track is not reused in place of this
					// one.
					int intentRequest = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String trackTitle = audioItem.title;
					Intent newIntent = new Intent(
							"com.ZenbeRel.QiroaahMummarLengkap.audio.action.PLAY",
							null, this, AudioService.class);
					newIntent.putExtra(
							"com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", id);
					newIntent.putExtra(
							"com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE",
							PLAYER_TYPE_AUDIO_URI);
					if (currentPlaylist != null) {
						newIntent.putExtra(
								"com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_ID",
								currentPlaylist.id);
					}
					// Along with the track and playlist, the play intent carries the manager's
					// action prefix and a PendingIntent that reloads this activity's playlist
					// file.
					newIntent.putExtra(
							"com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_MANAGER_PREFIX",
							Audio223154_PlaylistManager.getActionPrefix());
					if (trackTitle != null && !trackTitle.isEmpty()) {
						newIntent.putExtra(
								"com.ZenbeRel.QiroaahMummarLengkap.extra.TITLE",
								trackTitle);
					}
					Intent reloadIntent = Audio223154_PlaylistManager.newLoadIntent(this,
							"Audio223154_playlist.json");
					newIntent.putExtra(
							"com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), reloadIntent, 0));
					PendingIntent autoPlayIntent = PendingIntent.getService(this, intentRequest,
							newIntent, 0);
					// Without a PendingIntent the service cannot be started later, so the user
					// sees an error instead.
					if (autoPlayIntent != null) {
						// A bound cache service is called directly; otherwise the same request
						// goes as a DOWNLOAD intent with the uri and autoplay extras.
						if (audioCacheService != null) {
							audioCacheService.downloadItem(audioItem.uri, false, true,
									autoPlayIntent);
						} else {
							Intent downloadIntent = new Intent(
									"com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra(
									"com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI",
									audioItem.uri);
							downloadIntent.putExtra(
									"com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY",
									true);
							downloadIntent.putExtra(
									"com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY_INTENT",
									autoPlayIntent);
							startService(downloadIntent);
						}
						getEventKey();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		// Download only: same item checks as above, with the autoplay extra false when sent as an
		// intent.
		case 12:
			// Download the track
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
					if (audioCacheService == null) {
						Intent intent = new Intent(
								"com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra(
								"com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI",
								audioItem.uri);
						intent.putExtra(
								"com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY",
								false);
						startService(intent);
					} else {
						audioCacheService.download(audioItem.uri);
					}
				}
			}
			break;
		// Cancelling needs a bound cache service; without one nothing happens.
		case 13:
			// Cancel the download
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		// Both groups simply play the track at that position.
		case 14:
		case 15:
			// Play the track
			playTrack(id);
			getEventKey();
			getActivityTitleForAnalytics();
			break;
		// Pause and stop act only when the chosen row is the current track of the playlist the
		// service is playing.
		case 16:
			// Pause the current track
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist())
					&& playlist.isCurrentIndex(id)) {
				audioService.errorCount = 0;
				audioService.setResumePending(false);
				startService(new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass()));
			}
			break;
		case 17:
			// Stop the current track
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist())
					&& playlist.isCurrentIndex(id)) {
				audioService.errorCount = 0;
				audioService.setResumePending(false);
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
			break;
		// For the current track of the playing list, the service seeks to 0 and the stored
		// progress is reset; for any other track only the stored progress is reset, and only with
		// a bound cache service.
		case 18:
			// Rewind the track to its beginning
			if (audioService != null && playlist != null) {
				boolean rewound = false;
				if (playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(id)) {
					audioService.errorCount = 0;
					audioService.setResumePending(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getItemUri(id), 0);
					}
					rewound = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemProgress(playlist.getItemUri(id), 0);
					rewound = true;
				}
				// Rows are redrawn only when something was rewound.
				if (rewound) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19:
			// Delete the downloaded file
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null) {
					// Deletes the cached file, directly or through a DELETE intent when the cache
					// service is not bound.
					if (audioCacheService == null) {
						Intent intent = new Intent(
								"com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra(
								"com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI",
								audioItem.uri);
						startService(intent);
					} else {
						audioCacheService.deleteItem(audioItem.uri);
					}
				}
			}
			break;
		// Unknown groups go to the superclass; every handled group returns true below.
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The superclass runs first and sets the content view, so the findViewById calls below see
		// the layout.
		super.onCreate(savedInstanceState);
		// Used for all broadcasts received by the activity
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// broadcastManager, set just above, must exist before onStart registers the receivers.
		setToolbarTitle(R.string.Audio223154_activity_title);
		// Inflate the music controls include
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated controls keep the id from their own layout.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		// Set up shuffle button
		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		// Set up repeat button
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		// The layout must contain the RecyclerView; later code calls recyclerView without a null
		// check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = AppNames.getAppNameResId(this);
		}
		boolean trackInfoPending;
		// Restores track info, title and menu flags; a pending metadata load also counts as track
		// info to show.
		if (savedInstanceState != null) {
			// Restore fields from saved instance state
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",
					0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		// The autoplay extra is read only on a fresh start, so recreation does not play the track
		// again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the playlist manager is idle the playlist is loaded now; when it is busy, its
		// broadcast will deliver the list.
		if (!Audio223154_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio223154_track_types,
					R.array.Audio223154_track_files);
			// An expandable list enables the refresh item and loads the saved JSON through the
			// manager.
			if (playlistExpandable) {
				refreshNeeded = true;
				// Accept any saved playlist while track info is shown,
				// otherwise only one up to a day old
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? MILLISECS_PER_DAY : 0L);
			} else {
				// Load the playlist from resources; it cannot expand
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// A list that cannot expand is built straight from the four resource arrays, gets
				// the saved modes, and is shown at once.
				builder.name = "Audio223154/playlist_29";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
						R.array.Audio223154_track_files,
						R.array.Audio223154_track_titles,
						R.array.Audio223154_track_descriptions,
						R.array.Audio223154_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.activityClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			// The playlist manager is working on the playlist; wait for its
			// broadcast
			if (savedInstanceState == null) {
				// On a fresh start the flags are worked out here; after recreation they come from
				// the saved state.
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio223154_track_types,
						R.array.Audio223154_track_files);
			}
			// The spinner shows while an expansion started earlier is still running.
			if (Audio223154_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// The volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		// -1 applies colors from the toolbar theme until a swatch arrives in onToolbarSwatchReady.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Managed dialogs are built once per id and reused until removeDialog; their content is
		// filled each time in onPrepareDialog.
		switch (id) {
		case DIALOG_TRACK_INFO_ID:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
					null);
			// Both OK and cancel clear showingTrackInfo so it is not restored after recreation.
			dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface thisDialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface thisDialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case DIALOG_LOAD_TRACK_INFO_ID:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling stops the load and removes the dialog so the next request builds a fresh
			// one; once the task is gone, cancel does nothing.
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface thisDialog) {
							if (infoTask != null) {
								infoTask.cancel(true);
								infoTask = null;
								pendingItem = null;
								removeDialog(DIALOG_LOAD_TRACK_INFO_ID);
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inf = getMenuInflater();
		inf.inflate(R.menu.audio_list_options_menu, menu);
		// Pins the share item to the toolbar with its icon.
		if (showShareButton) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable lists; a spinner asked for earlier starts
		// now that the item exists.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inf, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// The metadata task is cancelled, the blinker stopped and the service reference dropped;
		// unbinding is done in onStop.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		if (timeBlinker != null) {
			timeBlinker.stop();
		}
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {

		// Shows the no-current-track toast whatever the state.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;

		// Refresh the playlist
		case R.id.refresh:
			// The list position is saved before the expansion replaces the list, so refreshList
			// can restore it.
			saveListPosition();
			expandPlaylist();
			getEventKey();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.repeat_mode_all:
			// Each repeat option is handled only with a playlist present; without one it goes to
			// the superclass.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;

		// Share track title and URL
		case R.id.share:
			String titleAndUrl = "";
			// A prepared service supplies its now-playing text, plus the uri for a remote item;
			// otherwise the playlist's current item is used through buildTrackLabel.
			if (audioService != null && audioService.isPrepared()) {
				String currentTitle = audioService.getNowPlayingText();
				if (currentTitle != null && currentTitle.length() > 0
						&& !currentTitle.equals(getString(R.string.no_track))) {
					titleAndUrl = getString(R.string.listening_to, currentTitle);
				}
				// If current item is a stream, add URL as well
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (titleAndUrl.length() > 0) {
						titleAndUrl += " ";
					}
					titleAndUrl += currentItem.uri;
				}
			} else if (playlist != null
					&& playlist.getCurrentIndex() != -1) {
				titleAndUrl = buildTrackLabel(playlist.getCurrentItem());
			}
			// Falls back to "listening to" with the app name when nothing else is known.
			String shareText = titleAndUrl.length() == 0
					? getString(R.string.listening_to, AppNames.getAppName(this, accentColor))
					: titleAndUrl;
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			handled = true;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			// The shuffle options apply the mode without a toast, then report the item unhandled,
			// so the superclass also receives it.
			handled = false;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		// Stop playback
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
			handled = true;
			break;

		default:
			handled = false;
			break;
		}
		// Unhandled items go on to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Save list position and other information
		saveListPosition();
		// The list position is saved on each pause, since the activity may be stopped or destroyed
		// next.
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Two ids are prepared: the info dialog gets its text, and the progress dialog starts the
		// metadata load.
		if (id == DIALOG_TRACK_INFO_ID) {
			// Fills the info dialog only while it is meant to be shown and its view exists.
			if (showingTrackInfo && trackInfoView != null) {
				// A missing title falls back to the no-title string.
				TextView titleTextView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleTextView != null) {
					titleTextView
							.setText(trackInfoTitle != null
									&& trackInfoTitle.length() > 0 ? trackInfoTitle
									: getString(R.string.track_has_no_title));
				}
				// Show artist line if it is available
				View headingView = trackInfoView
						.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				// Artist, album, year, stream status and description rows each pair a heading, a
				// divider line and a text view; a row is shown only when its text is non-empty.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				// Show album line if it is available
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				// Show year line if it is available
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				// Show Shoutcast line if it is available
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				// Show description line if it is available
				headingView = trackInfoView
						.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// Restore the saved scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						// The scroll is posted so it runs after layout, once the description text
						// has a height.
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0,
											trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_LOAD_TRACK_INFO_ID) {
			// Load track information for the pending item
			final AudioItem item = pendingItem;
			// Live streams use MetadataTask2, assets use AssetInfoTask, and other items use
			// FileMetadataTask, each reporting through a callback object.
			if (item != null) {
				if (item.type.isLiveStream()) {
					// Stream metadata
					if (hasNewHtml(item.uri)) {
						// A stream whose uri was already fetched skips the network and shows empty
						// info at once.
						pendingItem = item;
						MetadataTask.OnTrackInfoListener callback = new Audio223154MetadataListener(this, item);
						MetadataTask2 task = new MetadataTask2(callback);
						infoTask = task;
						task.execute(new String[] { item.uri });
						return;
					}
					showTrackInfo(item, TrackInfo2.empty());
					return;
				}
				pendingItem = item;
				TrackInfoCallback callback = new Audio223154TrackInfoCallback(this, item);
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(callback);
					infoTask = task;
					try {
						// Asset paths are relative to the playlist folder
						String path = item.uri;
						// Asset paths are joined to the playlist folder when it is non-empty.
						// Example: folder "f" and uri "a.mp3" open "f/a.mp3"; an empty or missing
						// folder opens "a.mp3".
						String folder = playlist != null ? playlist.folder : null;
						String fullPath = folder != null && !"".equals(folder)
								? folder + "/" + path : path;
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(fullPath) });
						return;
					} catch (IOException e) {
						// If the asset cannot be opened, the load is dropped and the item's info
						// is shown through a posted task.
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Audio223154ShowTrackInfoTask(this, item));
						}
						return;
					}
				}
				FileMetadataTask task = new FileMetadataTask(callback);
				infoTask = task;
				task.execute(new String[] { item.uri });
				return;
			}
			// With no pending item, a task that reports the info as unavailable is posted.
			if (handler != null) {
				handler.post(new Audio223154UnableTrackInfoTask(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the item matching the shuffle mode
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		// Ticks the submenu entry that matches the current shuffle mode and then the repeat mode;
		// any repeat mode other than ONE_TRACK or ALL_TRACKS ticks the off entry.
		if (shuffleItem != null) {
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				MenuItem currentItem = shuffleSubMenu.findItem(
						getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (currentItem != null) {
					currentItem.setChecked(true);
				}
			}
		}

		// Check the item matching the repeat mode
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem currentItem = repeatSubMenu.findItem(id);
				if (currentItem != null) {
					currentItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// The request code gives only the ringtone type; the track comes from the pending
		// position. An empty result array, as when the prompt is interrupted, counts as a denial.
		switch (requestCode) {
		case REQUEST_TYPE_RINGTONE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingRequestPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case REQUEST_TYPE_NOTIFICATION:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case REQUEST_TYPE_ALARM:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingRequestPosition, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		// Cleared after any result, granted or not.
		pendingRequestCode = -1;
		pendingRequestPosition = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists check the manager's saved status: EXPANDED starts a new expansion
		// and SAVED reloads a list up to a day old.
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Audio223154_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// List may have been expanded while the activity was stopped
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(MILLISECS_PER_DAY);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is keeping this instance; onPause clears the mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The keys match the ones onCreate reads back.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is up; otherwise the
		// stored value is saved as is.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Set player type to last used (or default if none)
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds with the START action unless a connection already exists or is pending.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", PLAYER_TYPE_AUDIO_URI);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// Records whether binding worked, so a failed bind is tried again on the next start.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Connect receivers to watch for status updates
		if (audioReceiver == null) {
			// Receivers go through LocalBroadcastManager, so only broadcasts sent within this
			// process arrive. Each is registered once per start.
			IntentFilter filter = new IntentFilter(
					"com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.ZenbeRel.QiroaahMummarLengkap.Audio223154.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223154.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223154.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223154.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223154.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		// Brings the controls up to date with what the service may have done while stopped.
		updatePlayerUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable list is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio223154_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinds when connected or while a bind is pending, then clears both flags so onStart
		// binds again.
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		// Disconnect the receivers
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped so they are looked up again after restart.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int activityColor, int swatchColor) {
		// -1 keeps the current background; the swatch color always goes to applyThemeColors, where
		// -1 means use the theme.
		if (activityColor != -1) {
			toolbarColor = activityColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(swatchColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the set-ringtone service's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the playlist manager's results: loaded, not loaded, expanded, and error statuses.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223154.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Only hand the playlist to the service if it has none or the same one
				boolean updateService = true;
				// Decided before the list is replaced: the service takes the new list only when it
				// is connected and either has no list or one matching the current playlist.
				if (audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().matches(playlist)) {
					updateService = false;
				}
				// The saved modes override whatever the loaded list carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist list = Audio223154_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Order matters: the service is synced and the rows rebuilt before the list is
					// saved again and the player UI refreshed.
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					updatePlayerUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
				}
				return;
			}
			// No saved list could be used, so the list is expanded from resources.
			if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223154.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No saved playlist; build it from resources
				expandPlaylist();
				return;
			}
			// Same handling as a loaded list, without the save (the expansion already saved it),
			// and the spinner is stopped.
			if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223154.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean updateService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().matches(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist list = Audio223154_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				stopRefreshAnimation();
				return;
			}
			// Of the error statuses, only ERROR_EXPANDING is acted on, by stopping the spinner;
			// valueOf throws for a status name it does not know.
			if (!"com.ZenbeRel.QiroaahMummarLengkap.Audio223154.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.ZenbeRel.QiroaahMummarLengkap.Audio223154.PlaylistManager.broadcast.ERROR"
							.equals(action)) {
				String statusValue = intent
						.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.STATUS");
				if (statusValue != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
					switch (status) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Turns AudioService broadcasts into UI updates for the player controls and rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Ignore updates for other playlists
			if (!isPlayingThisPlaylist()) {
				// Broadcasts are ignored unless the service is playing this playlist.
				return;
			}
			if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED"
					.equals(action)) {
				String state = intent
						.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.STATE");
				intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE",
						PLAYER_TYPE_AUDIO_URI);
				switch (AudioService.PlaybackState.valueOf(state)) {
				// While preparing, the pause button shows already and the position reads 0:00.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayButtons(true);
					stopTimeBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				// Stopped resets the display and blanks the title, unless it already reads
				// no_track.
				case Stopped:
					resetPlaybackDisplay();
					updatePlayButtons(false);
					stopTimeBlink();
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				// Playing runs a full UI refresh, which also restarts the progress loop.
				case Playing:
					updatePlayerUi();
					updatePlayButtons(true);
					stopTimeBlink();
					break;
				// Paused shows the play button and blinks the time.
				case Paused:
					updatePlayButtons(false);
					startTimeBlink();
					break;
				default:
					break;
				}
				// Rows are redrawn after each state change so the current row shows the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// Position updates move the seek bar and time; they are skipped while the seek bar is
			// not looked up.
			if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra(
							"com.ZenbeRel.QiroaahMummarLengkap.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
				return;
			}
			if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				// Update now-playing text
				String text = intent
						.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; with the service stopped and a track title shown, the
				// title is blanked instead.
				if (text != null && text.length() != 0) {
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
				return;
			}
			// An error broadcast puts its message in the title area.
			if (!"com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED".equals(action)
					&& "com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR".equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Brings the cache states of the playlist items up to date with the files
	 * and the player.
	 */
	final class PlaylistCacheTask extends AsyncTask {
		/**
		 * Must be set before execute; the task reads the playlist, services and views through it.
		 */
		Audio223154 activity;

		/**
		 * Returns whether any cache entry changed. Each item's downloaded flag is matched to file
		 * presence and the caching policy, queued items may start downloading, and the playing
		 * state is moved onto the current track.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			// Runs off the main thread and reads the activity's playlist and service once. The loops
			// stop early when the task is cancelled.
			Playlist list = activity.playlist;
			// With a service the play states are reconciled too; without one only the downloaded
			// flags are.
			AudioService service = activity.audioService;
			boolean listChanged = false;
			if (list != null && activity.audioCacheService != null) {
				// Policy is read once per run, not per item.
				boolean cachingAllowed = CachePolicy.isCachingEnabled();
				boolean autoDownloadEnabled = CachePolicy.isAutoDownloadEnabled();
				if (service != null) {
					boolean samePlaylist = list.matches(service.getPlaylist());
					// An empty item stands in for the current one when another playlist is
					// playing; isCurrentTrack is only used together with samePlaylist.
					AudioItem nowCurrent = samePlaylist ? service.getCurrentItem() : AudioItem.empty();
					int listSize = list.size();
					listChanged = false;
					for (int i = 0; i < listSize && !isCancelled(); i++) {
						AudioItem track = list.getItem(i);
						if (track != null) {
							String fullPath = track.uri;
							boolean isCurrentTrack = track.matches(nowCurrent);
							// Items the cache service does not know are skipped here, though the
							// current track still gets its state below.
							if (activity.audioCacheService.isItemAvailable(fullPath)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(fullPath);
								// A flagged download whose file is gone, or with caching off,
								// loses its flag; an unflagged item in DOWNLOADED state gains the
								// flag if its file exists, or drops back to NONE otherwise.
								if (cacheItem.downloaded) {
									if (!(cachingAllowed && activity.canAccessFileOf(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(fullPath, false);
										listChanged = true;
									}
								} else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
									if (cachingAllowed && activity.canAccessFileOf(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(fullPath, true);
									} else {
										activity.audioCacheService.setItemStatus(fullPath, CacheItem.CacheState.NONE);
									}
									listChanged = true;
								}
								// The state read here is the one before the updates above.
								CacheItem.CacheState state = cacheItem.status;
								// With auto-download on, a QUEUED item starts downloading if it is
								// cacheable and not live; a non-current item still marked PLAYING
								// or STREAMING becomes STOPPED.
								if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
									if (track.isCacheable() && !track.type.isLiveStream()) {
										activity.audioCacheService.download(track.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !isCurrentTrack)) {
									activity.audioCacheService.setItemStatus(fullPath, CacheItem.CacheState.STOPPED);
									listChanged = true;
								}
							}
							// The current track gets STREAMING or PLAYING while the service plays,
							// PAUSED while paused, and is left as it is when stopped.
							if (samePlaylist && isCurrentTrack) {
								CacheItem.CacheState newState;
								if (service.isPlaying()) {
									if (service.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!service.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemStatus(fullPath, newState);
								listChanged = true;
							}
						}
					}
				} else {
					// Without a service only the downloaded flags are reconciled; an item left as
					// it was does not count as a change.
					int listSize = list.size();
					listChanged = false;
					for (int i = 0; i < listSize && !isCancelled(); i++) {
						AudioItem track = list.getItem(i);
						if (track != null) {
							String fullPath = track.uri;
							if (activity.audioCacheService.isItemAvailable(fullPath)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(fullPath);
								if (cacheItem.downloaded) {
									if (cachingAllowed && activity.canAccessFileOf(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(fullPath, false);
								} else {
									if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cachingAllowed && activity.canAccessFileOf(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(fullPath, true);
									} else {
										activity.audioCacheService.setItemStatus(fullPath, CacheItem.CacheState.NONE);
									}
								}
								listChanged = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			// The Boolean result goes to onPostExecute.
			return listChanged;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the main thread and redraws every row, but only when something changed and the
		 * task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
