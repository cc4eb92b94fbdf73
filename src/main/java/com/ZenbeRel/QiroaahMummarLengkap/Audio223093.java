/*
 * Runs the audio playlist screen: it builds or loads a playlist from resource arrays, shows it in
 * a RecyclerView, and drives a bound AudioService by sending it play, pause, stop, previous and
 * next intents. onStart binds the playback and cache services and registers three local broadcast
 * receivers, and onStop saves an expandable playlist, cancels the cache sync, unbinds and
 * unregisters them, so those callbacks only run between the two. Loading and expanding happen in
 * Audio223093_PlaylistManager, which answers through PlaylistManagerReceiver; the new list is then
 * merged with the service's current track and handed to the service. Shuffle and repeat modes
 * persist in a named preference file, while the list scroll position goes to the activity's own
 * preferences. The context menu sets a track as ringtone, notification or alarm sound once the
 * write-settings and storage permissions allow it, and opens a track info dialog that background
 * metadata tasks fill in.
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

import com.ZenbeRel.QiroaahMummarLengkap.Playlist.RepeatMode;
import com.ZenbeRel.QiroaahMummarLengkap.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio223093 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// Constants
	private static final String ACTIVITY_TYPE = "Audio";
	/**
	 * Shown in the time labels whenever no position or duration is known, including after a stop
	 * and while nothing from this list is playing.
	 */
	private static final String TIME_0_00 = "0:00";

	// Dialog ids
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS_TRACK_INFO = 3;

	// Instance state constants
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String LAST_BAD_HTML = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";

	// Preference constants
	private static final String PREF_FILE_KEY = "com.ZenbeRel.QiroaahMummarLengkap.AudioActivity";
	private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	/**
	 * Keys written by saveListPosition into the activity's own preferences; restoreListPosition
	 * reads back only the list index, defaulting to 0.
	 */
	private static final String SAVED_INDEX_PREF = "listIndex";
	private static final String SAVED_PLAYER_STATE_PREF = "playerState";
	private static final String SAVED_CURRENT_TRACK_PREF = "currentTrack";

	// Context menu groups
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_CACHE_OFFLINE = 11;
	private static final int MENU_GROUP_DOWNLOAD_TO_CACHE = 12;
	private static final int MENU_GROUP_CACHE_DELETE = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_PLAY2 = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESET = 18;
	private static final int MENU_GROUP_FORGET_DOWNLOAD = 19;

	private static boolean enabled = true;
	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	/**
	 * Stored by onToolbarSwatchReady when it receives a toolbar color other than -1 and painted
	 * onto the music controls bar.
	 */
	private int toolbarColor;  // toolbar color if present

	// Activity result constants
	private static final int WRITE_SETTINGS_PERMISSION_RESULT = 50;

	// Permission request constants
	private static final int SET_RINGTONE_PERMISSION = 1;
	private static final int SET_NOTIFICATION_PERMISSION = 2;
	private static final int SET_ALARM_PERMISSION = 3;
	/**
	 * Stays -1 until onCreate resolves it through AppNames; the share actions use it to name the
	 * app when a track gives no text.
	 */
	int appNameIndex = -1;

	// Desired permission and last-clicked track, to keep track of them while waiting for permission approval
	private int pendingPermission = -1;
	private int pendingTrack = -1;

	// Setting
	private PlayerType playerType = PlayerType.STREAM;

	// UI elements
	private Toast toast = null;
	/**
	 * Starting colors for the controls; applyThemeColors overwrites both from the toolbar theme or
	 * the palette swatch.
	 */
	private int activeColor = 0xDFFFFFFF;  // text color for active buttons etc.
	private int secondaryColor = 0xDFFFFFFF;  // text color for other buttons etc.

	// Service-related variables
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioService audioService;  // the service
	/**
	 * Holds the return value of bindService in onStart and is set again when the connection
	 * arrives, so onStop only unbinds after a bind was accepted.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * Gate both the context menu entries and the matching actions in onContextItemSelected;
	 * ringtone entries also need telephony.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that constructs the activity, so runnables posted from metadata
	 * callbacks run on the UI thread where dialogs can be shown.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; whichever of
	 * onServiceConnected or refreshList first has both a playlist and a service consumes it and
	 * resets it to -1.
	 */
	private int autoPlayTrack = -1;

	// UI variables
	private Playlist playlist;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private MenuItem refreshItem;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver serviceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheStatus cacheStatus;
	/**
	 * At most one sync runs at a time; startCacheSync only replaces it once it has finished, and
	 * onStop cancels it.
	 */
	private CacheSyncTask syncTask;
	/**
	 * Records a refresh animation request made before the options menu existed;
	 * onCreateOptionsMenu replays it once refreshItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True only for an expandable playlist; when false onCreateOptionsMenu removes the refresh
	 * item.
	 */
	private boolean needRefreshAction;
	/**
	 * True from showTrackInfo until the info dialog is confirmed or cancelled; saved so a
	 * recreated activity shows the dialog again and loads the saved playlist at any age.
	 */
	boolean showingTrackInfo;
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	/**
	 * Set when the framework asks to retain state across a configuration change and cleared again
	 * in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Inflated when the info dialog is created; onPrepareDialog fills its rows and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * The track info values shown by onPrepareDialog; a null or empty value hides that row with
	 * its heading and divider.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; non-null means a fetch is pending, and it is saved as
	 * a Parcelable so a recreated activity counts as restoring.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Last text passed to setTrackTitle, compared with the no_track string to decide whether a
	 * stop should blank the title or the service's text may replace it.
	 */
	private String statusText;

	/**
	 * Broadcast receiver for local messages
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every broadcast is ignored unless the service is playing this activity's list, so
		 * playback from another list never changes this screen's controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (isServicePlaylist()) {
				if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED".equals(action)) {
					// Handle state messages
					String stateName = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.STATE");
					intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
					// Enum.valueOf throws if the STATE extra is missing or names no PlaybackState
					// constant, so the service must always send a valid state name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
					// refreshPlaybackUi reloads duration and position and restarts the one-second
					// progress updater, then the buttons switch to pause and the time stops
					// blinking.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						startBlink();
						break;
					// While paused the current time label flashes through the blinker until a
					// later state calls startBlink.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					// onStop clears seekBar, so a stop that arrives before the UI is refreshed
					// looks the view up again before resetting it.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime(TIME_0_00);
						updatePlayPauseButtons(false);
						startBlink();
						// A title that already reads "no track" is kept, while any other text is
						// blanked so a stopped player shows no stale track name.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Shows the service's now-playing text at once and resets position to zero
					// while the next track loads.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						startBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime(TIME_0_00);
						break;
					default:
					}
					// Redraws every row so the per-track playing or paused markers follow the new
					// state.
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED".equals(action)) {
					// Handle position messages
					if (seekBar != null) {
						// The position is in the same units as the seek bar maximum, which
						// refreshPlaybackUi sets from the service's duration.
						int position = intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Handle now playing text change
					String nowPlayingText = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.NOW_PLAYING_TEXT");
					// Empty or missing text falls back to "no track"; when the service is stopped
					// and the title already shows something else, the text becomes blank, matching
					// the Stopped case above.
					if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
						nowPlayingText = getString(R.string.no_track);
					} else if ((audioService != null)
							&& (audioService.getState() == AudioService.PlaybackState.Stopped)
							&& (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
					setTrackTitle(nowPlayingText);
				} else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED".equals(action)) {
					// Don't do anything
				} else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR".equals(action)) {
					// Handle error messages
					String message = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.ERROR_MESSAGE");
					// The error text replaces the track title; a broadcast without a message
					// leaves the title as it is.
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * Broadcast receiver for audio cache service messages
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Broadcast receiver for set ringtone messages
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Broadcast receiver for playlist manager messages
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Reacts to the playlist manager's replies: a loaded or expanded list replaces the
		 * activity's list, a list that is not loaded starts an expansion, and an expansion error
		 * only stops the refresh animation.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// alreadyPlaying is computed before the list is replaced: it is true when the service
			// has no list or its list matches the old one, so the service follows the swap only if
			// it was idle or on this list.
			if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223093.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Playlist was loaded. Update the playlists in this activity.
				boolean alreadyPlaying =
					(audioService != null) &&
					((audioService.getPlaylist() == null) ||
							audioService.getPlaylist().matches(playlist));
				// The modes are read before playlist is reassigned because the fallbacks in
				// currentRepeatMode and currentShuffleMode read the old list.
				RepeatMode repeatMode = currentRepeatMode();
				ShuffleMode shuffleMode = currentShuffleMode();
				Playlist newPlaylist = Audio223093_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Merging before refreshList lets the adapter show the service's current track
					// in the new list at once.
					mergeInto(playlist);
					refreshList();
					updateShuffleIndicator(currentShuffleMode());
					updateRepeatIndicator(currentRepeatMode());
					// Hands the freshly loaded list back to the manager for saving, which also
					// makes it the manager's current playlist.
					savePlaylistState();
					// mergeInto returns early when the service's list matches neither list; in
					// that case a service that was idle or on the old list still receives the new
					// one here.
					if (alreadyPlaying) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					refreshPlaybackUi();
					if ((audioService != null) && isServicePlaylist()
							&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223093.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Playlist was not loaded, or was expired. Re-expand it.
				startPlaylistExpand();
			} else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223093.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Playlist was expanded. Update the playlists in this activity.
				boolean alreadyPlaying =
					(audioService != null) &&
					((audioService.getPlaylist() == null) ||
							audioService.getPlaylist().matches(playlist));
				// Same steps as a loaded list, except there is no save here because the expand
				// request already asks the manager to save after expanding.
				RepeatMode repeatMode = currentRepeatMode();
				ShuffleMode shuffleMode = currentShuffleMode();
				Playlist newPlaylist = Audio223093_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeInto(playlist);
					refreshList();
					updateShuffleIndicator(currentShuffleMode());
					updateRepeatIndicator(currentRepeatMode());
					if (alreadyPlaying) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				// Runs even when the manager has no current playlist, so the refresh spinner
				// always stops once an expansion ends.
				stopRefreshAnimation();
			} else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223093.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Playlist was saved, nothing to be done about it here.
			} else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223093.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Playlist manager error
				String statusName = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.STATUS");
				// A missing status extra is ignored; an unknown status name makes
				// PlaylistStatus.valueOf throw.
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
					}
				}
			}
		}

		/**
		 * Copy the service's playback position into the new playlist and hand it to the service
		 * @param newPlaylist Playlist that was just created after we reloaded/expanded it
		 */
		private void mergeInto(Playlist newPlaylist) {
			// The caller has already assigned newPlaylist to playlist, so isSame below compares
			// the service's list with the new list; only when they differ is the current track
			// searched for, and a list that does not even match leaves the service untouched.
			if ((audioService != null) && (newPlaylist != null)) {
				Playlist oldPlaylist = audioService.getPlaylist();
				if (oldPlaylist != null) {
					Playlist.prepareComparison();
					if (!oldPlaylist.isSame(playlist)) {
						if (!oldPlaylist.matches(newPlaylist)) {
							return;
						}
						// Look up the old current index
						int currentTrack = oldPlaylist.getCurrentIndex();
						// The old index is kept when it still points at the service's current
						// item, e.g. index 3 holding the playing track stays 3; otherwise the item
						// is looked up in the new list by equality and then by uri, and no current
						// item gives -1.
						if ((currentTrack == -1) || !AudioItem.areSame(oldPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
							AudioItem item = audioService.getCurrentItem();
							if (item != null) {
								currentTrack = newPlaylist.indexOf(item);
								if (currentTrack == -1) {
									currentTrack = newPlaylist.indexOfUri(item.uri);
								}
							} else {
								currentTrack = -1;
							}
						}
						// Assign it back to the new list
						if (newPlaylist.isValidIndex(currentTrack)) {
							newPlaylist.setCurrentIndex(currentTrack);
						}
					}
					// The player state is copied whether or not the lists are the same, so the new
					// list reports paused or playing like the service.
					newPlaylist.playerState = audioService.getState();  // save back the old state
				}
				// Assign new playlist into the service (but don't start playing)
				audioService.setPlaylist(newPlaylist);
				audioService.errorCount = 0;
			}
		}
	}

	/**
	 * Runs a cache sync once both the cache service and the playlist are there, unless one is
	 * still running.
	 */
	private void startCacheSync() {
		// Called from refreshList and from the cache connection, so whichever arrives second
		// starts the sync; a finished task is replaced because an AsyncTask can only execute once.
		if ((cacheService != null) && (playlist != null) && ((syncTask == null) || (syncTask.getStatus() == AsyncTask.Status.FINISHED))) {
			syncTask = new CacheSyncTask();
			syncTask.activity = this;
			syncTask.execute();
		}
	}

	/**
	 * Sync cache with playlist
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Set before execute; the background thread reads the activity's playlist and services
		 * through it.
		 */
		Audio223093 activity;

		/**
		 * Walks the playlist off the UI thread, reconciling each cached entry's keep flag and
		 * status with the cache policy, the files on disk and the service's playback; it returns
		 * true when any entry changed so the list is redrawn.
		 */
		@Override
		protected Boolean doInBackground(Void... voids) {
			boolean changed = false;
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			if ((playlist != null) && (activity.cacheService != null)) {
				// Both policy flags are read once per run and apply to every item.
				final boolean retain = CachePolicy.isCachingEnabled();
				final boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
				if (audioService != null) {
					// When the service plays another list, the per-item match is made against an
					// empty item instead of the service's track, so no entry in this list is
					// marked playing.
					final boolean isPlaylistActive = playlist.matches(audioService.getPlaylist());
					final AudioItem currentItem = isPlaylistActive ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							final boolean isCurrentItem = item.matches(currentItem);
							if (activity.cacheService.isItemAvailable(uri)) {
								// Check to see if this uri needs to be cleared
								final CacheItem cache = activity.cacheService.getItem(uri);
								// A kept entry stays kept only while caching is on and its file
								// exists; an entry marked DOWNLOADED but not kept is promoted to
								// kept under the same test or reset to NONE, and both cases count
								// as a change.
								if (cache.downloaded) {
									if (!(retain && activity.cacheFileExists(cache.fileName))) {
										// We don't have a file for this item any more- so forget it
										activity.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cache.status == CacheItem.CacheState.DOWNLOADED) {
									// A downloaded item that wasn't marked as "keep"
									if (retain && activity.cacheFileExists(cache.fileName)) {
										activity.cacheService.setItemFlag(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								final CacheItem.CacheState state = cache.status;
								// QUEUED entries start downloading only when auto-download is on
								// and the item is cacheable and not a live stream.
								if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING) ||
										(state == CacheItem.CacheState.STREAMING)) {
									// Check if the current item has stopped playing yet
									if (!isPlaylistActive || !isCurrentItem) {
										// An entry still marked PLAYING or STREAMING that is no
										// longer the service's current track is set to STOPPED.
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// This runs even for uris the cache does not list yet, so the current
							// track's status follows the service: STREAMING or PLAYING while
							// playing, PAUSED while paused.
							if (isPlaylistActive && isCurrentItem) {
								// Mark it as paused, playing, or streaming
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (audioService.isPaused()) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a playback service only the keep-flag reconciliation runs; no
					// playing or paused status is written.
					int count = playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.isItemAvailable(uri)) {
								final CacheItem cache = activity.cacheService.getItem(uri);
								if (cache.downloaded) {
									if (!(retain && activity.cacheFileExists(cache.fileName))) {
										activity.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cache.status == CacheItem.CacheState.DOWNLOADED) {
									if (retain && activity.cacheFileExists(cache.fileName)) {
										activity.cacheService.setItemFlag(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The adapter is refreshed only for an uncancelled run that changed something and only
			// while the list view exists.
			if (!isCancelled() && result && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Handle new service connections
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		// Runs when the bind completes, which may be after the playlist has loaded or before; it
		// adopts or supplies a playlist, restores the controls and consumes a pending auto-play.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The service instance comes from the binder's serviceRef and may be null, which the
			// checks below allow for.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			if ((audioService != null) && isServicePlaylist()
					&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
				if (blinker != null) {
					blinker.start();
				}
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no list, or an empty one, is given this activity's list without
				// starting playback.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					// Tell the service which playlist we're expecting to use
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setResumePending(false);
				} else if (playlist.matches(servicePlaylist)) {
					// When the lists match, the activity switches to the service's instance so
					// index, shuffle order and state are shared, and the adapter is pointed at it
					// too.
					playlist = servicePlaylist;
					audioService.errorCount = 0;
					audioService.setResumePending(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// An auto-play track takes precedence over a pending start at track 0; unlike
				// refreshList, this path plays without checking whether the service is busy.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIndicator(currentShuffleMode());
			updateRepeatIndicator(currentRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Handle new cache service connections
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The two cache file calls run before startCacheSync, so the first sync works on the
			// cache state they set up.
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDeleteFile("Audio223093_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// cacheService keeps its reference, but with the flag cleared onStop will not unbind
			// again.
			cacheBound = false;
			cacheStatus = null;
		}
	};

	/**
	 * Blink the onscreen current time label
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips the label between visible and invisible; the timing comes from
			// BlinkTimer, started on pause and stopped by startBlink.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Update the progress bar and time status
	 */
	private Runnable progressUpdater = new Runnable() {
		// Copies the service position into the seek bar and time label; a position of -1 shows
		// 0:00.
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime(TIME_0_00);
					}
					// Reposts itself on the seek bar one second later only while the service
					// reports playing, so a pause or stop ends the loop.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A toolbar color of -1 leaves the controls bar as it is; the text color is passed on, where
	 * -1 means take it from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbar, int text) {
		// Apply the background color to the music controls
		if (toolbar != -1) {
			toolbarColor = toolbar;
			LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
			if (view != null) {
				view.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(text);
	}

	/**
	 * Apply the active and secondary colors to the player controls
	 * @param color Active color, or -1 to take it from the toolbar theme
	 */
	private void applyThemeColors(int color) {
		// The active color comes from the swatch or, given -1, from the toolbar theme's primary
		// text color; the secondary color is that theme's secondary text color with the active
		// color as its fallback argument.
		if (color == -1) {
			int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId));
			}
		} else {
			activeColor = color;
		}
		// Without a toolbar theme the secondary color equals the active one, so indicators look
		// the same on or off.
		secondaryColor = activeColor;
		int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), activeColor);
		}
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(activeColor);
		}
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(activeColor);
		}
	}

	/**
	 * Start the playlist load command
	 * @param maxAge Load age in milliseconds
	 */
	private void startPlaylistLoad(long maxAge) {
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; maxAge goes along as
		// MAX_AGE_MILLISECS, e.g. 86400000 for 24 hours.
		Intent intent = new Intent(
				"com.ZenbeRel.QiroaahMummarLengkap.Audio223093.PlaylistManager.action.LOAD",
				null,
				this,
				Audio223093_PlaylistManager.class);
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", "Audio223093_playlist.json");
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Start expanding the playlist (it's expired or wasn't saved in the first place)
	 */
	private void startPlaylistExpand() {
		// Start up the playlist expander
		Intent expandIntent = new Intent(
				"com.ZenbeRel.QiroaahMummarLengkap.Audio223093.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio223093_PlaylistManager.class);
		// Create a default (empty) playlist for this plugin, which will be replaced
		final Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
		// This is the same name the resource-built list in onCreate uses.
		pb.name = "Audio223093/playlist_7";
		// The placeholder carries the current shuffle and repeat modes and this activity's class
		// name, and becomes the manager's current playlist before the expand service starts.
		pb.source = Playlist.PlaylistSource.AUTOMATIC;
		pb.shuffleMode = currentShuffleMode();
		pb.repeatMode = currentRepeatMode();
		pb.activityClassName = getClass().getName();
		Audio223093_PlaylistManager.setCurrentPlaylist(pb.build());
		// Now expand the playlist, and save it after expanding
		expandIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio223093_track_files);
		// The four resource arrays are passed by id; the same arrays feed fromResources when
		// onCreate builds a non-expandable list.
		expandIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio223093_track_titles);
		expandIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio223093_track_descriptions);
		expandIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio223093_track_types);
		expandIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", "Audio223093_playlist.json");
		// Because the manager saves after expanding, the EXPANDED handler does not save again and
		// onStop skips its save while an expansion runs.
		expandIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		// The animation runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop
		// collapses it.
		startRefreshAnimation();
	}

	/**
	 * See if a cached file exists
	 * @param path Cache path
	 * @return True if the file exists
	 */
	private boolean cacheFileExists(String path) {
		// A missing cache service, a null path or an empty path counts as no file; otherwise the
		// path is resolved through the cache service before checking the disk.
		return (cacheService != null) && (path != null) && (path.length() > 0)
				&& new File(cacheService.getItemPath(path)).exists();
	}

	/**
	 * Start the refresh progress view
	 */
	private void startRefreshAnimation() {
		// Before onCreateOptionsMenu has run there is no refresh item, so the request is only
		// recorded and replayed when the menu is built.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Stop the refresh progress view
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		// Clearing the flag keeps a later menu rebuild from restarting an animation that has
		// already ended.
		startProgressWhenReady = false;
	}

	/**
	 * Restore UI elements after they got wiped out
	 */
	private void refreshPlaybackUi() {
		// The seek bar is looked up on each call because onStop clears the field and the view may
		// have been recreated.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isServicePlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The service's text replaces the title only when the title view was reset or
					// the title is unset or "no track", so an error message stays visible.
					if ((titleView == null) || (statusText == null)  || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					String progressString = TIME_0_00;
					if (position != -1) {
						seekBar.setProgress(position);
						progressString = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTime(progressString);
					// A duration of -1 shows 0:00 as the total time.
					int duration = audioService.getDuration();
					String durationString = TIME_0_00;
					if (duration != -1) {
						durationString = TimeFormatter.format(duration);
					}
					setTotalTime(durationString);
					if (audioService.isPlaying()) {
						// Starts the one-second progress loop when the service is already playing.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Listen to changes
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while the service plays this list; the
						// time label follows the thumb either way.
						if (fromUser && (audioService != null)) {
							if (isServicePlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Turn it off
				seekBar.setEnabled(false);
				// The controls are disabled and reset whenever the service is missing or playing
				// another list.
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime(TIME_0_00);
				setTotalTime(TIME_0_00);
				setTrackTitle(getString(R.string.no_track));
				startBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Forced to false when the service is on another list, so the play button shows; exactly
		// one of play and pause stays visible.
		playing = playing && isServicePlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Play a track from the playlist
	 * @param track Track index
	 */
	private void playTrack(final int track) {
		// The index is set first so the list handed to the service already names the requested
		// track.
		if (playlist != null) {
			playlist.setCurrentIndex(track);
		}
		// Nothing is played when the adapter has no item at this position, for example an index
		// past the end.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(track) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;
				audioService.setResumePending(false);
				final Intent playIntent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
				playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", track);
				startService(playIntent);
				// Clearing titleView makes refreshPlaybackUi treat the title as unset and show the
				// service's now-playing text, and the next setTrackTitle looks the view up again.
				titleView = null;
				// An unbound activity binds with the play intent, and the connection callback
				// refreshes the UI; a bound one refreshes at once.
				if (!serviceBound) {
					// Bind to it for updates
					bindRequested = true;
					bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * Set the current time string
	 * @param time Time string
	 */
	private void setCurrentTime(String time) {
		// Views are found lazily, so these setters also work after onStop has cleared the cached
		// references.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Set the total time string
	 * @param time Time string
	 */
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Set the track title string
	 * @param title Track title string
	 */
	private void setTrackTitle(String title) {
		// statusText is updated even when the title view cannot be found, so later comparisons
		// against "no track" still see the latest text.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Reset the blinker and make the current time visible
	 */
	private void startBlink() {
		// Stops the blinker and leaves the time visible; this only happens once currentTimeView
		// has been found by setCurrentTime.
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * See if the audio service is playing from this activity's playlist
	 * @return True if it is
	 */
	private boolean isServicePlaylist() {
		// True only when both the service and this list exist and the service's list matches ours;
		// most controls rely on this before acting on the service.
		return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Request WRITE_SETTINGS permission
	 */
	private void requestWriteSettingsPermission(int permission, int track) {
		// The request is stored first because the answer arrives later in onActivityResult, after
		// the system settings screen closes.
		pendingPermission = permission;
		pendingTrack = track;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// Opens the write-settings screen for this app's package.
					i.setData(Uri.parse("package:com.ZenbeRel.QiroaahMummarLengkap"));
					startActivityForResult(i, WRITE_SETTINGS_PERMISSION_RESULT);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					// Cancel, back or a tap outside the dialog all drop the pending request.
					pendingPermission = -1;
					pendingTrack = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermission = -1;
				pendingTrack = -1;
			}
		});
	}

	/**
	 * Check WRITE_EXTERNAL_STORAGE permission, then set the sound
	 */
	private void checkStoragePermission(int permission, int track) {
		// The pending request is recorded before any dialog so the permission callback knows which
		// sound and track to set.
		pendingPermission = permission;
		pendingTrack = track;
		// See if we need to show a rationale
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due the user is asked first; otherwise the system dialog is
			// requested straight away with the permission constant as request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The pending permission serves as request code, so
							// onRequestPermissionsResult maps it back to a sound type.
							ActivityCompat.requestPermissions(Audio223093.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermission);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermission = -1;
							pendingTrack = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermission = -1;
						pendingTrack = -1;
					}
				});
			} else {
				// Ask for it
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permission);
			}
		} else {
			// No need to ask for it, we already have it
			switch (permission) {
			// With storage already granted the sound is set at once and the pending request is
			// cleared.
			case SET_RINGTONE_PERMISSION:
				setSound(track, RingtoneManager.TYPE_RINGTONE);
				break;
			case SET_NOTIFICATION_PERMISSION:
				setSound(track, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case SET_ALARM_PERMISSION:
				setSound(track, RingtoneManager.TYPE_ALARM);
				break;
			default:
			}
			pendingPermission = -1;
			pendingTrack = -1;
		}
	}

	/**
	 * See if external storage is mounted
	 * @return True if external storage is available
	 */
	private static boolean isExternalStorageMounted() {
		// setSound refuses to run unless this reports external storage as mounted.
		return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
	}

	/**
	 * Save the current playlist state
	 */
	private void savePlaylistState() {
		Intent saveIntent = new Intent(
				"com.ZenbeRel.QiroaahMummarLengkap.Audio223093.PlaylistManager.action.SAVE",
				null,
				this,
				Audio223093_PlaylistManager.class);
		saveIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", "Audio223093_playlist.json");
		// The manager's save reads its static current playlist, so it must be set before the save
		// service starts.
		Audio223093_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * See if we can write settings
	 * @return True if we can set ringtone data etc.
	 */
	private boolean canWriteSettings() {
		boolean ok = true;
		// Below Android M writing settings needs no runtime grant, so this is always true there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ok = Settings.System.canWrite(this);
		}
		return ok;
	}

	/**
	 * See if the parent activity is reachable
	 * @return True if it is
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Get a label for the type of ringtone etc.
	 * @param ringtoneType Ringtone type
	 * @return Label
	 */
	private String getRingtoneLabel(int ringtoneType) {
		// Only the three RingtoneManager types used here have labels; any other value throws
		// IllegalArgumentException.
		int nameResId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			nameResId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_ALARM:
			nameResId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			nameResId = R.string.notification_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(nameResId);
	}

	/**
	 * Set ringtone etc.
	 * @param track Track index
	 * @param ringtoneType Ringtone type (ringtone, alarm sound, or notification sound)
	 */
	private void setSound(final int track, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				// An index outside the list gives a null item and the could-not-get-item toast.
				final AudioItem item = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
				if (item != null) {
					// Checks run in order: live streams cannot become sounds, and a ringtone needs
					// telephony; anything else is handed to SetRingtoneService with the item, the
					// playlist folder and the type.
					if (item.type.isLiveStream()) {
						Toast.makeText(Audio223093.this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(Audio223093.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent service = new Intent(this, SetRingtoneService.class);
						service.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_ITEM", item);
						service.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						service.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(service);
					}
				} else {
					Toast.makeText(Audio223093.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio223093.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio223093.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * See if we have telephony
	 * @return True if we do
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Without a TelephonyManager the device is assumed to have telephony; a phone type of NONE
		// means it has none.
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			hasTelephony = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}
		return hasTelephony;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Get the event name for Analytics
	 * @return Event name
	 */
	private static String getEventName() {
		// Lowercases the activity type and appends a suffix, giving "audio_event".
		return ACTIVITY_TYPE.toLowerCase() + "_event";
	}

	/**
	 * Get the title of this activity for Analytics
	 * @return Title name
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio223093_activity_title);
	}

	/**
	 * Get the list of parent class names
	 * @return Parent class names
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Get the type of this activity for Analytics
	 * @return Activity type
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return ACTIVITY_TYPE;
	}

	/**
	 * Set the content view
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * onCreate event
	 * @param savedInstanceState Saved instance state
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The local broadcast manager is fetched here because onStart registers the three
		// receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio223093_activity_title);
		// The music controls layout replaces the stub; NO_ID keeps the id set in the inflated
		// layout, which onToolbarSwatchReady later finds as R.id.music_controls.
		final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			final View body = stub.inflate();
			if (body == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Set up click listeners for all the buttons
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Set up the audio list
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// All rows share a fixed size, and the layout manager is the same one saveListPosition and
		// restoreListPosition use.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean restoringPlayingStatus = false;
		if (appNameIndex == -1) {
			appNameIndex = AppNames.getAppNameResId(this);
		}
		if (savedInstanceState != null) {
			// Restore showing-track-info states
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			// A visible info dialog or a pending fetch marks this as restoring, which lets the
			// saved playlist load at any age.
			restoringPlayingStatus = showingTrackInfo;
			// The last stream whose page could not be read is kept across recreation, so isNewHtml
			// keeps skipping it.
			lastHtml = savedInstanceState.getString(LAST_BAD_HTML);
			gettingTrackInfo = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (gettingTrackInfo != null) {
				restoringPlayingStatus = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			// Puts the saved title back before any service broadcast arrives.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		Intent intent = getIntent();
		// Auto-play is read only on a fresh launch, so recreation after rotation does not start
		// the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager is already loading or expanding, its broadcast will deliver the list,
		// so no new request is sent; the flags are then only computed on a fresh launch.
		boolean isLoadingOrExpanding = Audio223093_PlaylistManager.isLoadingOrExpanding(this);
		if (!isLoadingOrExpanding) {
			// If not expanding or loading, decide if we're expandable
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio223093_track_types,
					R.array.Audio223093_track_files);
			if (playlistExpandable) {
				// Load the saved playlist; accept any age when restoring the track info
				needRefreshAction = true;  // can refresh
				// A normal start accepts a saved list up to 86400000 ms old, which is 24 hours;
				// restoring the info dialog or a fetch passes 0.
				long loadMaxAgeMs = !showingTrackInfo && !restoringPlayingStatus ? 86400000L : 0L;
				startPlaylistLoad(loadMaxAgeMs);
			} else {
				// Not expandable, so just build it from the resources
				final Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
				// A list that is not expandable is built synchronously from the resource arrays,
				// and refreshList shows it at once.
				pb.name = "Audio223093/playlist_7";
				final Playlist.PlaylistBuilder builder = pb.fromResources(this,
						R.array.Audio223093_track_files,
						R.array.Audio223093_track_titles,
						R.array.Audio223093_track_descriptions,
						R.array.Audio223093_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = currentShuffleMode();
				builder.repeatMode = currentRepeatMode();
				builder.activityClassName = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio223093_track_types,
						R.array.Audio223093_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion already running keeps its spinner after recreation.
			if (Audio223093_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Hardware volume keys then adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		final LinearLayout container = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, container);
		// The display rotation is recorded once at creation.
		Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null) {
			displayRotation = d.getRotation();
		}
		// -1 takes the active color from the toolbar theme until a palette swatch arrives.
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancelling the metadata task before the activity goes away keeps its callback from
		// opening dialogs on a dead activity.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		gettingTrackInfo = null;
		if (blinker != null) {
			blinker.stop();
		}
		// The service reference is only dropped here, not in onStop or on disconnect.
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		{
			// The player type preference is reread on every start.
			playerType = PodcastPreferences.getPlayerType(this);
			// A bind already requested or completed is not repeated; the START action and player
			// type 0 go with the bind intent.
			if (!serviceBound && !bindRequested) {
				bindRequested = true;
				Intent intent = new Intent(
						"com.ZenbeRel.QiroaahMummarLengkap.audio.action.START",
						null, this, AudioService.class);
				intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (!cacheBound) {
			// Only a successful bindService marks the cache service as bound, so onStop never
			// unbinds a bind that was refused.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Add local broadcast receiver filter
		if (serviceReceiver == null) {
			// Each receiver is created and registered once per start and released in onStop, which
			// sets the field back to null.
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null) {
				broadcastManager.registerReceiver(serviceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223093.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223093.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223093.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223093.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223093.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Refresh UI elements
		refreshPlaybackUi();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position is saved on every pause so restoreListPosition can return to it
		// after the list is rebuilt.
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the framework is retaining state across a configuration change; onPause
		// clears the flag.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A pending fetch is saved only while one exists; onCreate treats its presence as
		// restoring.
		if (gettingTrackInfo != null) {
			outState.putParcelable(GETTING_TRACK_INFO, gettingTrackInfo);
		}
		outState.putString(LAST_BAD_HTML, lastHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read only while the info dialog is showing; otherwise the value
		// from the last showing is saved as is.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Skipped while the manager is saving or expanding, since an expansion saves its own
		// result.
		if (playlistExpandable && !Audio223093_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistState();
		}
		// Cancelling with interruption stops the loop in doInBackground, which checks isCancelled
		// on each item.
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		// bindRequested covers a bind still in progress, so a connection that has not arrived yet
		// is still released.
		if (serviceBound || bindRequested) {
			// Unbind from the audio service while we're stopped
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (serviceReceiver != null) {
			broadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Views are forgotten so the next start looks them up again rather than using stale
		// references.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    @Override
    protected void onRestart() {
        super.onRestart();
		// Only an expandable list is refreshed on restart: an EXPANDED status triggers a new
		// expansion and a SAVED one reloads a saved list up to 24 hours old.
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Audio223093_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
		{
			LayoutInflater inflater = LayoutInflater.from(this);
			// The info view is inflated each time the dialog is created; onPrepareDialog then
			// fills it from the trackInfo fields.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
			.setCancelable(true)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// OK and cancel both clear the flag, so the dialog is not reshown after
					// recreation.
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			})
			.create();
			break;
		}
		case DIALOG_PROGRESS_TRACK_INFO:
		{
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the spinner stops the fetch, forgets the item and removes the
					// dialog, so the next request creates a fresh one.
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						gettingTrackInfo = null;
						removeDialog(DIALOG_PROGRESS_TRACK_INFO);
					}
				}
			});
			dialog = progressDialog;
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Nothing is filled unless showTrackInfo has set the flag and the view exists.
			if (showingTrackInfo && (trackInfoView != null)) {
				// Title heading
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// A null or empty title falls back to the track_has_no_title text.
					String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
							trackInfoTitle : getString(R.string.track_has_no_title);
					titleText.setText(title);
				}
				// Artist heading
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each section follows the same rule: a non-empty value shows its heading, divider
				// and text, and an empty one hides all three.
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				// Album heading
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				// Year
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				// Shoutcast
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				// Description
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the text has been laid out;
							// before that the view may not be tall enough to scroll.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
			break;
		case DIALOG_PROGRESS_TRACK_INFO:
			// Preparing the spinner starts the fetch for the item saved by the context menu; every
			// path ends in showTrackInfo or an unable-to-show task that removes the spinner.
			final AudioItem item = gettingTrackInfo;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream whose uri equals lastHtml, the last stream whose page could not
					// be read, is not queried. Its dialog shows the title and description only.
					if (isNewHtml(item.uri)) {
						gettingTrackInfo = item;
						MetadataTask.OnTrackInfoListener cb = new Audio223093MetadataListener(this, item);
						MetadataTask2 task = new MetadataTask2(cb);
						metadataTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					gettingTrackInfo = item;
					TrackInfoCallback cb = new Audio223093TrackInfoCallback(this, item);

					// Asset paths are opened relative to the playlist folder when one is set. For
					// example, folder "audio" and uri "a.mp3" give "audio/a.mp3". Without a
					// playlist yet the uri is used alone.
					if (item.isAsset()) {
						String filePath = item.uri;
						String playlistFolder = (playlist != null) ? playlist.folder : null;
						if ((playlistFolder != null) && !"".equals(playlistFolder)) {
							filePath = playlistFolder + "/" + filePath;
						}
						AssetInfoTask task = new AssetInfoTask(cb);
						metadataTask = task;
						// A missing asset logs the error and shows the dialog without metadata
						// through a posted task instead of leaving the spinner open.
						try {
							task.execute(getAssets().openFd(filePath));
						} catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new Audio223093ShowTrackInfoTask(this, item));
							}
						}
					} else {
						// Non-asset tracks are read by FileMetadataTask from their uri.
						FileMetadataTask task = new FileMetadataTask(cb);
						metadataTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				// Nothing to show, so just dismiss the progress dialog and say so
				if (handler != null) {
					// With no item to inspect, a posted task removes the spinner and reports that
					// no info is available.
					handler.post(new Audio223093UnableTrackInfoTask(this));
				}
			}
			break;
		}
	}

	/**
	 * Refresh the list of tracks and handle a pending auto-play
	 */
	private void refreshList() {
		// Called from onCreate and the playlist broadcasts; it does nothing before the list view
		// exists.
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once with this activity as its click and context menu listener,
		// and only gets the new list afterwards.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,  // item click listener
					this,
					playlist,
					R.layout.audio_list_row_audio223093
			));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// The scroll position is restored after the adapter gets its rows, then the cache sync
		// starts now that a playlist exists.
		restoreListPosition();
		startCacheSync();
		// And now start playing it
		if ((playlist != null) && (audioService != null)) {
			// A pending auto-play only starts when the service is stopped, or paused on a different
			// list. Either way the request is cleared, so a refused one is dropped, not retried.
			if (autoPlayTrack >= 0) {
				// Example: with the service paused on another list the request plays; with it
				// playing anything, or paused on this list, the request is dropped.
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the current shuffle menu item
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				ShuffleMode mode = currentShuffleMode();
				// Any mode other than SEQUENTIAL checks the "on" item.
				int id = (mode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		// Check the current repeat menu item
		item  = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				// The off item is checked when the repeat mode has no matching case.
				int id = R.id.repeat_mode_off;
				RepeatMode repeatMode = currentRepeatMode();
				switch (repeatMode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
				}
				item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is pinned to the toolbar with a share icon; with sharing off it is
		// removed.
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for an expandable list, and a spinner requested before the
		// menu existed starts now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ok = false;
		// Returning false lets the base class handle the item; the shuffle items leave ok false,
		// so it also sees them.
		switch (item.getItemId()) {
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				ok = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				ok = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				ok = true;
			}
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.share:
		{
			String message = "";
			// With a prepared service the text is built from the now-playing title, skipping "no
			// track", plus the uri for remote items, e.g. listening_to with "Song" then " " and
			// the uri.
			if ((audioService != null) && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, title);
				}
				// Add the URI, if we have one
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null) {
					if (audioItem.isRemote()) {
						if (message.length() > 0) {
							message += " ";
						}
						message = message + audioItem.uri;
					}
				}
			} else if (playlist != null) {
				// Without a prepared service the playlist's current item is described instead,
				// when the list has one.
				if (playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					final String description = buildTrackDescription(audioItem);
					message = description;
				}
			}
			// An empty message falls back to listening_to with the app name, so the share text is
			// never blank.
			if (message.length() == 0) {
				message = getString(R.string.listening_to, AppNames.getAppName(this, appNameIndex));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(intent);
			ok = true;
		}
			break;
		case R.id.refresh:
			// The scroll position is saved before expanding so the rebuilt list reopens at the
			// same place.
			saveListPosition();
			startPlaylistExpand();
			getEventName();
			getActivityTitleForAnalytics();
			ok = true;
			break;
		case R.id.goto_current_track:
			// Always shows the no-current-track toast.
			Toast.makeText(Audio223093.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			ok = true;
			break;
		case R.id.stop:
			// The stop intent goes to the service whether or not it is playing this list.
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			ok = true;
			break;
		}
		return ok || super.onOptionsItemSelected(item);
	}

	/**
	 * Build a share message with track name, album, artist and year
	 * @param track Track info
	 * @return Message
	 */
	private String buildTrackDescription(AudioItem track) {
		// Example: title "Song" with album "Album" and artist "Band" gives "Song (Album, Band)"; a
		// remote item appends a space and its uri; a track without a title falls back to its uri
		// alone.
		String description = "";
		if ((track != null) && (track.title != null) && (track.title.length() > 0)) {
			String trackName = track.title;
			String trackAlbum = track.album;
			String trackArtist = track.artist;
			String trackYear = track.year;
			boolean hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
			boolean hasArtist = (trackArtist != null) && (trackArtist.length() > 0);
			boolean hasYear = (trackYear != null) && (trackYear.length() > 0);
			// Album comes first, then artist, then year, separated by commas; missing parts are
			// skipped, so artist alone gives "Song (Band)".
			if (hasAlbum || hasArtist || hasYear) {
				String tag = trackName + " (";
				if (hasAlbum) {
					tag += trackAlbum;
					if (hasArtist) {
						tag += ", " + trackArtist;
					}
					if (hasYear) {
						tag += ", " + trackYear;
					}
				} else if (hasArtist) {
					tag += trackArtist;
					if (hasYear) {
						tag += ", " + trackYear;
					}
				} else if (hasYear) {
					tag += trackYear;
				}
				tag += ")";
				trackName = tag;
			}
			description = trackName;
			if (track.isRemote()) {
				if (description.length() > 0) {
					description += " ";
				}
				description += track.uri;
			}
		} else if ((track != null) && (track.uri != null) && (track.uri.length() > 0)) {
			description = track.uri;
		}
		// A non-empty result is wrapped in the listening_to text; an empty one stays empty.
		description = (description.length() > 0) ? getString(R.string.listening_to, description) : "";
		return description;
	}

	/**
	 * Receive result from intent launched with startActivityForResult
	 * @param requestCode Request code
	 * @param resultCode Result code
	 * @param data Intent
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is not used; whether the grant happened is checked directly with
		// canWriteSettings.
		if (requestCode == WRITE_SETTINGS_PERMISSION_RESULT) {
			// With the grant, the saved request continues to the storage check; without it the
			// request is dropped.
			if (canWriteSettings()) {
				if ((pendingPermission != -1) && (pendingTrack != -1)) {
					checkStoragePermission(pendingPermission, pendingTrack);
				}
			} else {
				pendingPermission = -1;
				pendingTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case SET_RINGTONE_PERMISSION:
		case SET_NOTIFICATION_PERMISSION:
		case SET_ALARM_PERMISSION:
			// An empty result array or a denial sets no sound; only the three sound request codes
			// are handled here.
			if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				int ringtoneType;
				// The request code maps back to a RingtoneManager type, with ringtone as the
				// default.
				switch (requestCode) {
				case SET_RINGTONE_PERMISSION:
				default:
					ringtoneType = RingtoneManager.TYPE_RINGTONE;
					break;
				case SET_NOTIFICATION_PERMISSION:
					ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
					break;
				case SET_ALARM_PERMISSION:
					ringtoneType = RingtoneManager.TYPE_ALARM;
					break;
				}
				// pendingTrack was saved by checkStoragePermission before the system dialog
				// opened.
				setSound(pendingTrack, ringtoneType);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending request is cleared on every result, including ones passed to the base class.
		pendingPermission = -1;
		pendingTrack = -1;
	}

	// Click items in list
	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored; a valid tap plays that track.
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	// Create context menu
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		// Positions outside the playlist get no menu.
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// The item id is the list position, which onContextItemSelected reads back as the
				// track.
				menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices that report telephony.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track's position in the playlist.
		final int track = item.getItemId();
		// An item id of -1 carries no track and goes straight to the base class.
		if (track != -1) {
			final int menuId = item.getGroupId();
			switch (menuId) {
			case MENU_GROUP_ALARM_SOUND:
				if (alarmEnabled) {
					// Without the write-settings grant the user is sent to the settings screen
					// first; the storage check follows in onActivityResult.
					if (canWriteSettings()) {
						checkStoragePermission(SET_ALARM_PERMISSION, track);
					} else {
						requestWriteSettingsPermission(SET_ALARM_PERMISSION, track);
					}
				}
				break;
			case MENU_GROUP_NOTIFICATION_SOUND:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(SET_NOTIFICATION_PERMISSION, track);
					} else {
						requestWriteSettingsPermission(SET_NOTIFICATION_PERMISSION, track);
					}
				}
				break;
			case MENU_GROUP_RINGTONE:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(SET_RINGTONE_PERMISSION, track);
					} else {
						requestWriteSettingsPermission(SET_RINGTONE_PERMISSION, track);
					}
				}
				break;
			case MENU_GROUP_SHARE:
				if (shareEnabled) {
					// Shares the chosen track rather than the playing one, with the app name as
					// fallback text.
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(track);
						if (audioItem != null) {
							final String description = buildTrackDescription(audioItem);
							String message = description;
							if (message.length() == 0) {
								message = getString(R.string.listening_to, AppNames.getAppName(this, appNameIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(Audio223093.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio223093.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case MENU_GROUP_CACHE_OFFLINE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(track);
					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						// Two separate request codes keep the play and load PendingIntents from
						// replacing each other; the play intent fires once the download finishes
						// and carries the playlist id, manager prefix and a load intent so the
						// service can reload the list.
						int requestCode = RequestCodes.next();
						final Playlist sourcePlaylist = playlist;
						final String trackName = audioItem.title;
						Intent playIntent = new Intent(
								"com.ZenbeRel.QiroaahMummarLengkap.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", track);
						playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
						if (sourcePlaylist != null) {
							playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_ID", sourcePlaylist.id);
						}
						playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio223093_PlaylistManager.getActionPrefix());
						if ((trackName != null) && !trackName.isEmpty()) {
							playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TITLE", trackName);
						}
						Intent loadIntent =
								Audio223093_PlaylistManager.createLoadIntent(this, "Audio223093_playlist.json");
						playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this,
										RequestCodes.next(),
										loadIntent,
										0));
						PendingIntent downloadedIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (downloadedIntent != null) {
							if (cacheService != null) {
								cacheService.downloadItem(audioItem.uri, false, true, downloadedIntent);
							} else {
								// Without a bound cache service, the download request is sent as a
								// service intent with AUTOPLAY true and the same play
								// PendingIntent.
								Intent cacheIntent = new Intent(
										"com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY_INTENT", downloadedIntent);
								startService(cacheIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(Audio223093.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case MENU_GROUP_DOWNLOAD_TO_CACHE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(track);
					// Downloads only cacheable items that are not live streams, without playing
					// them afterwards.
					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri);
						} else {
							Intent cacheIntent = new Intent(
									"com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			case MENU_GROUP_CACHE_DELETE:
				// Needs a bound cache service; otherwise nothing happens.
				if ((playlist != null) && (cacheService != null)) {
					AudioItem audioItem = playlist.getItem(track);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case MENU_GROUP_FORGET_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(track);
					if (audioItem != null) {
						// Deletes through the bound service when there is one, else through a
						// DELETE service intent.
						if (cacheService != null) {
							cacheService.deleteItem(audioItem.uri);
						} else {
							Intent cacheIntent = new Intent(
									"com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
			case MENU_GROUP_PAUSE:
				if (audioService != null) {
					if (playlist != null) {
						// Acts only when the service plays this list and the chosen track is its
						// current one.
						boolean activePlaylist = playlist.matches(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(track);
						if (activePlaylist) {
							audioService.errorCount = 0;
							audioService.setResumePending(false);
							Intent pauseIntent = new Intent(
									audioService.getPauseAction(),
									null,
									this,
									audioService.getClass());
							startService(pauseIntent);
						}
					}
				}
				break;
			case MENU_GROUP_PLAY:
			case MENU_GROUP_PLAY2:
				playTrack(track);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case MENU_GROUP_RESET:
				if (audioService != null) {
					if (playlist != null) {
						boolean refresh = false;
						// The current track is also rewound in the player; other tracks only have
						// their stored progress reset, which needs the cache service.
						boolean activePlaylist = playlist.matches(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(track);
						if (activePlaylist) {
							audioService.errorCount = 0;
                            audioService.setResumePending(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setItemProgress(playlist.getItemUri(track), 0);
							}
							refresh = true;
						} else if (cacheService != null) {
							cacheService.setItemProgress(playlist.getItemUri(track), 0);
							refresh = true;
						}
						if (refresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			case MENU_GROUP_STOP:
				if (audioService != null) {
					if (playlist != null) {
						boolean activePlaylist = playlist.matches(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(track);
						if (activePlaylist) {
							audioService.errorCount = 0;
							audioService.setResumePending(false);
							Intent stopIntent = new Intent(
									audioService.getStopAction(),
									null,
									this,
									audioService.getClass());
							startService(stopIntent);
						}
					}
				}
				break;
			case MENU_GROUP_TRACK_INFO:
			{
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(track);
					if (audioItem != null) {
						// The item is stored before showDialog, because onPrepareDialog for the
						// spinner reads it to start the fetch.
						gettingTrackInfo = audioItem;
						showDialog(DIALOG_PROGRESS_TRACK_INFO);
					}
				}
				break;
			}
			default:
				// Unknown groups go to the base class; every handled group returns true even when
				// it did nothing.
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Update the repeat indicator image
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
		if (image != null) {
			// OFF shows the repeat icon in the secondary color; ONE_TRACK shows the repeat-one
			// icon and ALL_TRACKS the repeat icon, both in the active color.
			switch (repeatMode) {
			case OFF:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				image.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
				image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private RepeatMode currentRepeatMode() {
		// The saved preference takes precedence; because the lookup supplies a default name, the
		// playlist, service and OFF fallbacks apply only when no preferences object is returned.
		RepeatMode repeatMode = savedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private ShuffleMode currentShuffleMode() {
		// Same order as currentRepeatMode: saved preference, then playlist, then service, then
		// SEQUENTIAL.
		ShuffleMode shuffleMode = savedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private ShuffleMode savedShuffleMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			// Enum.valueOf throws IllegalArgumentException when the stored name is not a
			// ShuffleMode constant.
			shuffleMode = ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE_KEY, ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	private SharedPreferences getAppPreferences() {
		// The named file is shared by every instance of this activity, unlike getPreferences,
		// which holds the list position.
		return getSharedPreferences(PREF_FILE_KEY, MODE_PRIVATE);
	}

	private RepeatMode savedRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			// valueOf throws IllegalArgumentException if the stored name is not an RepeatMode
			// constant.
			repeatMode = RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	/**
	 * Restore the saved list position
	 */
	private void restoreListPosition() {
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		if (pref != null) {
			// With nothing saved the list scrolls to the first row.
			int track = pref.getInt(SAVED_INDEX_PREF, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(track);
			}
		}
	}

	/**
	 * Save the current list position
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			// -1, when no row is completely visible, is stored as 0.
			int firstVisibleTrackIx = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleTrackIx == -1) {
				firstVisibleTrackIx = 0;
			}
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null) {
					editor.putInt(SAVED_INDEX_PREF, firstVisibleTrackIx);
					if (playlist != null) {
						editor.putString(SAVED_PLAYER_STATE_PREF, playlist.playerState.name());
						editor.putInt(SAVED_CURRENT_TRACK_PREF, playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the position is on disk before the activity
					// stops.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Set shuffle mode
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		Playlist sourcePlaylist = playlist;
		if (sourcePlaylist != null) {
			// The activity's list is reshuffled on every switch to SHUFFLE, and turning shuffle
			// off only changes the mode field.
			sourcePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				sourcePlaylist.shuffle();
			}
		}
		// The service's list is updated separately since it may be a different instance from the
		// activity's.
		Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				// The service's list is shuffled separately only when sameTracks() says it does not
				// hold the activity's list.
				if ((sourcePlaylist == null) || !playlist.sameTracks(sourcePlaylist)) {
					playlist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		// The mode is stored so currentShuffleMode returns it on the next launch.
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(SHUFFLE_MODE_KEY, shuffleMode.name());
				edit.commit();
			}
		}
		// Menu choices pass null and show no toast; the indicator button passes a message.
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			// An empty or null message shows nothing.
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
	 * Update shuffle indicator
	 * @param shuffleMode Shuffle mode
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton image = (ImageButton)findViewById(R.id.indicator_shuffle );
		if (image != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			// SHUFFLE only recolors the icon already set and keeps its drawable.
			case SHUFFLE:
				image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Set repeat mode
	 * @param repeatMode Repeat mode
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		// The service, the playlist, the indicator and the stored preference each get the new
		// mode.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(REPEAT_MODE_KEY, repeatMode.name());
				edit.commit();
			}
		}
		if ((message != null) && !message.isEmpty()) {
			showToast(message);
		}
	}

	/**
	 * Show a confirmation dialog
	 * @param message Message that demands confirmation
	 * @param positiveListener Listener for the dialog buttons
	 * @param cancelListener Listener for cancelations
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
		// One listener handles both buttons and tells them apart by the which argument; back or a
		// tap outside goes to the cancel listener.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, positiveListener)
				.setNegativeButton(android.R.string.cancel, positiveListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * See if a stream url differs from the last one that failed
	 * @param html Stream url
	 * @return True if it differs
	 */
	private boolean isNewHtml(String html) {
		// A null uri counts as not new, as does one equal to lastHtml.
		boolean isNewHtml = false;
		if (html != null) {
			if (!html.equals(lastHtml)) {
				isNewHtml = true;
			}
		}
		return isNewHtml;
	}

	/**
	 * The running fetch; onDestroy and a cancelled spinner cancel it, and showTrackInfo clears it
	 * when results arrive.
	 */
	MetadataTask metadataTask;
	/**
	 * volatile so a value written on one thread is seen by another without further locking.
	 */
	volatile String lastHtml;

	/**
	 * Show the track info dialog
	 * @param item Audio item
	 * @param trackInfo Track info (optional)
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		// Can be called from a background task, so the fields are cleared here and the dialog work
		// is posted to the UI thread.
		metadataTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS_TRACK_INFO);
					String line;
					// Compared by reference with TrackInfo2.empty(); any other instance is treated
					// as stream metadata.
					if ((trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
						String eol = System.getProperty("line.separator");
						// Example: title "Radio" with song "Song" gives "Radio", two line
						// separators, then "Song"; an empty song title keeps "Radio" alone.
						trackInfoTitle = trackInfo.getSongTitle().length() > 0
								? item.title + eol + eol + trackInfo.getSongTitle() : item.title;
						// A non-zero stream status reads as online, and the listener counts and
						// bitrate follow on separate lines.
						boolean online = trackInfo.streamStatus != 0;
						line = getString(online ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol;
						line += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + eol;
						line += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + eol;
						line += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + eol;
						line += getString(R.string.metadata_bitrate, trackInfo.bitrate);
					} else {
						trackInfoTitle = item.title;
						line = "";
					}
					trackInfoShoutcast = line;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					// Artist, album and year are blanked so their rows are hidden, and the
					// description comes from the playlist item.
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands this list to the service and starts its current index; the other buttons
			// only send intents or change local state.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					Intent intent = new Intent(
							audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					// Without a playlist track 0 is requested.
					final int track = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", track);
					intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// Previous and next go through the service only when it plays this list; otherwise
				// they move this list's current index and redraw the rows without playing
				// anything.
				if (isServicePlaylist()) {
					Intent intent = new Intent(
							audioService.getPreviousAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio223093.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isServicePlaylist()) {
					Intent intent = new Intent(
							audioService.getNextAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio223093.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle ) {
				// Toggles between sequential and shuffle and shows a toast naming the new state.
				ShuffleMode mode = currentShuffleMode();
				if (mode == ShuffleMode.SEQUENTIAL)    {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat ) {
				RepeatMode mode = currentRepeatMode();
				// Each tap cycles repeat mode: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
				// ALL_TRACKS back to OFF.
				switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}
}
