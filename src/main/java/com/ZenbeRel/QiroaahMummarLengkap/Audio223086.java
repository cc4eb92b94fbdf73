/*
 * Shows a list of audio tracks with a transport bar (play, pause, previous, next, shuffle, repeat,
 * seek bar, times and title), and drives playback by sending intents to a bound AudioService. The
 * playlist comes either straight from resource arrays or, when expandable, from
 * Audio223086_PlaylistManager, which is started with LOAD, EXPAND or SAVE intents and answers with
 * local broadcasts that PlaylistManagerReceiver turns into a new playlist. Player state comes back
 * through AudioServiceReceiver broadcasts and through direct calls on the bound service. A
 * CacheSyncTask keeps AudioCacheService entries for the list in step with files on disk and with
 * the player. Both services are bound in onStart and released in onStop, and the row context menu
 * adds ringtone, share, download and track-info actions that pass through permission checks and
 * dialogs.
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

public class Audio223086 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Last toolbar colour from onToolbarSwatchReady, also painted behind the music controls.
	 */
	private int toolbarColor;
	private LocalBroadcastManager localBroadcastManager;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh starts before the options menu exists, so onCreateOptionsMenu can expand
	 * the refresh action later; saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; it is true for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the resource track list needs the playlist manager to expand it; decides in
	 * onCreate between loading through the manager and building the list directly.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to start once both the list and the service are ready, and is cleared after
	 * the first attempt; onCreate sets it to false.
	 */
	private boolean autoPlayOnLoad;
	private AudioService audioService;
	/**
	 * Resource id of the app name, -1 until onCreate resolves it; used in share text when a track
	 * yields none.
	 */
	int appId = -1;
	/**
	 * The list shown by the adapter; when it matches the service's list, the service's instance
	 * can replace it so both share one cursor and state.
	 */
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Last text passed to setTrackTitle; compared with the no_track string to decide whether the
	 * title should be refreshed or blanked, and saved across recreation.
	 */
	private String statusText;

	/**
	 * One Toast reused by showToast, so a new message replaces the one on screen instead of
	 * queuing behind it.
	 */
	private Toast toast = null;
	/**
	 * Text colours for the controls; applyTheme overwrites these defaults from the toolbar theme
	 * or the swatch.
	 */
	private int primaryColor = 0xDFFFFFFF, secondaryColor = 0xDFFFFFFF;

	private CacheStatus cacheStatus;

	private AudioCacheService audioCacheService;
	/**
	 * Set from bindService's return in onStart and again on connection; onStop unbinds only when
	 * it is true.
	 */
	private boolean cacheBound;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Binding to the cache service; on connection it points the service at the shared cache file
	 * and starts a sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// setCurrentFile runs before mergeAndDeleteFile, and startCacheSync comes last so the
			// sync sees the service after both calls.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteFile("Audio223086_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// Dropping the status here and clearing cacheBound makes onStop skip the unbind for a
			// service that is already gone.
			cacheStatus = null;
		}
	};

	/**
	 * serviceBound turns true on connection; bindRequested turns true when a bind is issued, so
	 * onStart and playTrack do not bind twice while a connection is pending, and onStop unbinds
	 * when either is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private ServiceConnection playerConnection = new ServiceConnection() {
		// On connection the controls are refreshed first, then the activity and service settle on
		// one playlist: an empty service gets this list, a matching service list replaces this one
		// (and the adapter's), and a different list is left playing. A pending auto-play then runs
		// once, with autoPlayTrack taking precedence over autoPlayOnLoad and both cleared. The
		// shuffle and repeat icons are redrawn last.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			updateControls();

			// A paused player on this list starts the blinking time label right away, as a Paused
			// STATE_CHANGED broadcast would.
			if (audioService != null && isCurrentPlaylistPlaying()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					// Resetting errorCount and the resume flag gives the service a fresh start on
					// the list it now holds.
					audioService.errorCount = 0;
					audioService.setResumePending(false);
				} else {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.errorCount = 0;
						audioService.setResumePending(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnLoad = false;
				} else if (autoPlayOnLoad) {
					playTrack(0);
					autoPlayOnLoad = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;
	/**
	 * Read from PodcastPreferences in onStart; the intents built here pass player type 0
	 * explicitly.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	// Makes the current time label blink while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (labelVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// Flipping after each change makes the label alternate between visible and
				// invisible on every tick of the timer.
				labelVisible = !labelVisible;
			}
		}
	});
	private boolean labelVisible = false;

	/**
	 * Shared by all instances; isParentReachable asks it whether the "material" parent is
	 * reachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Track index from the AutoPlayTrack intent extra on a fresh start, -1 for none; consumed by
	 * updateList or the player connection, whichever can play first.
	 */
	private int autoPlayTrack = -1;

	/**
	 * State of the track-info dialog (id 2): filled by showTrackInfo, written to the saved-state
	 * bundle and read back in onCreate so the dialog can be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info lookup is in progress; it is saved with the instance state, and onCreate
	 * treats a restored one as a lookup to finish.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * Running lookup task, cancelled in onDestroy or when progress dialog 3 is cancelled.
	 */
	MetadataTask metadataTask;
	private View trackInfoView;
	/**
	 * URI of the last live stream whose lookup returned no info; isChangedHtml compares against it
	 * so that stream is not looked up again. Marked volatile; the lookup listener writes it.
	 */
	volatile String lastHtml;
	/**
	 * True while dialog 2 is meant to be visible; its OK button and cancel clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retaining;

	/**
	 * Passing -1 derives the primary text colour from the toolbar_theme attribute; any other value
	 * is used as is, and with -1 and no such attribute primary keeps its previous value. Secondary
	 * starts equal to primary and is recomputed from the theme when the attribute exists. Play,
	 * pause, title, times, previous and next take primary; shuffle and repeat take secondary,
	 * which updateShuffleIcon and updateRepeatIcon reuse to mark an off mode.
	 */
	private void applyTheme(int color) {
		if (color == -1) {
			int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeResId));
			}
		} else {
			primaryColor = color;
		}
		secondaryColor = primaryColor;

		int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeResId), primaryColor);
		}

		ImageView playButtonImage = (ImageView)findViewById(R.id.play);
		if ( playButtonImage != null ) {
			playButtonImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButtonImage = (ImageView)findViewById(R.id.pause);
		if ( pauseButtonImage != null ) {
			pauseButtonImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView)findViewById(R.id.track_title);
		if ( titleText != null ) {
			titleText.setTextColor(primaryColor);
		}
		TextView timeText = (TextView)findViewById(R.id.time_current);
		if ( timeText != null ) {
			timeText.setTextColor(primaryColor);
		}
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if ( prevButton != null ) {
			prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if ( nextButton != null ) {
			nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
		if ( shuffleButton != null ) {
			shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if ( repeatButton != null ) {
			repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		// This local holds the total-time view (time_total); the currentTimeView field is not
		// touched here.
		TextView currentTimeView = (TextView)findViewById(R.id.time_total);
		if ( currentTimeView != null ) {
			currentTimeView.setTextColor(primaryColor);
		}
	}

	/**
	 * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so it is treated
	 * as allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}
	/**
	 * Checks run in order: mounted external storage, a loaded playlist, a valid item, not a live
	 * stream, and for the ringtone type a phone radio; each failure shows a long toast. On success
	 * SetRingtoneService is started with the item, the playlist folder and the RingtoneManager
	 * type. Example: TYPE_NOTIFICATION on a device without telephony still goes ahead, while
	 * TYPE_RINGTONE there shows unable_to_set_ringtone_on_wifi.
	 */
	private void setAsSound(int position, int type) {
		if (hasExternalStorage()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG);
						toast.show();
					} else {
						if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
							toast.show();
						}
					}
				} else {
					Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					toast.show();
				}
			} else {
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		} else {
			Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * kind 1, 2 and 3 mean ringtone, notification and alarm and double as the permission request
	 * code, so onRequestPermissionsResult can map the answer back; the row position goes into
	 * pendingPosition because the result carries only the code. With the permission missing a
	 * rationale dialog may come first; with it granted the sound is set at once and the pending
	 * pair cleared.
	 */
	private void handleStoragePermission(final int kind, final int position) {
		this.pendingRequestCode = kind;
		this.pendingPosition = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio223086.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Declining clears the pending pair so a later result cannot act
								// on a stale position.
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				};
				this.showConfirmDialog(message, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, kind);
			}
		} else {
			switch (kind) {
				case 1:
					this.setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					this.setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					this.setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			this.pendingRequestCode = -1;
			this.pendingPosition = -1;
		}
	}
	/**
	 * A missing TelephonyManager counts as having phone service; otherwise any phone type other
	 * than PHONE_TYPE_NONE does.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager == null) {
			return true;
		}
		int phoneType = telephonyManager.getPhoneType();
		return phoneType != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Only the MEDIA_MOUNTED state counts; read-only mounts and removed media give false.
	 */
	private static boolean hasExternalStorage() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Maps the three RingtoneManager types to display names for toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * maxAgeMillis goes to the manager together with the playlist file name; onCreate passes
	 * 86400000 (one day) or 0, and onRestart one day. The answer arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223086.PlaylistManager.action.LOAD", null, this, Audio223086_PlaylistManager.class);
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", "Audio223086_playlist.json");
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * A playlist built from name, source, shuffle and repeat modes and this activity's class is
	 * published through setCurrentPlaylist before the service starts. The intent passes the
	 * resource ids of the file, title, description and type arrays, with a request to save
	 * afterwards. startRefreshing shows progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223086.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio223086_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio223086/playlist_0";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();

		Audio223086_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio223086_track_files);
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio223086_track_titles);
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio223086_track_descriptions);
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio223086_track_types);
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", "Audio223086_playlist.json");
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		this.startRefreshing();
	}

	/**
	 * The list to save is handed over through the static setCurrentPlaylist before the intent
	 * starts, since the intent itself carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223086.PlaylistManager.action.SAVE", null, this, Audio223086_PlaylistManager.class);
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", "Audio223086_playlist.json");
		Audio223086_PlaylistManager.setCurrentPlaylist(this.playlist);

		startService(intent);
	}

	/**
	 * True only for a non-null value that differs from lastHtml, so a null URI never counts as
	 * changed. Example: after stream U gave no info, lastHtml is U and isChangedHtml(U) is false.
	 */
	private boolean isChangedHtml(String currentHtml) {
		return currentHtml != null && !currentHtml.equals(lastHtml);
	}

	/**
	 * Runs a cache sync once both the cache service and the playlist are there, unless one is
	 * still running.
	 */
	private void startCacheSync() {
		// Called from the cache connection and from updateList, so whichever of service and
		// playlist arrives last starts the sync; a task that has not finished blocks a new one.
		if (audioCacheService != null && playlist != null && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	// Brings the cache entries of the playlist in line with the files on disk and the player's state.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set before execute; the background step reads this activity's playlist and services
		 * through it.
		 */
		Audio223086 activity;
		/**
		 * Runs off the main thread and returns whether any cache entry changed. For each item
		 * known to the cache, a downloaded flag whose file is gone is cleared, and a DOWNLOADED
		 * status without the flag gets the flag when the file exists or goes back to NONE. With
		 * caching disabled no file counts as existing, so every downloaded flag is cleared. QUEUED
		 * items are downloaded when auto-download is on, and the item the player is on gets
		 * STREAMING, PLAYING or PAUSED. Without a bound player only the file checks run.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			boolean anyChanged = false;
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;

			if (playlist == null || activity.audioCacheService == null) {
				if (playlist != null && activity.audioCacheService == null) {
					AudioCacheService service = activity.audioCacheService;
				}
				return Boolean.FALSE;
			}

			boolean syncCacheStatus = CachePolicy.isCachingEnabled();
			boolean syncAutoFlag = CachePolicy.isAutoDownloadEnabled();

			if (audioService != null) {
				boolean currentListPlaying = playlist.matches(audioService.getPlaylist());
				// When another list is playing, AudioItem.empty() stands in so that no item of this
				// list counts as current.
				AudioItem playingItem = currentListPlaying ? audioService.getCurrentItem() : AudioItem.empty();
				int size = playlist.size();
				for (int i = 0; i < size && !isCancelled(); i++) {
					AudioItem item = playlist.getItem(i);
					if (item == null) {
						continue;
					}

					String url = item.uri;
					boolean itemIsCurrent = item.matches(playingItem);
					// Entries the cache does not know are skipped here, though the current-item
					// step below still runs for them.
					if (activity.audioCacheService.isItemAvailable(url)) {
						CacheItem cacheItem = activity.audioCacheService.getItem(url);
						if (cacheItem.downloaded) {
							boolean fileExists = syncCacheStatus && activity.audioCacheService != null && cacheItem.fileName != null &&
									cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
							if (!fileExists) {
								activity.audioCacheService.setItemFlag(url, false);
								anyChanged = true;
							}
						} else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
							boolean fileExists = syncCacheStatus && activity.audioCacheService != null && cacheItem.fileName != null &&
									cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
							if (fileExists) {
								activity.audioCacheService.setItemFlag(url, true);
							} else {
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
							}
							anyChanged = true;
						}

						CacheItem.CacheState cacheStatus = cacheItem.status;
						if (syncAutoFlag && cacheStatus == CacheItem.CacheState.QUEUED) {
							// Live streams and non-cacheable items stay queued without a download.
							if (item.isCacheable() && !item.type.isLiveStream()) {
								activity.audioCacheService.download(item.uri);
							}
						} else if (cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING) {
							// Any PLAYING or STREAMING entry that is not the player's current item
							// on this list becomes STOPPED.
							if (!currentListPlaying || !itemIsCurrent) {
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
								anyChanged = true;
							}
						}
					}
					// Runs for the current item even when isItemAvailable was false above.
					if (currentListPlaying && itemIsCurrent) {
						AudioCacheService nextService;
						CacheItem.CacheState nextState;
						if (audioService.isPlaying()) {
							if (audioService.isStreaming()) {
								nextService = activity.audioCacheService;
								nextState = CacheItem.CacheState.STREAMING;
							} else {
								nextService = activity.audioCacheService;
								nextState = CacheItem.CacheState.PLAYING;
							}
						} else if (audioService.isPaused()) {
							nextService = activity.audioCacheService;
							nextState = CacheItem.CacheState.PAUSED;
						} else {
							// A player that is neither playing nor paused leaves the current
							// item's status as it is.
							continue;
						}
						nextService.setItemStatus(url, nextState);
						anyChanged = true;
					}
				}
			} else {
				// Without a player there is no current item, so only the downloaded flags and
				// DOWNLOADED statuses are reconciled with the disk.
				int size = playlist.size();
				for (int i = 0; i < size && !isCancelled(); i++) {
					AudioItem item = playlist.getItem(i);
					if (item != null) {
						String url = item.uri;
						if (activity.audioCacheService.isItemAvailable(url)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							if (cacheItem.downloaded) {
								boolean fileExists = syncCacheStatus && activity.audioCacheService != null && cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
								if (!fileExists) {
									activity.audioCacheService.setItemFlag(url, false);
									anyChanged = true;
								}
							} else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = syncCacheStatus && activity.audioCacheService != null && cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
								if (fileExists) {
									activity.audioCacheService.setItemFlag(url, true);
								} else {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
								anyChanged = true;
							}
						}
					}
				}
			}
			return anyChanged;
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * Rows are redrawn only when the task was not cancelled and reported a change; the cast
		 * relies on doInBackground always returning a Boolean.
		 */
		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Evaluates to "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds the share text. With a title, artist, album and year follow in parentheses: title
	 * "T", artist "A", no album and year "2001" give "T (A, 2001)". Remote items add a space and
	 * their URI. Without a title the URI alone is used, and a null item gives empty text. A
	 * non-empty result is wrapped in listening_to; an empty one is returned as "".
	 */
	private String getNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String title = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String subtitle = "";
					if (hasArtist) {
						subtitle += artist;
						if (hasAlbum) {
							subtitle += ", " + album;
						}
						if (hasYear) {
							subtitle += ", " + year;
						}
					} else if (hasAlbum) {
						subtitle += album;
						if (hasYear) {
							subtitle += ", " + year;
						}
					} else if (hasYear) {
						subtitle += year;
					}
					title += " (" + subtitle + ")";
				}
				if (item.isRemote()) {
					// The title is non-empty in this branch, so a remote item always gets a space
					// before its URI: title "T (A)" with uri U gives "T (A) U".
					text = title.length() > 0 ? title + " " : title;
					text += item.uri;
				} else {
					text = title;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				text = item.uri;
			}
		}
		// listening_to is a format string that receives the text; an empty text is returned
		// unformatted so callers can test for length 0 and fall back.
		return text.length() > 0 ? getString(R.string.listening_to, text) : text;
	}

	/**
	 * Preference file holding REPEAT_MODE and PLAYLIST_MODE, opened in mode 0 (private).
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.ZenbeRel.QiroaahMummarLengkap.AudioActivity", 0);
	}

	/**
	 * The saved preference wins. The playlist and then the service are consulted only when
	 * getSavedRepeatMode returns null, which happens only if getSharedPreferences returns null,
	 * because the preference read itself defaults to OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * An unsaved mode reads as OFF; a stored name that is not a RepeatMode constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			String repeatModeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			return Playlist.RepeatMode.valueOf(repeatModeStr);
		}
		return null;
	}

	/**
	 * Same order as getRepeatMode: saved PLAYLIST_MODE, then the playlist, then the service, then
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * A missing preference reads as SEQUENTIAL; unknown names throw from valueOf.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			String shuffleModeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			return Playlist.ShuffleMode.valueOf(shuffleModeStr);
		}
		return null;
	}

	/**
	 * True when the service holds a list matching this one, whatever its playback state; false
	 * without a bound service or a playlist.
	 */
	private boolean isCurrentPlaylistPlaying() {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			return playlist.matches(servicePlaylist);
		}
		return false;
	}

	/**
	 * Restores the row index saved by saveListPosition from the activity's private preferences, 0
	 * when none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = this.getPreferences(Audio223086.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * The first fully visible row is stored, with -1 (no such row) saved as 0. The playlist's
	 * player state and current index are written alongside, and commit writes synchronously before
	 * onPause returns.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = this.getPreferences(Audio223086.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", listIndex);
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * With the refresh item present its action view is expanded now; otherwise the flag makes
	 * onCreateOptionsMenu expand it once the item exists.
	 */
	private void startRefreshing() {
		boolean callStart = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			callStart = false;
		}
		this.startProgressWhenReady = callStart;
	}

	/**
	 * Collapses the refresh action if it exists and clears the pending flag, so a later menu
	 * rebuild does not restart it.
	 */
	private void stopRefreshing() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		this.startProgressWhenReady = false;
	}

	/**
	 * Creates the adapter on the first call and afterwards swaps the playlist into it, then
	 * restores the scroll row and starts a cache sync. A pending auto-play fires only if the
	 * player is stopped, or paused on another list; a playing player is left alone. autoPlayTrack
	 * is cleared after one attempt either way, and without a service or playlist both requests
	 * stay pending for the service connection.
	 */
	private void updateList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio223086));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		this.restoreListPosition();
		this.startCacheSync();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
				boolean serviceIsStopped = audioService.isStopped();
				if (serviceIsStopped || (audioService.isPaused() && !playlistsMatch)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayOnLoad) {
				boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
				boolean serviceIsStopped = audioService.isStopped();
				if (serviceIsStopped || (audioService.isPaused() && !playlistsMatch)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayOnLoad = false;
		}
	}

	// Hands a freshly loaded playlist to the player, keeping its current track where the lists match.
	private void syncServicePlaylist(Playlist newList) {
		// When the service holds this activity's own playlist object (isSame), no index search is
		// done. When it holds another list whose tracks do not match newList, the service is left
		// untouched. Otherwise the service list's index is kept if its item is still the player's
		// current item, else that item is looked up in newList by object and then by URI, and an
		// invalid result is skipped. The player state is copied onto newList before setPlaylist,
		// and a service with no list gets newList directly.
		if (audioService != null && newList != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareComparison();
				if (!servicePlaylist.isSame(playlist)) {
					if (!servicePlaylist.matches(newList)) {
						return;
					}
					int rerenderPosition = servicePlaylist.getCurrentIndex();
					// Example: the service list's index is 4 but item 4 is no longer the player's
					// current item; that item is found in newList at 2, so newList's current index
					// becomes 2.
					if (rerenderPosition == -1 || !AudioItem.areSame(servicePlaylist.getItem(rerenderPosition), audioService.getCurrentItem())) {
						AudioItem clickedItem = audioService.getCurrentItem();
						if (clickedItem != null) {
							rerenderPosition = newList.indexOf(clickedItem);
							if (rerenderPosition == -1) {
								rerenderPosition = newList.indexOfUri(clickedItem.uri);
							}
						} else {
							rerenderPosition = -1;
						}
					}

					if (newList.isValidIndex(rerenderPosition)) {
						newList.setCurrentIndex(rerenderPosition);
					}
				}

				newList.playerState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.errorCount = 0;
		}
	}

	/**
	 * SHUFFLE keeps the drawable and tints it primary; SEQUENTIAL and anything else reset the
	 * drawable and tint it secondary.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if ( shuffleButton != null ) {
			switch (shuffleMode) {
				case SHUFFLE:
					shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * This playlist is reshuffled on SHUFFLE. The service's list gets the mode too but is shuffled
	 * only when its tracks differ from this list's, so a shared track set is not shuffled twice.
	 * The mode is saved under PLAYLIST_MODE, where getShuffleMode reads it first, and a non-empty
	 * msg is toasted.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean playlistsMatch = playlist != null && servicePlaylist.sameTracks(playlist);
				if (!playlistsMatch) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = this.getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			this.showToast(msg);
		}
	}
	/**
	 * Keeps the pending kind and position, then on OK opens the system screen for this package's
	 * write-settings grant with request code 50; onActivityResult checks canWriteSettings again
	 * and continues with handleStoragePermission.
	 */
	private void requestWriteSettings(final int kind, final int position) {
		this.pendingRequestCode = kind;
		this.pendingPosition = position;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ZenbeRel.QiroaahMummarLengkap"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingPosition = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		};
		String requestMessage = getString(R.string.write_settings_permission_request);
		this.showConfirmDialog(requestMessage, listener, cancelListener);
	}
	/**
	 * Both buttons share one listener, which tells them apart by its which argument; a cancel goes
	 * to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * The playing flag is forced false when the service is on another list, so this screen shows
	 * play rather than pause for another list's playback; exactly one of play and pause is
	 * visible.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		isPlaying = isPlaying && isCurrentPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Stops blinking and leaves the label visible; nothing happens before the time view has been
	 * found.
	 */
	private void resetBlink() {
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The views used by these setters are looked up on first use and cached; onStop drops
	 * titleView and seekBar so they are found again.
	 */
	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * statusText is updated even when the title view cannot be found, so the saved state still
	 * holds the text.
	 */
	private void setTrackTitle(String trackTitle) {
		this.statusText = trackTitle;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(trackTitle);
		}
	}

	/**
	 * Marks position as current on this playlist, then plays it only if the adapter has an item
	 * there and the service is bound: the service gets this list and a play intent with
	 * TRACK_INDEX. titleView is cleared so the next updateControls treats it as missing and
	 * fetches the title from the service. recyclerView must already exist.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
		AudioItem item = listAdapter != null ? ((PlaylistAdapter) listAdapter).getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setResumePending(false);

			Context context = this;
			Class<? extends AudioService> serviceClass = audioService.getClass();
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, context, serviceClass);
			serviceIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", position);
			startService(serviceIntent);

			titleView = null;

			if (!serviceBound) {
				bindRequested = true;
				// Without a connection the same play intent is used to bind, and the connection
				// callback then refreshes the controls.
				this.bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	/**
	 * Applies the mode to the service and the playlist, redraws the icon, stores REPEAT_MODE and
	 * toasts a non-empty msg; with neither service nor playlist the mode still takes effect
	 * through the saved preference.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			this.showToast(msg);
		}
	}

	/**
	 * ALL_TRACKS and ONE_TRACK are tinted primaryColor and OFF the secondary colour; in the
	 * ALL_TRACKS case the second setColorFilter replaces the colorPrimary filter set just before
	 * it.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (repeatMode) {
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Enables the seek bar only while the service holds this list. When the player is prepared the
	 * bar's max is the duration, the title is fetched from the service if missing or no_track, and
	 * current and total times are shown with -1 drawn as 0:00. progressUpdater is scheduled one
	 * second later while playing. Otherwise everything resets to 0:00 and no_track, blinking stops
	 * and rows are redrawn. Nothing happens when the layout has no seek bar.
	 */
	private void updateControls() {
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				this.seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					this.seekBar.setMax(audioService.getDuration());
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					String progress = "0:00";
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						this.seekBar.setProgress(seekPosition);
						progress = TimeFormatter.format(seekPosition);
					} else {
						this.seekBar.setProgress(0);
					}
					this.setCurrentTime(progress);

					int totalDuration = audioService.getDuration();
					progress = "0:00";
					if (totalDuration != -1) {
						progress = TimeFormatter.format(totalDuration);
					}
					this.setTotalTime(progress);

					if (audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				// The seek listener is replaced on every call, so there is one listener at a time.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(android.widget.SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only on this list; progress set from code also
						// fires this callback and must not seek.
						if (fromUser) {
							if (audioService != null) {
								if (isCurrentPlaylistPlaying()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStopTrackingTouch(android.widget.SeekBar seekBar) {
					}
				});
				boolean isPlaying = audioService.isPlaying();
				this.updatePlayButtons(isPlaying);
			} else {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayButtons(false);
				this.setCurrentTime("0:00");
				this.setTotalTime("0:00");
				this.setTrackTitle(getString(R.string.no_track));
				this.resetBlink();
				RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Refreshes the bar and time once a second and reposts itself only while the service reports
	 * playing, so the loop ends by itself at pause or stop. A -1 position is written to the bar as
	 * is and shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}
					boolean isPlaying = audioService.isPlaying();
					if (isPlaying) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Request 50 comes from the write-settings screen opened by requestWriteSettings; if writing
	 * is now allowed the saved kind and position resume the storage step, else the pending pair is
	 * dropped. Every code is also passed to the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingPosition != -1) {
						handleStoragePermission(pendingRequestCode, pendingPosition);
					}
				} else {
					pendingRequestCode = -1;
					pendingPosition = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Play hands the list to the service and starts its current index, 0 with no playlist.
	 * Previous and next go to the service when it holds this list; otherwise they move this list's
	 * cursor without playing and redraw rows. Shuffle toggles between SEQUENTIAL and SHUFFLE, and
	 * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		Context context;
		Class<? extends AudioService> serviceClass;
		Intent serviceIntent;
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", currentIndex);
				intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				context = this;
				serviceClass = audioService.getClass();
				serviceIntent = new Intent(audioService.getPauseAction(), null, context, serviceClass);
				startService(serviceIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				context = this;
				serviceClass = audioService.getClass();
				serviceIntent = new Intent(audioService.getStopAction(), null, context, serviceClass);
				startService(serviceIntent);
			}
		} else if (id == R.id.prev) {
			boolean isPlaying = isCurrentPlaylistPlaying();
			if (isPlaying) {
				context = this;
				// isCurrentPlaylistPlaying being true means audioService is non-null here.
				serviceClass = audioService.getClass();
				serviceIntent = new Intent(audioService.getPreviousAction(), null, context, serviceClass);
				startService(serviceIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			} else {
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		} else if (id == R.id.next) {
			boolean isPlaying = isCurrentPlaylistPlaying();
			if (isPlaying) {
				context = this;
				serviceClass = audioService.getClass();
				serviceIntent = new Intent(audioService.getNextAction(), null, context, serviceClass);
				startService(serviceIntent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			} else {
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				String msg = getString(R.string.audio_shuffle_is_on);
				setShuffleMode(shuffleMode, msg);
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				String msg = getString(R.string.audio_shuffle_is_off);
				setShuffleMode(shuffleMode, msg);
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					String msg = getString(R.string.repeating_current_song);
					setRepeatMode(repeatMode, msg);
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					String msg2 = getString(R.string.repeating_all_songs);
					setRepeatMode(repeatMode, msg2);
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					String msg3 = getString(R.string.repeat_is_off);
					setRepeatMode(repeatMode, msg3);
					break;
			}
		}
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		this.playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio223086_activity_title);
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
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The item id carries the row position and the group id the action, as set by
	 * onCreateContextMenu, and id -1 goes to the superclass. Groups 1 to 3 set sounds, 4 shares, 6
	 * opens track info through progress dialog 3, 11 to 13 download and play, download, and
	 * cancel, 14 and 15 play, 16 and 17 pause and stop the row when it is the current track of the
	 * list being played, 18 restarts from zero and 19 deletes the cached copy.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		Context context;
		Class<? extends AudioService> serviceClass;
		Intent serviceIntent;
		switch (item.getGroupId()) {
			case 1:
				if (showRingtoneMenu) {
					// Write-settings is checked before storage, so a missing grant first sends the
					// user to the settings screen and the storage step runs on return.
					if (canWriteSettings()) {
						this.handleStoragePermission(1, position);
					} else {
						this.requestWriteSettings(1, position);
					}
				}
				break;
			case 2:
				if (showNotificationMenu) {
					if (canWriteSettings()) {
						this.handleStoragePermission(2, position);
					} else {
						this.requestWriteSettings(2, position);
					}
				}
				break;
			case 3:
				if (showAlarmMenu) {
					if (canWriteSettings()) {
						this.handleStoragePermission(3, position);
					} else {
						this.requestWriteSettings(3, position);
					}
				}
				break;
			case 4:
				if (showShareMenu) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");

							String nowPlaying = getNowPlayingText(audioItem);
							// An item with neither title nor URI yields empty text, so the app
							// name is shared instead.
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to, AppNames.getAppName(this, appId));
							}
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
							toast.show();
						}
					} else {
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						gettingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable()) {
						if (!audioItem.type.isLiveStream()) {
							// RequestCodes.next supplies a code for each PendingIntent; extras are
							// not part of PendingIntent identity, so a distinct code keeps this
							// play intent from being matched with one created for another row.
							int requestCode = RequestCodes.next();

							Intent fileIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.audio.action.PLAY", null, this, AudioService.class);
							fileIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", position);
							fileIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								fileIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_ID", playlist.id);
							}
							fileIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio223086_PlaylistManager.getActionPrefix());

							String title = audioItem.title;
							if (title != null && !title.isEmpty()) {
								fileIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TITLE", title);
							}

							Intent playlistLoadIntent = Audio223086_PlaylistManager.createLoadIntent(this, "Audio223086_playlist.json");
							// The player receives a PendingIntent that loads this screen's saved
							// playlist file, next to the playlist id and the manager's action
							// prefix.
							fileIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));

							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, fileIntent, 0);

							if (pendingIntent != null) {
								// A bound cache service is called directly; otherwise a DOWNLOAD
								// intent carries the URI, AUTOPLAY true and the play
								// PendingIntent.
								if (this.audioCacheService != null) {
									audioCacheService.downloadItem(audioItem.uri, false, true, pendingIntent);
								} else {
									Intent cacheIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(cacheIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
								toast.show();
							}
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					// Same checks as group 11 but a plain download; the intent fallback sets
					// AUTOPLAY false.
					if (audioItem != null && audioItem.isCacheable()) {
						if (!audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri);
							} else {
								Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			case 13:
				if (playlist != null) {
					// Cancelling needs a bound cache service; without one nothing happens.
					if (audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;
			case 14:
			case 15:
				playTrack(position);

				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				if (audioService != null && playlist != null) {
					boolean hasPlaylist = playlist.matches(audioService.getPlaylist());
					boolean playingCurrent = hasPlaylist && playlist.isCurrentIndex(position);
					if (playingCurrent) {
						audioService.errorCount = 0;
						audioService.setResumePending(false);

						context = this;
						serviceClass = audioService.getClass();
						serviceIntent = new Intent(audioService.getPauseAction(), null, context, serviceClass);
						startService(serviceIntent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					boolean hasPlaylist = playlist.matches(audioService.getPlaylist());
					boolean playingCurrent = hasPlaylist && playlist.isCurrentIndex(position);
					if (playingCurrent) {
						audioService.errorCount = 0;
						audioService.setResumePending(false);

						context = this;
						serviceClass = audioService.getClass();
						serviceIntent = new Intent(audioService.getStopAction(), null, context, serviceClass);
						startService(serviceIntent);
					}
				}
				break;
			case 18:
				boolean playlistUpdated = false;

				// For the current track of the list being played, playback seeks to 0 and the
				// stored progress is reset; for any other row only the cache's stored progress is
				// reset, which needs the cache service. Rows are redrawn when either happened.
				if (audioService != null && playlist != null) {
					boolean playingCurrent = playlist.matches(audioService.getPlaylist());
					if (playingCurrent && playlist.isCurrentIndex(position)) {
						audioService.errorCount = 0;
						audioService.setResumePending(false);

						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
						}
						playlistUpdated = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
						playlistUpdated = true;
					}

					if (playlistUpdated) {
						RecyclerView.Adapter listAdapter = this.recyclerView.getAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.uri);
						} else {
							Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", audioItem.uri);
							startService(intent);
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
	 * Controls are inflated and wired before the list, and saved track-info state is restored
	 * before the playlist load picks its max age. The auto-play index is read only on a fresh
	 * start, so recreation does not replay it. When the manager is already loading or expanding no
	 * new request is sent, and an expansion in progress restarts the refresh indicator. Otherwise
	 * an expandable list is loaded through the manager and a plain one is built from the resource
	 * arrays and shown at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Audio223086_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID makes the inflated view keep the id from its own layout instead of taking one
			// from the stub.
			stub.setInflatedId(View.NO_ID);
			View stubView = stub.inflate();
			if (stubView == null) {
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appId == -1) {
			appId = AppNames.getAppNameResId(this);
		}

		boolean needTrackInfoUpdate = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			needTrackInfoUpdate = showingTrackInfo;
			// Keys are read back under the names onSaveInstanceState writes, including
			// "LastBad7Html" for lastHtml.
			lastHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null) {
				needTrackInfoUpdate = true;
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
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = this.getIntent();
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayOnLoad = false;

		if (Audio223086_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				// With no saved state the flags are recomputed here; with saved state they already
				// came from the bundle.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio223086_track_types, R.array.Audio223086_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio223086_PlaylistManager.isExpanding(this)) {
				this.startRefreshing();
			}
		} else {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio223086_track_types, R.array.Audio223086_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// 86400000 ms is one day; 0 is passed when the track-info dialog or its lookup is
				// being restored.
				long maxAgeMillis = !this.showingTrackInfo && !needTrackInfoUpdate ? 86400000L : 0L;
				this.loadPlaylist(maxAgeMillis);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio223086/playlist_0";
				builder = builder.fromResources(this, R.array.Audio223086_track_files, R.array.Audio223086_track_titles, R.array.Audio223086_track_descriptions, R.array.Audio223086_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.activityClassName = getClass().getName();
				playlist = builder.build();
				updateList();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);

		WindowManager windowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if ( display != null ) {
			lastRotation = display.getRotation();
		}
		// -1 asks applyTheme to take colours from the toolbar theme until onToolbarSwatchReady
		// supplies a text colour.
		this.applyTheme(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		// The content ad is loaded again into the same layout once the base class reports the
		// delayed load.
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);
	}

	/**
	 * Cancels a running lookup, stops the blinker and drops the service reference; the binding was
	 * already released in onStop.
	 */
	@Override
	public void onDestroy() {
		if (this.metadataTask != null) {
			this.metadataTask.cancel(true);
			this.metadataTask = null;
		}
		gettingTrackInfoItem = null;
		if (blinker != null) {
			blinker.stop();
		}
		// Code that checks audioService for null skips its service work after this point.
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Dialog 2 shows track info in a newly inflated view and clears showingTrackInfo on OK or
	 * cancel. Dialog 3 is an indeterminate progress dialog whose cancel stops the running lookup
	 * and removes the dialog, so the next showDialog(3) builds it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface di) {
						if (Audio223086.this.metadataTask != null) {
							Audio223086.this.metadataTask.cancel(true);
							Audio223086.this.metadataTask = null;
							Audio223086.this.gettingTrackInfoItem = null;
							Audio223086.this.removeDialog(3);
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
	 * The refresh item is kept only when needRefreshAction is set, and its reference lets
	 * startRefreshing expand it; a refresh requested before the menu existed is started here.
	 * Without the action the item is removed and the reference cleared.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (this.showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				this.startRefreshing();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Each entry uses the action as group id and the row position as item id, which
	 * onContextItemSelected reads back; invalid positions add nothing, and the ringtone entry also
	 * needs phone service.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem track = playlist.getItem(position);
		if (track != null) {
			menu.setHeaderTitle(track.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (showRingtoneMenu && hasPhoneService()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (showNotificationMenu) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (showAlarmMenu) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (showShareMenu) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Stop, refresh, share, goto_current_track and repeat items with a playlist report handled;
	 * the shuffle items, and repeat items without a playlist, also reach the superclass. Refresh
	 * saves the scroll row before expanding so updateList can restore it. Share prefers the
	 * service's now-playing text when it is prepared, with a remote item's URI appended, then this
	 * list's current item, then the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// goto_current_track always answers with the no_current_track toast.
				Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
				toast.show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Context context = this;
					Class<? extends AudioService> serviceClass = audioService.getClass();
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, context, serviceClass);
					startService(serviceIntent);
				}
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				this.setShuffleMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				this.setShuffleMode(shuffleMode, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					this.setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					this.setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					this.setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.refresh:
				this.saveListPosition();
				this.expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
				String nowPlaying = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlaying = getNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppNames.getAppName(this, this.appId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll row and current-track state each time the screen leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		this.saveListPosition();
		this.retaining = false;
	}
	/**
	 * Dialog 2 is filled from the trackInfo fields: a missing title shows track_has_no_title, and
	 * each of artist, album, year, shoutcast and description shows its heading, line and text only
	 * when non-empty. Dialog 3 starts the lookup for gettingTrackInfoItem: live streams run
	 * MetadataTask2 on the URI unless it already gave nothing, assets are opened under the
	 * playlist folder, other files go to FileMetadataTask, and each path ends in showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					String title = trackInfoTitle;
					if (title == null || title.length() == 0) {
						title = getString(R.string.track_has_no_title);
					}
					titleText.setText(title);
				}

				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting the scroll lets the description lay out first, so the saved
							// offset applies to the full height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, Audio223086.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = gettingTrackInfoItem;
			if (item == null) {
				if (handler != null) {
					// With no item to look up, dialog 3 is removed on a later main-loop turn,
					// after this prepare step returns.
					handler.post(new Runnable() {
						@Override
						public void run() {
							Audio223086.this.removeDialog(3);
						}
					});
				}
			} else {
				if (item.type.isLiveStream()) {
					String url = item.uri;
					// Example: if stream U gave no info earlier, lastHtml is U, so this is false
					// and empty info is shown at once.
					if (this.isChangedHtml(url)) {
						gettingTrackInfoItem = item;
						MetadataTask.OnTrackInfoListener listener = new MetadataTask.OnTrackInfoListener() {
							@Override
							public void onTrackInfo(TrackInfo2 info) {
								// remember the stream whose status page gave nothing, so it isn't asked again
								if (info == null || info == TrackInfo2.empty()) {
									lastHtml = item.uri;
								}
								showTrackInfo(item, info);
							}
						};

						MetadataTask2 task = new MetadataTask2(listener);
						metadataTask = task;
						task.execute(new String[]{url});
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					gettingTrackInfoItem = item;
					// A file's lookup shows the item's own title and description (see showTrackInfo).
					TrackInfoCallback listener = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							showTrackInfo(item, TrackInfo2.empty());
						}
					};

					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						metadataTask = task;
						try {
							String path = item.uri;
							String playlistFolder = playlist != null ? playlist.folder : null;

							// Example: folder "f" and uri "a.mp3" open "f/a.mp3"; a null or empty
							// folder opens the uri as is.
							if (playlistFolder != null && !"".equals(playlistFolder)) {
								path = playlistFolder + "/" + path;
							}

							AssetFileDescriptor afd = this.getAssets().openFd(path);

							task.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							gettingTrackInfoItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										Audio223086.this.showTrackInfo(item, null);
									}
								});
							}
						}
					} else {
						FileMetadataTask task = new FileMetadataTask(listener);
						metadataTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			}
		}
	}

	/**
	 * Checks the submenu entries matching the current shuffle and repeat modes; OFF keeps the
	 * repeat_mode_off default.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				MenuItem subMenuItem;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int menuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				subMenuItem = subMenu.findItem(menuItemId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				MenuItem subMenuItem;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						// already set above
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
				}
				subMenuItem = subMenu.findItem(menuItemId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 match the kinds used by handleStoragePermission and act on pendingPosition when
	 * the first grant result is positive; a denial does nothing. The pending pair is cleared for
	 * every code, the superclass's included.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	/**
	 * For expandable lists the manager's stored status decides what happens on return: EXPANDED
	 * runs the expansion again, SAVED reloads with a one-day max age, and other states do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (this.playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Audio223086_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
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

	/**
	 * Marks that the instance is being kept across a configuration change; onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Everything onCreate reads back is written here; the dialog's scroll offset is read from its
	 * view only while the dialog is showing, otherwise no offset is written and onCreate restores
	 * 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if ( scrollView != null ) {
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player with a START intent unless a bind is done or pending, binds the cache
	 * service, registers the three local receivers and refreshes the controls. Each receiver is
	 * created only when its field is null, and onStop nulls them, so there is one registration per
	 * start.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			Intent startIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
			this.bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// cacheBound takes bindService's result, which is true once the bind is accepted,
			// before any connection arrives.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		IntentFilter filter;
		if (audioServiceReceiver == null) {
			filter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			filter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			filter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.Audio223086.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223086.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223086.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223086.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223086.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updateControls();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels a
	 * running cache sync, unbinds both services, unregisters the receivers and forgets cached
	 * views so onStart finds them again. The refresh indicator is collapsed last.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (this.playlistExpandable && !Audio223086_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// bindRequested also leads to an unbind, so a bind still waiting for its connection is
		// released.
		if (serviceBound || bindRequested) {
			this.unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			this.unbindService(cacheConnection);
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

		titleView = null;
		seekBar = null;
		this.stopRefreshing();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * A toolbar colour of -1 leaves the controls' background alone; the text colour, -1 included,
	 * is always passed to applyTheme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbar, int text) {
		if (toolbar != -1) {
			toolbarColor = toolbar;
			LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyTheme(text);
	}
	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		String[] parentClassNamesArray = getResources().getStringArray(R.array.activity_000_classes);
		return parentClassNamesArray;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	/**
	 * Broadcasts are ignored unless the service holds this list. STATE_CHANGED maps the state:
	 * Stopped resets seek and time, shows play and stops blinking; Preparing shows the new title
	 * and pause at 0:00; Playing refreshes the full controls; Paused shows play and starts
	 * blinking; rows are redrawn after each. POSITION_CHANGED moves the bar and time,
	 * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the title. A missing
	 * or unknown STATE string makes valueOf throw.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.STATE");
				intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState audioServiceState = AudioService.PlaybackState.valueOf(stateString);
				switch (audioServiceState) {
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayButtons(false);
						resetBlink();
						// A title reading no_track stays; any other text is blanked on stop.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						resetBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						updateControls();
						updatePlayButtons(true);
						resetBlink();
						break;
					case Paused:
						updatePlayButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
				}

				RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			} else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED".equals(action)) {
				// The update is skipped until updateControls or a Stopped broadcast has found the
				// seek bar.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String stationName = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.NOW_PLAYING_TEXT");
				if (stationName == null || stationName.length() == 0) {
					stationName = getString(R.string.no_track);
				} else {
					// Text arriving while the player is stopped blanks the title, unless the title
					// already reads no_track, in which case the text is shown.
					if (audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
						stationName = "";
					}
				}
				setTrackTitle(stationName);
			} else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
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
	 * changePlaylist is computed before playlist is replaced, so it asks whether the service held
	 * nothing or the old list. LOADED adopts the manager's current playlist, reapplies the saved
	 * modes, syncs the service, redraws list and icons, saves, hands the list to the service when
	 * changePlaylist holds, and refreshes controls and blinking. NOT_LOADED starts an expansion.
	 * EXPANDED does the same adoption without saving or the controls refresh, then stops the
	 * refresh indicator. ERROR stops it only for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223086.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean changePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist currentPlaylist = Audio223086_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updateList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					savePlaylist();

					if (changePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					updateControls();
					if (audioService != null && isCurrentPlaylistPlaying()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223086.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223086.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean changePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist currentPlaylist = Audio223086_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updateList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (changePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				stopRefreshing();
			} else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223086.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223086.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws for a status name that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshing();
							break;
					}
				}
			}
		}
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
	 * Clears the lookup state at once, then posts the dialog work to the main handler so it runs
	 * on the main thread whichever thread calls this. With null or empty info the title is the
	 * item's own and the shoutcast block is empty; otherwise the song title follows the item title
	 * after two line separators, and a five-line block gives status, listeners, peak, maximum and
	 * bitrate. Artist, album and year are set empty, the description comes from the item, the
	 * scroll offset resets to 0 and dialog 2 is shown.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		this.metadataTask = null;
		this.gettingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Audio223086.this.removeDialog(3);

					String trackInfoTitle, trackInfoShoutcast, trackInfoDescription;
					if (info == null || info == TrackInfo2.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String CRLF = System.getProperty("line.separator");
						trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + CRLF + CRLF + info.getSongTitle() : item.title;
						// A streamStatus of 0 shows offline and any other value online.
						trackInfoShoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + CRLF +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + CRLF +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + CRLF +
								getString(R.string.metadata_max_listeners, info.maxListeners) + CRLF +
								getString(R.string.metadata_bitrate, info.bitrate);
					}

					String artist = "";
					String album = "";
					String year = "";

					trackInfoDescription = item.description;

					Audio223086.this.trackInfoTitle = trackInfoTitle;
					Audio223086.this.trackInfoArtist = artist;
					Audio223086.this.trackInfoAlbum = album;
					Audio223086.this.trackInfoYear = year;
					Audio223086.this.trackInfoShoutcast = trackInfoShoutcast;
					Audio223086.this.trackInfoDescription = trackInfoDescription;

					Audio223086.this.trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					Audio223086.this.isChangedHtml(item.uri);
				}
			});
		}
	}
}
