/*
 * Shows an audio playlist with playback controls in the toolbar, and drives playback by sending
 * intents to a bound AudioService while a bound AudioCacheService tracks download state for each
 * row. The playlist is built directly from resource arrays, or, when those arrays need expanding,
 * it is requested from Audio223107_PlaylistManager and installed by PlaylistManagerReceiver when
 * the manager's broadcast arrives. Playback changes reach the screen as local broadcasts handled
 * by AudioServiceReceiver, and progressRunnable polls the position once a second while a track
 * plays. Row context-menu actions go through the write-settings and storage permission steps
 * before a track is handed to SetRingtoneService. onStart binds both services and registers the
 * receivers, and onStop saves, unbinds and unregisters, so that state exists only between those
 * two calls.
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
 * Registers itself as the click listener for the toolbar buttons and as the adapter's item-click
 * and context-menu listener, so row taps, long presses and control taps all arrive at the methods
 * below.
 */
public class Audio223107 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean initialLoad = true;
	/**
	 * One checker is shared by every instance of this activity; isParentReachable queries it with
	 * the string "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Codes 1 to 3 serve both as runtime-permission request codes and as pendingRequestCode values
	 * that select the ringtone type. Code 50 is the startActivityForResult code for the
	 * write-settings screen, and it is kept apart from them so onActivityResult can tell that
	 * screen's result from the others.
	 */
	private static final int PERMISSION_RINGTONE_REQUEST = 1;
	private static final int PERMISSION_NOTIFICATION_REQUEST = 2;
	private static final int PERMISSION_ALARM_REQUEST = 3;
	private static final int PERMISSION_SETTINGS_REQUEST = 50;

	/**
	 * Each context-menu item carries the track index as its item id and one of these values as its
	 * group id, and onContextItemSelected switches on the group id to choose the action.
	 */
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_SHOW_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_PLAY_TRACK = 11;
	private static final int CONTEXT_MENU_GROUP_CACHE_TRACK = 12;
	private static final int CONTEXT_MENU_GROUP_UNCACHE_TRACK = 13;
	private static final int CONTEXT_MENU_GROUP_PLAY_FROM_START = 14;
	private static final int CONTEXT_MENU_GROUP_RESUME_TRACK = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE_TRACK = 16;
	private static final int CONTEXT_MENU_GROUP_STOP_TRACK = 17;
	private static final int CONTEXT_MENU_GROUP_RESET_PROGRESS = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE_CACHED = 19;

	/**
	 * Ids for the managed-dialog calls showDialog, removeDialog, onCreateDialog and
	 * onPrepareDialog.
	 */
	final private static int DIALOG_TRACK_INFO = 2;
	final private static int DIALOG_PROGRESS = 3;

	/**
	 * Set only from onToolbarSwatchReady, and only when that call receives a color other than -1.
	 */
	private int toolbarColor;
	/**
	 * Mirrors the last text given to setTitleText, even when the title view is missing.
	 * updatePlaybackUi compares it with R.string.no_track to decide whether to refresh the title,
	 * and it is saved in the instance state.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * At most one sync runs at a time, because startCacheSync starts a new task only when there is
	 * none or the last one has FINISHED. onStop cancels it.
	 */
	private Audio223107.CacheSyncTask cacheSyncTask;
	/**
	 * Inflated in onCreateDialog and read by onPrepareDialog and onSaveInstanceState. It is null
	 * until the track-info dialog has been created once.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the text of the track-info dialog. fillTrackInfo fills them,
	 * onPrepareDialog reads them, and onSaveInstanceState stores them so a recreated activity can
	 * redraw the dialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched behind the progress dialog. onSaveInstanceState stores
	 * it as a parcelable, and after recreation onCreate treats its presence as pending track info.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata fetch. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and showTrackInfo clears it once a result is shown.
	 */
	MetadataTask pendingTask;
	/**
	 * Read by hasNewHtml: a live-stream uri equal to this value skips the metadata fetch in
	 * onPrepareDialog and shows empty info at once. It is saved and restored with the instance
	 * state.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track arrays must be expanded by the playlist manager. It decides between
	 * loading and building directly in onCreate, and it gates the save in onStop and the reload in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshPlaylistView and the player connection start track 0 once both a playlist
	 * and a service are present, and then clear it.
	 */
	private boolean autoPlayPending;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu keeps the refresh item, which it does only while
	 * needRefreshAction is set. The spinner methods act on this item.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request that arrived before the menu existed. onCreateOptionsMenu
	 * replays it, and it is saved across recreation.
	 */
	private boolean progressWanted;
	/**
	 * Keeps the refresh item in the options menu; it is set for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is meant to be open. It is set before showDialog, because
	 * onPrepareDialog fills the dialog only when this is true, and it is cleared by the dialog's
	 * OK and cancel.
	 */
	boolean showingTrackInfo;
	/**
	 * The playlist shown in the list. It can differ from the service's playlist, and
	 * isCurrentPlaylistPlaying compares the two.
	 */
	private Playlist playlist;
	private CacheStatus cacheStatus;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 until onCreate resolves it through AppNames. It names the app in share text when a track
	 * gives no text.
	 */
	int appNameResId = -1;
	/**
	 * Carries a ringtone request across the permission dialogs and screens. pendingRequestCode
	 * holds one of the PERMISSION_* codes and pendingTrackIndex holds the row; both are -1 when
	 * nothing is pending and are always reset together.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single toast is reused, so a second message replaces the text of the one on screen instead
	 * of queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Starting colors for the indicators until applyToolbarColors replaces them: -1 ^ 0x20000000
	 * clears bit 29 of all ones, which gives 0xDFFFFFFF. shuffleActiveColor tints the main
	 * controls and the "on" modes, and accentColor tints the "off" modes.
	 */
	private int shuffleActiveColor = -1 ^ 0x20000000;
	private int accentColor = -1 ^ 0x20000000;
	/**
	 * serviceBindRequested keeps onStart from binding a second time while a bind is in flight.
	 * onStop clears both flags after unbinding a requested or connected service.
	 */
	private boolean serviceConnected = false;
	private boolean serviceBindRequested = false;
	/**
	 * These permission flags are all true here, and they decide which context-menu entries are
	 * added and which selected actions run.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareInOptionsMenu = true;
	/**
	 * Toggled by blinkRunnable on each run, so the current-time view alternates between shown and
	 * hidden.
	 */
	private boolean titleBlinkVisible = false;
	/**
	 * Created with the activity on the main thread, so every runnable posted to it runs on the
	 * main thread.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * The display rotation, read once in onCreate.
	 */
	private int rotation = -1;
	/**
	 * The track to auto-play, taken from the launch intent's "AutoPlayTrack" extra only on a fresh
	 * start, so a recreation does not replay it. -1 means none. It is used once, by
	 * refreshPlaylistView or by the player connection, whichever first sees both a playlist and a
	 * service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Receives the AudioService binding that onStart or playTrackAt requests, adopts or hands over
	 * the visible playlist, and then runs any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// serviceRef can still yield null, so the steps below check audioService before each
			// use.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceConnected = true;
			updatePlaybackUi();

			// Blink the current time if the playlist is paused
			if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}

			// There are three cases. If the service holds a matching non-empty playlist, that
			// instance replaces the visible one, so the list and the service share one object with
			// its current index and player state. If the service holds nothing, the visible
			// playlist is handed to it. If the service plays a different playlist, it is left
			// alone.
			if (playlist != null && audioService != null) {
				Playlist new_playlist = audioService.getPlaylist();
				if (new_playlist != null && new_playlist.size() != 0) {
					if (playlist.matches(new_playlist)) {
						// The current visible playlist becomes active
						playlist = new_playlist;
						// Each time this playlist becomes the active one, the service's error
						// count and resume flag are reset.
						audioService.errorCount = 0;
						audioService.setResumePending(false);

						// Update new playlist in adapter
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(new_playlist);
						}
					}
				} else {
					// We're not playing anything, so the current visible playlist becomes active
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setResumePending(false);
				}

				// An explicit track index wins over autoPlayPending, and both are cleared so the
				// start happens only once per request. For example, a launch with AutoPlayTrack 4
				// plays row 4 and sets autoPlayTrack back to -1.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// This runs even without a playlist, because getShuffleMode and getRepeatMode fall
			// back to the service or to defaults.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared here; audioService keeps its value until onDestroy sets it
			// to null.
			serviceConnected = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// cacheBound may already be true, because onStart stores the return value of
			// bindService; here it is set again once the connection is live.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			// The shared cache file is made current before the activity's own file name is passed
			// to mergeAndDeleteFile.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteFile("Audio223107_cache.dat");
			// A sync needs both the cache service and a playlist. Whichever of this connection and
			// refreshPlaylistView comes second is the call that actually starts it.
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// cacheStatus is dropped together with the binding; audioCacheService itself keeps its
			// value.
			cacheBound = false;
			cacheStatus = null;
		}
	};

	/**
	 * On each run the current time is shown or hidden according to titleBlinkVisible, and the flag
	 * is then flipped, so consecutive runs alternate. stopTimeBlink forces the view back to
	 * visible.
	 */
	private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second while playing. It reschedules itself only while
	 * isPlaying is true, so a pause ends the loop, and updatePlaybackUi restarts it, including
	 * when a Playing state broadcast arrives.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// Don't do nuthin' if the service has been destroyed
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				return;
			}
			// getCurrentPosition returns -1 when the position is unknown, and the text then shows
			// "0:00".
			int progress = audioService.getCurrentPosition();
			if (progress != -1) {
				seekBar.setProgress(progress);
				setCurrentTimeText(TimeFormatter.format(progress));
			} else {
				seekBar.setProgress(progress);
				setCurrentTimeText("0:00");
			}

			// Post another update to ourselves if we're still playing
			if (audioService.isPlaying()) {
				// The repost goes through the seek bar, so the callback is queued on the main
				// thread, where the view updates must run.
				seekBar.postDelayed(progressRunnable, 1000);
			}
		}
	};

	/**
	 * Builds share text as "title (artist, album, year)" with empty parts left out; for example,
	 * title A, no artist, album B and year 1999 give "A (B, 1999)". Remote items get their URI
	 * appended after a space, and a track without a title uses its URI alone. A non-empty result is
	 * wrapped in R.string.listening_to; an empty one, as for a null track, is returned as "".
	 */
	private String getNowPlayingText(AudioItem track) {
		String result = "";

		if (track != null) {
			String track_title = track.title;
			if (track_title != null && track_title.length() > 0) {
				String track_artist = track.artist;
				String track_album = track.album;
				String track_year = track.year;
				boolean valid_artist = track_artist != null && track_artist.length() > 0;
				boolean valid_album = track_album != null && track_album.length() > 0;
				boolean valid_year = track_year != null && track_year.length() > 0;
				if (valid_artist || valid_album || valid_year) {
					StringBuilder builder = new StringBuilder();
					builder.append(track_title);
					builder.append(" (");
					if (valid_artist) {
						builder.append(track_artist);
						if (valid_album) {
							builder.append(", ");
							builder.append(track_album);
						}
						if (valid_year) {
							builder.append(", ");
							builder.append(track_year);
						}
					} else if (valid_album) {
						builder.append(track_album);
						if (valid_year) {
							builder.append(", ");
							builder.append(track_year);
						}
					} else if (valid_year) {
						builder.append(track_year);
					}
					builder.append(")");
					track_title = builder.toString();
				}
				if (track.isRemote()) {
					result = (track_title.length() > 0 ? track_title + " " : track_title) + track.uri;
				} else {
					result = track_title;
				}
			} else if (track.uri != null && track.uri.length() > 0) {
				result = track.uri;
			}
		}

		return result.length() > 0 ? getString(R.string.listening_to, result) : "";
	}

	/**
	 * Stores the request first, because the rationale dialog and the system permission prompt both
	 * complete later and read the pending fields back. If WRITE_EXTERNAL_STORAGE is missing and a
	 * rationale should be shown, a confirm dialog offers the request: OK requests the permission
	 * with pendingRequestCode, while the negative button or cancel clears both fields. Otherwise
	 * the permission is requested directly, and onRequestPermissionsResult finishes the work. When
	 * the permission is already granted, the code picks the type at once; for example, code 2 with
	 * track 5 calls setAsRingtone(5, TYPE_NOTIFICATION).
	 */
	private void handleStoragePermission(int request_code, int track_index) {
		pendingRequestCode = request_code;
		pendingTrackIndex = track_index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio223107.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request_code);
			return;
		}
		switch (request_code) {
			case PERMISSION_RINGTONE_REQUEST:
				setAsRingtone(track_index, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_NOTIFICATION_REQUEST:
				setAsRingtone(track_index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_ALARM_REQUEST:
				setAsRingtone(track_index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		// The request is done either way here, so a later permission result with no pending
		// request finds -1 in both fields.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the manager service to load the saved JSON playlist no older than the given age. The
	 * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver, and
	 * PLAYLIST_NOT_LOADED triggers expandPlaylist. Callers pass 86400000 ms, which is 24 hours, or
	 * 0.
	 */
	private void loadPlaylist(long max_age_millisecs) {
		// Try loading the saved playlist
		Intent service_intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223107.PlaylistManager.action.LOAD", null, this, Audio223107_PlaylistManager.class);
		service_intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", "Audio223107_playlist.json");
		service_intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age_millisecs);
		startService(service_intent);
	}

	/**
	 * With real stream info, the title becomes the item title, followed by two line separators and
	 * the song title when there is one. For example, item "Live" with song "Tune" gives "Live", a
	 * blank line, then "Tune". The body holds five lines: online or offline status (online when
	 * streamStatus is non-zero), current and unique listeners, peak, maximum and bitrate. A null
	 * info, or the same object that TrackInfo2.empty() returns, leaves just the item title and an
	 * empty body. Artist, album and year are always cleared, and the description is always copied
	 * from the item.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
		String trackInfoBody;
		if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
			String lineSep = System.getProperty("line.separator");
			trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + lineSep + lineSep + trackInfo.getSongTitle() : item.title;
			trackInfoBody = getString(trackInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ lineSep + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
					+ lineSep + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
					+ lineSep + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
					+ lineSep + getString(R.string.metadata_bitrate, trackInfo.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoBody = "";
		}
		trackInfoShoutcast = trackInfoBody;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the pending task and item first, so a later cancel of the progress dialog finds no
	 * task and does nothing. The dialog work is posted to mainHandler, so it runs on the main
	 * thread whichever thread calls this. Inside, the progress dialog is removed, the fields are
	 * filled, and showingTrackInfo is set before showDialog, because onPrepareDialog fills the
	 * views only when that flag is set.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		pendingTask = null;
		pendingItem = null;

		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS);
					fillTrackInfo(item, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL resets the icon and uses accentColor. SHUFFLE keeps the current drawable and uses
	 * shuffleActiveColor. Any other mode resets the icon with accentColor and returns early. The
	 * button is null when the toolbar controls were not inflated, and then nothing changes.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffle_mode) {
		ImageButton shuffle_button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle_button != null) {
			int indicator_color;
			switch (shuffle_mode) {
				case SEQUENTIAL:
					shuffle_button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator_color = accentColor;
					break;
				case SHUFFLE:
					indicator_color = shuffleActiveColor;
					break;
				default:
					shuffle_button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle_button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffle_button.setColorFilter(indicator_color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the visible playlist, which is shuffled at once for SHUFFLE, and on the
	 * service's playlist. The service's playlist is shuffled only when there is no visible
	 * playlist or sameTracks reports different tracks, which avoids shuffling again the tracks
	 * just shuffled above. The mode name is committed under PLAYLIST_MODE, which getShuffleMode
	 * reads first. A null or empty toast_text, as the options menu passes, shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffle_mode, String toast_text) {
		if (playlist != null) {
			playlist.shuffleMode = shuffle_mode;
			if (shuffle_mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist service_playlist = audioService != null ? audioService.getPlaylist() : null;
		if (service_playlist != null) {
			service_playlist.shuffleMode = shuffle_mode;
			if (shuffle_mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !service_playlist.sameTracks(playlist))) {
				service_playlist.shuffle();
			}
		}
		updateShuffleIndicator(shuffle_mode);

		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffle_mode.name());
				editor.commit();
			}
		}
		if (toast_text != null && toast_text.length() > 0) {
			showToast(toast_text);
		}
	}

	/**
	 * OFF uses the plain repeat icon in accentColor. ONE_TRACK uses the repeat-one icon in
	 * shuffleActiveColor. ALL_TRACKS uses the plain icon, and the colorPrimary filter it sets is
	 * replaced by the shuffleActiveColor filter applied after the switch. Any other mode falls
	 * back to the plain icon in accentColor and returns.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeat_mode) {
		ImageView indicator_repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator_repeat != null) {
			int indicator_color;
			switch (repeat_mode) {
				case OFF:
					indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator_color = accentColor;
					break;
				case ONE_TRACK:
					indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator_color = shuffleActiveColor;
					break;
				case ALL_TRACKS:
					indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator_repeat.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					indicator_color = shuffleActiveColor;
					break;
				default:
					indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator_repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator_repeat.setColorFilter(indicator_color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service is updated first, then the visible playlist, the indicator and the REPEAT_MODE
	 * preference, so the next getRepeatMode returns the new value.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat_mode, String toast_text) {
		if (audioService != null) {
			audioService.setRepeatMode(repeat_mode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeat_mode;
		}
		updateRepeatIndicator(repeat_mode);

		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeat_mode.name());
				editor.commit();
			}
		}
		if (toast_text != null && toast_text.length() > 0) {
			showToast(toast_text);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which value, BUTTON_POSITIVE
	 * or BUTTON_NEGATIVE. Dismissing the dialog with back or by touching outside goes to
	 * onCancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(message);
		dialog.setPositiveButton(android.R.string.ok, onClickListener);
		dialog.setNegativeButton(android.R.string.cancel, onClickListener);
		dialog.setOnCancelListener(onCancelListener);
		AlertDialog alert = dialog.create();
		alert.show();
	}

	/**
	 * Exactly one of play and pause is visible when both views exist. Pause is shown only when
	 * visible is true and this playlist is the service's playlist. Views are looked up lazily, and
	 * onStop drops other cached views so later lookups start fresh.
	 */
	private void updatePlayPauseButtons(boolean visible) {
		boolean show_pause = visible && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show_pause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show_pause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False without a cache service or with a null or empty name; otherwise the file at the path
	 * the cache service gives must exist on disk.
	 */
	private boolean isCachedFilePresent(String file_name) {
		return audioCacheService != null && file_name != null && file_name.length() > 0 && new File(audioCacheService.getItemPath(file_name)).exists();
	}

	/**
	 * True for any non-null uri other than lastBadHtml, so while lastBadHtml is null every
	 * non-null uri counts as new.
	 */
	private boolean hasNewHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * OK opens the system write-settings screen for this package with request code 50, and
	 * onActivityResult picks the request up from the pending fields. Negative or cancel clears
	 * them. canWriteSettings is true below API 23, so this path is reached only on API 23 and
	 * later.
	 */
	private void requestWriteSettingsPermission(int request_code, int track_index) {
		pendingRequestCode = request_code;
		pendingTrackIndex = track_index;
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ZenbeRel.QiroaahMummarLengkap"));
						startActivityForResult(intent, PERMISSION_SETTINGS_REQUEST);
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
	}

	/**
	 * Callers have already stored new_playlist in playlist, so the isSame check compares the
	 * service's list with the new one. If they are the same list, only the player state is copied
	 * before the hand-over. If they are not the same and do not match, the method returns and the
	 * service keeps its own list. If they match, the track the service is on becomes current in
	 * the new list. With no service playlist at all, the new list is simply handed over.
	 */
	private void syncServicePlaylist(Playlist new_playlist) {
		if (audioService != null && new_playlist != null) {
			Playlist service_playlist = audioService.getPlaylist();
			if (service_playlist != null) {
				// Called before the isSame and matches comparisons that follow.
				Playlist.prepareComparison();
				if (!service_playlist.isSame(playlist)) {
					if (!service_playlist.matches(new_playlist)) {
						return;
					}
					// Keep the track the service is on as the current track of the new playlist
					int track_index = service_playlist.getCurrentIndex();
					// The service's index is trusted only when it points at the service's current
					// item. Otherwise the item is searched by value and then by uri; for example,
					// index -1 with a current uri found at row 2 of the new list gives 2, and an
					// invalid result leaves the new list's index unchanged.
					if (track_index == -1 || !AudioItem.areSame(service_playlist.getItem(track_index), audioService.getCurrentItem())) {
						AudioItem current_item = audioService.getCurrentItem();
						if (current_item != null) {
							track_index = new_playlist.indexOf(current_item);
							if (track_index == -1) {
								track_index = new_playlist.indexOfUri(current_item.uri);
							}
						} else {
							track_index = -1;
						}
					}
					if (new_playlist.isValidIndex(track_index)) {
						new_playlist.setCurrentIndex(track_index);
					}
				}
				new_playlist.playerState = audioService.getState();
			}
			audioService.setPlaylist(new_playlist);
			audioService.errorCount = 0;
		}
	}

	/**
	 * The toast is created once with empty text, and each call swaps the text and shows it again.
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
	 * A color of -1 means "derive from the theme": the primary text color of the toolbar theme
	 * becomes the active color. When that theme attribute is 0, the previous shuffleActiveColor
	 * stays. accentColor starts equal to the active color and, with a toolbar theme, becomes
	 * ThemeUtils.getSecondaryTextColor for that theme and the active color. The play, pause,
	 * previous and next buttons, the title and both time texts take the active color, and the two
	 * mode indicators take accent until the indicator methods recolor them by mode.
	 */
	private void applyToolbarColors(int color) {
		if (color == -1) {
			int toolbar_theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbar_theme != 0) {
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbar_theme));
				shuffleActiveColor = color;
			}
		} else {
			shuffleActiveColor = color;
		}
		accentColor = shuffleActiveColor;
		int toolbar_theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbar_theme != 0) {
			accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbar_theme), shuffleActiveColor);
		}

		ImageView button_image;
		button_image = (ImageView) findViewById(R.id.play);
		if (button_image != null) {
			button_image.setColorFilter(shuffleActiveColor, PorterDuff.Mode.SRC_IN);
		}
		button_image = (ImageView) findViewById(R.id.pause);
		if (button_image != null) {
			button_image.setColorFilter(shuffleActiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text_view = (TextView) findViewById(R.id.track_title);
		if (text_view != null) {
			text_view.setTextColor(shuffleActiveColor);
		}
		text_view = (TextView) findViewById(R.id.time_current);
		if (text_view != null) {
			text_view.setTextColor(shuffleActiveColor);
		}
		button_image = (ImageView) findViewById(R.id.prev);
		if (button_image != null) {
			button_image.setColorFilter(shuffleActiveColor, PorterDuff.Mode.SRC_IN);
		}
		button_image = (ImageView) findViewById(R.id.next);
		if (button_image != null) {
			button_image.setColorFilter(shuffleActiveColor, PorterDuff.Mode.SRC_IN);
		}
		button_image = (ImageView) findViewById(R.id.indicator_shuffle);
		if (button_image != null) {
			button_image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		button_image = (ImageView) findViewById(R.id.indicator_repeat);
		if (button_image != null) {
			button_image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		text_view = (TextView) findViewById(R.id.time_total);
		if (text_view != null) {
			text_view.setTextColor(shuffleActiveColor);
		}
	}

	/**
	 * Checks run in this order: external storage mounted, a playlist present, a valid index, not a
	 * live stream, and a phone for TYPE_RINGTONE. Each failed check shows a long toast and stops.
	 * The work itself is left to SetRingtoneService, which receives the item, the playlist folder
	 * and the RingtoneManager type.
	 */
	private void setAsRingtone(int track_index, int ringtone_type) {
		String warning_message;

		// Don't set ringtone without external storage available
		if (!isExternalStorageMounted()) {
			String ringtone_option_message = getRingtoneTypeName(ringtone_type);
			warning_message = getString(R.string.unable_to_set_no_external_storage, ringtone_option_message);
			Toast.makeText(this, warning_message, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem track = null;
			if (playlist.isValidIndex(track_index)) {
				track = playlist.getItem(track_index);
			}
			if (track != null) {
				if (track.type.isLiveStream()) {
					String ringtone_option_message = getRingtoneTypeName(ringtone_type);
					warning_message = getString(R.string.unable_to_set_live_stream, ringtone_option_message);
					Toast.makeText(this, warning_message, Toast.LENGTH_LONG).show();
					return;
				}

				// Show a warning if trying to use it as a ringtone on devices without a phone
				if (!hasTelephony() && ringtone_type == RingtoneManager.TYPE_RINGTONE) {
					warning_message = getString(R.string.unable_to_set_ringtone_on_wifi);
					Toast.makeText(this, warning_message, Toast.LENGTH_LONG).show();
					return;
				}

				// Save it and set it
				Intent service_intent = new Intent(this, SetRingtoneService.class);
				service_intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_ITEM", track);
				service_intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				service_intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_TYPE", ringtone_type);
				startService(service_intent);
			} else {
				warning_message = getString(R.string.error_could_not_get_selected_item);
				Toast.makeText(this, warning_message, Toast.LENGTH_LONG).show();
			}
		} else {
			warning_message = getString(R.string.error_no_playlist);
			Toast.makeText(this, warning_message, Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Sets the current index before the playlist goes to the service, so the service sees the
	 * chosen track. Nothing beyond the index change happens when the adapter has no item at the
	 * index or the service is not bound. titleView is dropped so that updatePlaybackUi looks it up
	 * again and, finding it null, refreshes the title with the new track's text. Without a
	 * connection, the play intent is also used to bind, and onServiceConnected then updates the
	 * UI.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = adapter != null ? adapter.getItem(index) : null;
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setResumePending(false);
			Intent service_intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			service_intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", index);
			startService(service_intent);

			titleView = null;
			// Start track progress tracking immediately if we bound to the service
			if (!serviceConnected) {
				serviceBindRequested = true;
				bindService(service_intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Gives "audio_event": "Audio" lower-cased, followed by "_event".
	 */
	private static String getEventKey() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to display names, and throws IllegalArgumentException
	 * for any other value. setAsRingtone passes it only those three types.
	 */
	private String getRingtoneTypeName(int ringtone_type) {
		int resid;
		switch (ringtone_type) {
			case RingtoneManager.TYPE_ALARM:
				resid = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resid = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resid = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtone_type);
		}
		return getString(resid);
	}

	/**
	 * statusText is updated even when the view cannot be found, so the saved state and the
	 * no_track checks still see the latest text.
	 */
	private void setTitleText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Rebuilds the playlist from the resource arrays. A playlist with the same name, source and
	 * current modes is handed to the manager first. The manager expands and saves it, then answers
	 * with PLAYLIST_EXPANDED or with an ERROR carrying ERROR_EXPANDING, and both stop the spinner.
	 * The name is the same one onCreate uses when building the playlist directly.
	 */
	private void expandPlaylist() {
		Intent service_intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223107.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio223107_PlaylistManager.class);
		Playlist.PlaylistBuilder playlist_builder = new Playlist.PlaylistBuilder(this);
		playlist_builder.name = "Audio223107/playlist_19";
		playlist_builder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlist_builder.shuffleMode = getShuffleMode();
		playlist_builder.repeatMode = getRepeatMode();
		playlist_builder.activityClassName = getClass().getName();
		// The builder's playlist is stored in the manager's static slot before the service is
		// started.
		Audio223107_PlaylistManager.setLoadedPlaylist(playlist_builder.build());
		service_intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio223107_track_files);
		service_intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio223107_track_titles);
		service_intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio223107_track_descriptions);
		service_intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio223107_track_types);
		service_intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", "Audio223107_playlist.json");
		service_intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(service_intent);

		// If the options menu does not exist yet, this only sets progressWanted, and
		// onCreateOptionsMenu shows the spinner later.
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter on first use, passing this activity as all three listeners; later calls
	 * swap the playlist into the existing adapter. It then restores the scroll position and starts
	 * a cache sync. An auto-play request starts only when the service is stopped, or paused on a
	 * different playlist, so a service already playing, or paused on this list, is not
	 * interrupted. autoPlayTrack is consumed even when nothing starts. Without a playlist or a
	 * service, both requests wait for onServiceConnected.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio223107));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		startCacheSync();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean currently_playing = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !currently_playing)) {
					// Start playing at requested track if we were launched with one or previously paused
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean currently_playing = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !currently_playing)) {
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * The mode settings live in this named preferences file, while the list position uses
	 * getPreferences, which is private to this activity class.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.ZenbeRel.QiroaahMummarLengkap.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * loadSavedRepeatMode returns OFF when nothing is stored, so the playlist, service and OFF
	 * fallbacks below are reached only when it returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeat_mode = loadSavedRepeatMode();
		if (repeat_mode == null) {
			if (playlist != null) {
				repeat_mode = playlist.repeatMode;
			} else if (audioService != null) {
				repeat_mode = audioService.getRepeatMode();
			} else {
				repeat_mode = Playlist.RepeatMode.OFF;
			}
		}
		return repeat_mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffle_mode = loadSavedShuffleMode();
		if (shuffle_mode == null) {
			if (playlist != null) {
				shuffle_mode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffle_mode = audioService.getShuffleMode();
			} else {
				shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffle_mode;
	}

	/**
	 * A stored string that names no RepeatMode makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		SharedPreferences settings = getPrefs();
		return settings != null ? Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	/**
	 * A stored string that names no ShuffleMode makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode() {
		SharedPreferences settings = getPrefs();
		return settings != null ? Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	private void restoreListPosition() {
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			int list_position = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(list_position);
			}
		}
	}

	/**
	 * Stores the first completely visible row, with -1 (no row fully visible) stored as 0. It also
	 * stores the playlist's player state and current index, and commit writes everything
	 * synchronously.
	 */
	private void saveListPosition() {
		if (layoutManager == null) {
			return;
		}
		int list_position = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (list_position == -1) {
			list_position = 0;
		}
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putInt("listIndex", list_position);
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * True whenever the service holds a playlist that matches the visible one, in any player
	 * state; it does not check isPlaying.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Before API 23 there is no runtime write-settings grant, so this is treated as allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * A missing TelephonyManager counts as having a phone, and only PHONE_TYPE_NONE reports no
	 * phone.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh item's action view, or defers the request through progressWanted until
	 * the menu item exists.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWanted = false;
		} else {
			// Try again when refresh menu item is ready
			progressWanted = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWanted = false;
	}

	/**
	 * The seek bar is looked up again on each call because onStop drops it. When this playlist is
	 * not the service's, the controls are reset to "0:00", disabled and titled no_track, and the
	 * list is redrawn. Otherwise, when the service is prepared, the maximum, position, times and
	 * title are filled in, and the one-second poll starts if the track is playing. The seek
	 * listener is set again on each call.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		if (audioService == null || !isCurrentPlaylistPlaying()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTitleText(getString(R.string.no_track));
			stopTimeBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}

		seekBar.setEnabled(true);
		if (audioService.isPrepared()) {
			seekBar.setMax(audioService.getDuration());

			// If we didn't get an intent to update the track's info, do it now
			if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
				setTitleText(audioService.getNowPlayingText());
			}
			int progress = audioService.getCurrentPosition();
			String progress_str;
			if (progress != -1) {
				seekBar.setProgress(progress);
				progress_str = TimeFormatter.format(progress);
			} else {
				seekBar.setProgress(0);
				progress_str = "0:00";
			}
			setCurrentTimeText(progress_str);

			int duration = audioService.getDuration();
			setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

			// Start progressbar if playback is in progress
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressRunnable, 1000);
			}
		} else {
			seekBar.setProgress(0);
		}

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags count. A drag seeks the service only while this playlist is
				// active, but the time text follows the drag in every case.
				if (fromUser && audioService != null) {
					if (isCurrentPlaylistPlaying()) {
						audioService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
		});
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Stores the visible playlist in the manager's static slot, then starts SAVE for the JSON
	 * file. The PLAYLIST_SAVED reply is received but triggers no action here.
	 */
	private void savePlaylist() {
		Intent service_intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223107.PlaylistManager.action.SAVE", null, this, Audio223107_PlaylistManager.class);
		service_intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", "Audio223107_playlist.json");
		Audio223107_PlaylistManager.setLoadedPlaylist(playlist);
		startService(service_intent);
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void startTimeBlink() {
		if (blinkRunnable != null) {
			blinkRunnable.start();
		}
	}

	/**
	 * Acts only once currentTimeView has been found. The view is forced visible because the blink
	 * may have stopped on a hidden phase.
	 */
	private void stopTimeBlink() {
		if (blinkRunnable != null && currentTimeView != null) {
			blinkRunnable.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onItemClick(int track_index) {
		// Negative indices are ignored.
		if (track_index < 0) {
			return;
		}
		playTrackAt(track_index);
		getEventKey();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry carries the row index as its item id, so onContextItemSelected can find the
	 * track. The track-info entry appears only for a non-null item, and the ringtone entry only on
	 * devices with a phone.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int track_index) {
		if (playlist != null && playlist.isValidIndex(track_index)) {
			AudioItem selected_item = playlist.getItem(track_index);
			if (selected_item != null) {
				menu.setHeaderTitle(selected_item.title);
				menu.add(CONTEXT_MENU_GROUP_SHOW_TRACK_INFO, track_index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(CONTEXT_MENU_GROUP_RINGTONE, track_index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, track_index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(CONTEXT_MENU_GROUP_ALARM, track_index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(CONTEXT_MENU_GROUP_SHARE, track_index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio223107_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared parentChecker with the string "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * resultCode is not used; canWriteSettings is checked again instead. When the grant is now
	 * present and a request is pending, the flow continues to the storage-permission step;
	 * otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PERMISSION_SETTINGS_REQUEST) {
			// Continue getting permissions if we now have the WRITE_SETTINGS permission
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					handleStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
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
		if (view == null) {
			return;
		}
		int id = view.getId();
		// Play needs a bound service: it hands over the visible playlist and starts the current
		// index, or 0 without a playlist. A click before the bind completes does nothing.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;
				Intent service_intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				service_intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				service_intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
				startService(service_intent);
				getEventKey();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// While the service plays this playlist, previous and next go to the service.
			// Otherwise only the visible playlist's current index moves and the list is redrawn,
			// and nothing starts playing.
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between the two modes, based on the saved mode.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
			// toast.
			Playlist.RepeatMode repeat_mode = getRepeatMode();
			switch (repeat_mode) {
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

	/**
	 * An item id of -1 carries no row and goes to the superclass. Every group handled here returns
	 * true, including cases where a null playlist or item means nothing happens.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case CONTEXT_MENU_GROUP_SHOW_TRACK_INFO:
				// View track info
				if (playlist != null) {
					AudioItem selected_item = playlist.getItem(itemId);
					if (selected_item != null) {
						// The fetch itself starts in onPrepareDialog for DIALOG_PROGRESS, which
						// reads pendingItem.
						pendingItem = selected_item;
						showDialog(DIALOG_PROGRESS);
					}
				}
				break;
			case CONTEXT_MENU_GROUP_RINGTONE:
				if (ringtoneAllowed) {
					// Setting a sound takes up to two grants: write-settings on API 23 and later,
					// then storage through handleStoragePermission. Both steps use the same
					// request code and row.
					if (canWriteSettings()) {
						handleStoragePermission(PERMISSION_RINGTONE_REQUEST, itemId);
					} else {
						requestWriteSettingsPermission(PERMISSION_RINGTONE_REQUEST, itemId);
					}
				}
				break;
			case CONTEXT_MENU_GROUP_NOTIFICATION:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						handleStoragePermission(PERMISSION_NOTIFICATION_REQUEST, itemId);
					} else {
						requestWriteSettingsPermission(PERMISSION_NOTIFICATION_REQUEST, itemId);
					}
				}
				break;
			case CONTEXT_MENU_GROUP_ALARM:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						handleStoragePermission(PERMISSION_ALARM_REQUEST, itemId);
					} else {
						requestWriteSettingsPermission(PERMISSION_ALARM_REQUEST, itemId);
					}
				}
				break;
			case CONTEXT_MENU_GROUP_SHARE:
				if (shareAllowed) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem selected_item = playlist.getItem(itemId);
						if (selected_item != null) {
							String now_playing_text = getNowPlayingText(selected_item);
							// An item that gives no share text falls back to the listening_to
							// string with the app name.
							String text = now_playing_text.length() == 0 ? getString(R.string.listening_to, AppNames.getAppName(this, appNameResId)) : now_playing_text;
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			case CONTEXT_MENU_GROUP_PLAY_TRACK:
				if (playlist != null) {
					AudioItem selected_item = playlist.getItem(itemId);
					if (selected_item != null && selected_item.isCacheable() && !selected_item.type.isLiveStream()) {
						// Every PendingIntent gets a fresh request code from RequestCodes.next(),
						// because PendingIntents that differ only in extras would otherwise be
						// treated as the same one. The play intent carries the row, the playlist
						// id, the manager's action prefix, the title, and a nested PendingIntent
						// that reloads the saved playlist JSON.
						int play_track_intent_request_id = RequestCodes.next();
						Playlist current_playlist = playlist;
						String item_title = selected_item.title;
						Intent play_track_intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.audio.action.PLAY", null, this, AudioService.class);
						play_track_intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", itemId);
						play_track_intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
						if (current_playlist != null) {
							play_track_intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_ID", current_playlist.id);
						}
						play_track_intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio223107_PlaylistManager.getActionPrefix());
						if (item_title != null && !item_title.isEmpty()) {
							play_track_intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TITLE", item_title);
						}
						Intent load_intent = Audio223107_PlaylistManager.buildLoadIntent(this, "Audio223107_playlist.json");
						play_track_intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), load_intent, 0));
						PendingIntent play_track_intent_pending = PendingIntent.getService(this, play_track_intent_request_id, play_track_intent, 0);
						if (play_track_intent_pending != null) {
							// When bound, the cache service receives the play intent directly;
							// otherwise a DOWNLOAD intent with AUTOPLAY true carries it.
							if (audioCacheService != null) {
								audioCacheService.downloadItem(selected_item.uri, false, true, play_track_intent_pending);
							} else {
								Intent service_intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								service_intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", selected_item.uri);
								service_intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY", true);
								service_intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY_INTENT", play_track_intent_pending);
								startService(service_intent);
							}
							getEventKey();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case CONTEXT_MENU_GROUP_CACHE_TRACK:
				if (playlist != null) {
					AudioItem selected_item = playlist.getItem(itemId);
					if (selected_item != null && selected_item.isCacheable() && !selected_item.type.isLiveStream()) {
						// When not bound, the download is requested by intent with AUTOPLAY false,
						// so the track only downloads.
						if (audioCacheService == null) {
							Intent service_intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							service_intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", selected_item.uri);
							service_intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY", false);
							startService(service_intent);
						} else {
							audioCacheService.download(selected_item.uri);
						}
					}
				}
				break;
			case CONTEXT_MENU_GROUP_UNCACHE_TRACK:
				// Cancelling a download needs the bound cache service; without one, nothing
				// happens.
				if (playlist != null && audioCacheService != null) {
					AudioItem selected_item = playlist.getItem(itemId);
					if (selected_item != null) {
						audioCacheService.cancelDownload(selected_item.uri);
					}
				}
				break;
			case CONTEXT_MENU_GROUP_PLAY_FROM_START:
			case CONTEXT_MENU_GROUP_RESUME_TRACK:
				playTrackAt(itemId);
				getEventKey();
				getActivityTitleForAnalytics();
				break;
			case CONTEXT_MENU_GROUP_PAUSE_TRACK:
				// Pause and stop act only when this playlist is the service's and the row is its
				// current track.
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.errorCount = 0;
					audioService.setResumePending(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case CONTEXT_MENU_GROUP_STOP_TRACK:
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.errorCount = 0;
					audioService.setResumePending(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case CONTEXT_MENU_GROUP_RESET_PROGRESS:
				if (audioService != null && playlist != null) {
					boolean is_audio_item_stored = false;
					// For the current track, the service also seeks to 0. For any other track,
					// only the stored progress is reset, and that needs the cache service. The
					// list is redrawn only when something was reset.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.errorCount = 0;
						audioService.setResumePending(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
						}
						is_audio_item_stored = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
						is_audio_item_stored = true;
					}

					// Redraw the list if needed
					if (is_audio_item_stored) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case CONTEXT_MENU_GROUP_DELETE_CACHED:
				if (playlist != null) {
					AudioItem selected_item = playlist.getItem(itemId);
					if (selected_item != null) {
						// When not bound, deletion is requested with a DELETE intent.
						if (audioCacheService == null) {
							Intent service_intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							service_intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", selected_item.uri);
							startService(service_intent);
						} else {
							audioCacheService.deleteItem(selected_item.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * The toolbar stub is inflated before the buttons are looked up, because the buttons live
	 * inside the stub's layout.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio223107_activity_title);

		// Inflate the player controls in the material design toolbar
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflatedStub = stub.inflate();
			if (inflatedStub == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Connect event handlers for player controls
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved only while still -1, so the lookup runs once per instance.
		if (appNameResId == -1) {
			appNameResId = AppNames.getAppNameResId(this);
		}

		boolean track_info_pending;
		// Restores what onSaveInstanceState stored. Track info counts as pending when the dialog
		// was showing or an item was still being fetched, and that choice later sets the playlist
		// load's maximum age to 0.
		if (savedInstanceState != null) {
			track_info_pending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = track_info_pending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				track_info_pending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}

			progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			track_info_pending = false;
		}

		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// While the manager is still loading or expanding, no new request is sent; its broadcast
		// will deliver the playlist. The expandable flag is computed afresh only on a fresh start,
		// since a recreation restores it. The spinner resumes if an expansion is running.
		if (Audio223107_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio223107_track_types, R.array.Audio223107_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio223107_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio223107_track_types, R.array.Audio223107_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A normal start accepts a saved playlist up to 86400000 ms (24 hours) old; 0 is
				// passed when track info was showing or pending.
				loadPlaylist(!showingTrackInfo && !track_info_pending ? 86400000L : 0L);
			} else {
				// A playlist that cannot expand is built directly from the resource arrays, with
				// the same name that expandPlaylist uses.
				Playlist.PlaylistBuilder playlist_builder = new Playlist.PlaylistBuilder(this);
				playlist_builder.name = "Audio223107/playlist_19";
				Playlist.PlaylistBuilder track_builder = playlist_builder.fromResources(this, R.array.Audio223107_track_files, R.array.Audio223107_track_titles, R.array.Audio223107_track_descriptions, R.array.Audio223107_track_types);
				track_builder.source = Playlist.PlaylistSource.AUTOMATIC;
				track_builder.shuffleMode = getShuffleMode();
				track_builder.repeatMode = getRepeatMode();
				track_builder.activityClassName = getClass().getName();
				playlist = track_builder.build();
				refreshPlaylistView();
			}
		}

		// Needed for player controls in toolbar
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Runs last, after the toolbar controls exist, so the views it tints can be found.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(true);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});

				dialog = builder.create();
				break;
			}
			case DIALOG_PROGRESS: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancel cleans up only while a fetch is running; after showTrackInfo has
						// cleared pendingTask, cancelling changes nothing.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is pinned to the toolbar with its icon, or removed from the menu.
		if (shareInOptionsMenu) {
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

		// A spinner requested before the menu existed is replayed here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWanted) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels an unfinished metadata fetch, stops the blink timer and drops the service reference,
	 * which makes progressRunnable return at its next run.
	 */
	@Override
	public void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		if (blinkRunnable != null) {
			blinkRunnable.stop();
		}
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			// This item always answers with the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before expanding, and refreshPlaylistView restores
				// it after PLAYLIST_EXPANDED arrives.
				saveListPosition();
				expandPlaylist();
				getEventKey();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.share: {
				String text = "";
				// With a prepared service, the share text is its now-playing text in listening_to,
				// unless that text is empty or no_track, and a remote item's uri is appended after
				// a space. Without one, the text comes from the visible playlist's current item.
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem item_now_playing = audioService.getCurrentItem();
					if (item_now_playing != null && item_now_playing.isRemote()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + item_now_playing.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = getNowPlayingText(playlist.getCurrentItem());
				}
				// Use the app name if the media title is empty
				String share_text = text.length() == 0 ? getString(R.string.listening_to, AppNames.getAppName(this, appNameResId)) : text;

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, share_text);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position and player state are written on every pause, so the next load can
		// restore them.
		saveListPosition();
		retainingConfig = false;
	}

	/**
	 * onPrepareDialog runs on each showDialog call, so every request for track info starts a new
	 * fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Title, artist, album, year, stream statistics and description each show their
				// heading, line and text only when the value is non-empty. The title falls back to
				// track_has_no_title.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View heading_view = trackInfoView.findViewById(R.id.artist_heading);
					View divider_bottom = trackInfoView.findViewById(R.id.artist_line);
					TextView track_artist_view = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading_view != null) {
							heading_view.setVisibility(View.VISIBLE);
						}
						if (divider_bottom != null) {
							divider_bottom.setVisibility(View.VISIBLE);
						}
						if (track_artist_view != null) {
							track_artist_view.setText(trackInfoArtist);
							track_artist_view.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading_view != null) {
							heading_view.setVisibility(View.GONE);
						}
						if (divider_bottom != null) {
							divider_bottom.setVisibility(View.GONE);
						}
						if (track_artist_view != null) {
							track_artist_view.setVisibility(View.GONE);
						}
					}
					heading_view = trackInfoView.findViewById(R.id.album_heading);
					divider_bottom = trackInfoView.findViewById(R.id.album_line);
					TextView track_album_view = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading_view != null) {
							heading_view.setVisibility(View.VISIBLE);
						}
						if (divider_bottom != null) {
							divider_bottom.setVisibility(View.VISIBLE);
						}
						if (track_album_view != null) {
							track_album_view.setText(trackInfoAlbum);
							track_album_view.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading_view != null) {
							heading_view.setVisibility(View.GONE);
						}
						if (divider_bottom != null) {
							divider_bottom.setVisibility(View.GONE);
						}
						if (track_album_view != null) {
							track_album_view.setVisibility(View.GONE);
						}
					}
					heading_view = trackInfoView.findViewById(R.id.year_heading);
					divider_bottom = trackInfoView.findViewById(R.id.year_line);
					TextView track_year_view = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading_view != null) {
							heading_view.setVisibility(View.VISIBLE);
						}
						if (divider_bottom != null) {
							divider_bottom.setVisibility(View.VISIBLE);
						}
						if (track_year_view != null) {
							track_year_view.setText(trackInfoYear);
							track_year_view.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading_view != null) {
							heading_view.setVisibility(View.GONE);
						}
						if (divider_bottom != null) {
							divider_bottom.setVisibility(View.GONE);
						}
						if (track_year_view != null) {
							track_year_view.setVisibility(View.GONE);
						}
					}
					heading_view = trackInfoView.findViewById(R.id.shoutcast_heading);
					divider_bottom = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView track_shoutcast_view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading_view != null) {
							heading_view.setVisibility(View.VISIBLE);
						}
						if (divider_bottom != null) {
							divider_bottom.setVisibility(View.VISIBLE);
						}
						if (track_shoutcast_view != null) {
							track_shoutcast_view.setText(trackInfoShoutcast);
							track_shoutcast_view.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading_view != null) {
							heading_view.setVisibility(View.GONE);
						}
						if (divider_bottom != null) {
							divider_bottom.setVisibility(View.GONE);
						}
						if (track_shoutcast_view != null) {
							track_shoutcast_view.setVisibility(View.GONE);
						}
					}
					heading_view = trackInfoView.findViewById(R.id.description_heading);
					divider_bottom = trackInfoView.findViewById(R.id.description_line);
					TextView track_description_view = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading_view != null) {
							heading_view.setVisibility(View.VISIBLE);
						}
						if (divider_bottom != null) {
							divider_bottom.setVisibility(View.VISIBLE);
						}
						if (track_description_view != null) {
							track_description_view.setText(trackInfoDescription);
							track_description_view.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after layout, once the
								// description text has its height, restoring the saved offset.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading_view != null) {
							heading_view.setVisibility(View.GONE);
						}
						if (divider_bottom != null) {
							divider_bottom.setVisibility(View.GONE);
						}
						if (track_description_view != null) {
							track_description_view.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_PROGRESS: {
				final AudioItem item = pendingItem;
				if (item != null) {
					// A live stream gets a MetadataTask2 fetch unless its uri equals lastBadHtml,
					// in which case empty info is shown at once.
					if (item.type.isLiveStream()) {
						if (hasNewHtml(item.uri)) {
							pendingItem = item;
							MetadataTask2 task = new MetadataTask2(new Audio223107MetadataListener(this, item));
							pendingTask = task;
							task.execute(new String[]{item.uri});
							return;
						}
						showTrackInfo(item, TrackInfo2.empty());
						return;
					}
					pendingItem = item;
					TrackInfoCallback listener = new Audio223107TrackInfoCallback(this, item);
					// An asset is opened at folder/uri, for example "audio/a.mp3", or at the bare
					// uri when the folder is null or empty. An IOException clears the pending
					// fetch and posts Audio223107ShowTrackInfoTask instead.
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						pendingTask = task;
						try {
							String filename = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Audio223107ShowTrackInfoTask(this, item));
							}
						}
						return;
					}
					// Any other item is read by FileMetadataTask from its uri; the result comes
					// back through the same callback as for assets.
					FileMetadataTask task = new FileMetadataTask(listener);
					pendingTask = task;
					task.execute(new String[]{item.uri});
					return;
				}
				// With no item to fetch, the progress dialog is removed, with a toast, on a later
				// main-thread turn.
				if (mainHandler != null) {
					mainHandler.post(new Audio223107UnableTrackInfoTask(this));
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Checks the shuffle and repeat radio entries that match the saved modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffle_item = menu.findItem(R.id.shuffle_mode);
		if (shuffle_item != null) {
			SubMenu sub_menu = shuffle_item.getSubMenu();
			if (sub_menu != null) {
				Playlist.ShuffleMode shuffle_mode = getShuffleMode();
				int option_id = shuffle_mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffle_option = sub_menu.findItem(option_id);
				if (shuffle_option != null) {
					shuffle_option.setChecked(true);
				}
			}
		}
		MenuItem repeat_item = menu.findItem(R.id.repeat_mode);
		if (repeat_item != null) {
			SubMenu sub_menu = repeat_item.getSubMenu();
			if (sub_menu != null) {
				Playlist.RepeatMode repeat_mode = getRepeatMode();
				int option_id = R.id.repeat_mode_off;
				switch (repeat_mode) {
					case ONE_TRACK:
						option_id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						option_id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem repeat_option = sub_menu.findItem(option_id);
				if (repeat_option != null) {
					repeat_option.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int request_code, String[] permissions, int[] grant_results) {
		// The stored pendingTrackIndex is used because the callback carries only the request code.
		// Only the first grant result is checked.
		switch (request_code) {
			case PERMISSION_RINGTONE_REQUEST:
				if (grant_results.length > 0 && grant_results[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_NOTIFICATION_REQUEST:
				if (grant_results.length > 0 && grant_results[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_ALARM_REQUEST:
				if (grant_results.length > 0 && grant_results[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(request_code, permissions, grant_results);
				break;
		}
		// The pending request is cleared in every case, including denial and request codes handled
		// by the superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed. An EXPANDED status re-runs the expansion; a
		// SAVED status reloads the file with a 24-hour maximum age.
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Audio223107_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
		// retainingConfig stays true until the next onPause clears it.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys match the ones onCreate reads back. The scroll offset is stored only while the
	 * dialog is showing and its view exists; otherwise the key is absent and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
		outState.putBoolean("StartProgressWhenActionReady", progressWanted);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Each start requests at most one bind: the flag blocks a second request until onStop
		// clears it.
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceConnected && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent startIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// bindService returns true once the bind has been started, so cacheBound is already
			// true before the connection arrives, and onStop can unbind either way.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers are registered only while null; onStop unregisters them and sets them back to
		// null, which keeps registrations paired.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.Audio223107.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223107.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223107.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223107.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Runs before the service connects, which shows the disabled no_track state until
		// onServiceConnected updates the UI.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The playlist is saved only for expandable playlists and only while the manager is not
		// already saving or expanding.
		if (playlistExpandable && !Audio223107_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also covers a bind that was requested but has not connected yet.
		if (serviceConnected || serviceBindRequested) {
			unbindService(playerConnection);
			serviceConnected = false;
			serviceBindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped so the next start looks them up again.
		titleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int rgb, int textColor) {
		// An rgb of -1 leaves the control background alone. The text color is passed through,
		// where -1 makes applyToolbarColors derive colors from the theme.
		if (rgb != -1) {
			toolbarColor = rgb;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Installs playlists delivered by the manager and stops the refresh spinner when an expansion
	 * ends.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223107.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the visible playlist is replaced: true when the service has no
				// playlist or its playlist matches the old visible one, and only then is the new
				// list handed to the service below.
				boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeat_mode = getRepeatMode();
				Playlist.ShuffleMode shuffle_mode = getShuffleMode();
				Playlist loaded_playlist = Audio223107_PlaylistManager.getLoadedPlaylist();
				if (loaded_playlist != null) {
					playlist = loaded_playlist;
					// The saved modes override the modes stored in the loaded file.
					playlist.repeatMode = repeat_mode;
					playlist.shuffleMode = shuffle_mode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					// A loaded playlist is saved again here; an expanded one is not, because
					// expandPlaylist already asks the manager to save after expanding.
					savePlaylist();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
				}
			} else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the default playlist
				expandPlaylist();
			} else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223107.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeat_mode = getRepeatMode();
				Playlist.ShuffleMode shuffle_mode = getShuffleMode();
				Playlist loaded_playlist = Audio223107_PlaylistManager.getLoadedPlaylist();
				if (loaded_playlist != null) {
					playlist = loaded_playlist;
					playlist.repeatMode = repeat_mode;
					playlist.shuffleMode = shuffle_mode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				stopRefreshSpinner();
			} else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223107.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223107.PlaylistManager.broadcast.ERROR".equals(action)) {
				// valueOf throws IllegalArgumentException for a status name that is not a
				// PlaylistStatus. Only ERROR_EXPANDING triggers an action.
				String status_name = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.STATUS");
				if (status_name != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(status_name);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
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
	 * Reflects the service's local broadcasts on the toolbar controls while the service plays this
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Ignore broadcasts regarding other playlists
			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED".equals(action)) {
				String state_name = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.STATE");
				intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
				// A state extra that names no PlaybackState makes valueOf throw. Preparing shows
				// the pause button and zeroes the time. Stopped resets the bar and blanks a live
				// title. Playing runs a full refresh, which restarts the poll. Paused starts the
				// blink.
				switch (AudioService.PlaybackState.valueOf(state_name)) {
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopTimeBlink();
						// We're not playing anything, so don't display live content
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;
					default:
						break;
				}
				// The list is redrawn after every state change, so the rows show the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String now_playing_text = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. A stopped service blanks the title unless it
				// already shows no_track.
				if (now_playing_text == null || now_playing_text.length() == 0) {
					now_playing_text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					// We're not playing anything, so don't display live content
					now_playing_text = "";
				}
				setTitleText(now_playing_text);
			} else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do here
			} else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR".equals(action)) {
				String error_message = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.ERROR_MESSAGE");
				// A non-null error message replaces the title text.
				if (error_message != null) {
					setTitleText(error_message);
				}
			}
		}
	}

	/**
	 * Runs a cache sync once both the cache service and the playlist are there, unless one is
	 * still running.
	 */
	private void startCacheSync() {
		if (audioCacheService != null && playlist != null && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Runs on a worker thread and brings the cache service's flags and states for each row into
	 * line with the files on disk and with the player. activity must be set before execute, as
	 * startCacheSync does, because doInBackground reads the activity's fields. It returns a
	 * Boolean telling onPostExecute whether to redraw.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio223107 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean list_changed = false;
			Playlist current_playlist = activity.playlist;
			AudioService current_service = activity.audioService;

			// Only items the cache service knows are fixed. A downloaded flag is cleared when
			// caching is off or the file is missing. A DOWNLOADED status without the flag gets the
			// flag when the file is present, and otherwise falls back to NONE. The loops stop
			// early once the task is cancelled.
			if (current_playlist != null && activity.audioCacheService != null) {
				// Update the list UI with the status of cached files
				boolean allow_cache = CachePolicy.isCachingEnabled();
				boolean allow_autodownload = CachePolicy.isAutoDownloadEnabled();
				if (current_service != null) {
					boolean playing = current_playlist.matches(current_service.getPlaylist());
					AudioItem current_item = playing ? current_service.getCurrentItem() : AudioItem.empty();
					int count = current_playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = current_playlist.getItem(i);
						if (item != null) {
							String item_uri = item.uri;
							boolean item_is_current = item.matches(current_item);
							if (activity.audioCacheService.isItemAvailable(item_uri)) {
								CacheItem cache_item = activity.audioCacheService.getItem(item_uri);
								if (cache_item.downloaded) {
									if (!(allow_cache && activity.isCachedFilePresent(cache_item.fileName))) {
										// Fix up the state of the cached flag if needed
										activity.audioCacheService.setItemFlag(item_uri, false);
										list_changed = true;
									}
								} else if (cache_item.status == CacheItem.CacheState.DOWNLOADED) {
									if (allow_cache && activity.isCachedFilePresent(cache_item.fileName)) {
										// Fix up the state of the cached flag if needed
										activity.audioCacheService.setItemFlag(item_uri, true);
									} else {
										// Fix up the state of the cached status
										activity.audioCacheService.setItemStatus(item_uri, CacheItem.CacheState.NONE);
									}
									list_changed = true;
								}
								CacheItem.CacheState cache_state = cache_item.status;
								// A QUEUED item is downloaded when auto-download is on and the
								// item is cacheable and not a live stream. A PLAYING or STREAMING
								// state left on a row that is not the current one becomes STOPPED.
								if (allow_autodownload && cache_state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if ((cache_state == CacheItem.CacheState.PLAYING || cache_state == CacheItem.CacheState.STREAMING) && (!playing || !item_is_current)) {
									activity.audioCacheService.setItemStatus(item_uri, CacheItem.CacheState.STOPPED);
									list_changed = true;
								}
							}
							// The current row gets STREAMING or PLAYING while the service plays,
							// or PAUSED while it is paused. Any other service state leaves the row
							// unchanged.
							if (playing && item_is_current) {
								CacheItem.CacheState state;
								if (current_service.isPlaying()) {
									if (current_service.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!current_service.isPaused()) {
										continue;
									}
									state = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemStatus(item_uri, state);
								list_changed = true;
							}
						}
					}
				} else {
					// Without a player service, only the downloaded-flag and status repairs run.
					int count = current_playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = current_playlist.getItem(i);
						if (item != null) {
							String item_uri = item.uri;
							if (activity.audioCacheService.isItemAvailable(item_uri)) {
								CacheItem cache_item = activity.audioCacheService.getItem(item_uri);
								if (cache_item.downloaded) {
									if (allow_cache && activity.isCachedFilePresent(cache_item.fileName)) {
										continue;
									}
									// Fix up the state of the cached flag if needed
									activity.audioCacheService.setItemFlag(item_uri, false);
								} else {
									if (cache_item.status != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (allow_cache && activity.isCachedFilePresent(cache_item.fileName)) {
										activity.audioCacheService.setItemFlag(item_uri, true);
									} else {
										// Fix up the state of the cached status
										activity.audioCacheService.setItemStatus(item_uri, CacheItem.CacheState.NONE);
									}
								}
								list_changed = true;
							}
						}
					}
				}
			} else if (current_playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return list_changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the main thread, and redraws only when something changed and the task was not
		 * cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean list_changed = (Boolean) result;
			if (!isCancelled() && list_changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
