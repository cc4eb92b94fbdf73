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
 * This activity lists a playlist and controls AudioService playback. It binds to the service and
 * registers local receivers in onStart, and releases both in onStop.
 */
public class Audio223142 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	/**
	 * This is shared by all instances and used by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private static boolean enabled = true;

	/** App ID for dynamically retrieving app title */
	int appIndex = -1;

	/** {@link LocalBroadcastManager} for receiving broadcast Intents locally */
	private LocalBroadcastManager broadcastManager;

	/** Receiver for broadcast Intents from {@link AudioService} */
	private AudioServiceReceiver audioReceiver;

	/** Receiver for broadcast Intents from {@link AudioCacheService} */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/** Receiver for broadcast Intents from {@link SetRingtoneService} */
	private SetRingtoneReceiver ringtoneReceiver;

	/** Receiver for broadcast Intents from {@link Audio223142_PlaylistManager} */
	private PlaylistManagerReceiver playlistReceiver;

	/** Current player type */
	private PlayerType playerType = PlayerType.STREAM;

	/** Current playlist */
	private Playlist playlist;

	/** Cache service reference */
	private AudioCacheService cacheService;

	/** Cache status; cleared when the cache service disconnects */
	private CacheStatus cacheStatus;

	/** True while bound to AudioCacheService */
	private boolean cacheBound;

	/** Task for synchronizing playlist items with cache service */
	private CacheSyncTask cacheSyncTask;

	/** True if playlist can be expanded */
	private boolean playlistExpandable;

	/** True if we are saving the current instance of this activity */
	private boolean retainingInstance;

	/** UI list container */
	protected RecyclerView recyclerView;

	/** UI list layout manager */
	protected LinearLayoutManager layoutManager;

	/** Optional refresh menu item */
	private MenuItem refreshItem;

	/** True to start progress animation once the refresh item is available */
	private boolean startProgressWhenReady;

	/** True if there is a playlist and we need to show the refresh button */
	private boolean needRefreshAction;

	/** Position {@link TextView} */
	private TextView positionText;

	/** Total {@link TextView} */
	private TextView totalText;

	/** Title {@link TextView} */
	private TextView titleText;

	/** Title text state; updated whenever setTitleText() is called. */
	private String statusText;

	/** Play {@link ImageButton} */
	private ImageButton playButton;

	/** Pause {@link ImageButton} */
	private ImageButton pauseButton;

	/** Seek {@link SeekBar} */
	private SeekBar seekBar;

	/** Service connection for audio service */
	private AudioService audioService;

	/** True if {@link AudioService} is bound */
	private boolean serviceBound = false;

	/** True if we've bound or are binding to the audio service */
	private boolean bindRequested = false;

	/** Color for action bar swatch from active fragment */
	private int swatchColor;

	/** Stored toolbar color */
	private int accentColor = 0xDFFFFFFF;

	/** Stored indicator color */
	private int indicatorColor = 0xDFFFFFFF;

	/** True if this activity can use ringtone on context menu */
	private boolean ringtoneEnabled = true;

	/** True if this activity can use notification sound on context menu */
	private boolean notificationEnabled = true;

	/** True if this activity can use alarm sound on context menu */
	private boolean alarmEnabled = true;

	/** True if this activity can share items on context menu */
	private boolean shareEnabled = true;

	/** True if Share should be an action item */
	private boolean shareAsAction = true;

	/** Play progress {@link Runnable} */
	private Runnable progressRunnable;

	/** {@link Runnable} for blinking position indicator */
	private BlinkTimer blinkTimer;

	/** Position text blinking on/off */
	private boolean blinkOn = false;

	/** Main {@link Handler} */
	private final Handler handler = new Handler();

	/** Service connection for cache service */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef
					.get();
			cacheBound = true;
			// The current cache file is set before the activity-specific file is merged.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDeleteFile("Audio223142_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Only the status is cleared. cacheService keeps its reference, and callers test
			// cacheService for null, not cacheBound.
			cacheStatus = null;
		}
	};

	/** Pending request code for permission result */
	private int pendingRequestCode = -1;

	/** Pending item index for selected item */
	private int pendingItemIndex = -1;

	/** Reference to toast */
	private Toast toast = null;

	/** A pending audio item; set when the item's info is being retrieved */
	AudioItem pendingItem;

	/** Reference to track info view currently in use */
	View trackInfoView;

	/* TrackInfoView fields */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/** Task for getting track information */
	MetadataTask trackInfoTask;

	/** URL compared by {@link #isChangedHtml} before requesting stream information */
	volatile String lastBad7Html;

	/** True if track info dialog is showing. */
	boolean showingTrackInfo;

	/** Builds the "listening to" text for the specified item. */
	private String describeItem(AudioItem item) {
		// The name is built as title (album, artist, year), keeping only non-empty parts. For
		// example, "T", "A", "", "2001" gives "T (A, 2001)" and year alone gives "T (2001)". A
		// remote item gets a space and its uri appended. Without a title, the uri alone is used.
		String itemName = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean needAlbum = album != null && album.length() > 0;
				boolean needArtist = artist != null && artist.length() > 0;
				boolean needYear = year != null && year.length() > 0;

				if (needAlbum || needArtist || needYear) {
					title += " (";

					if (needAlbum) {
						title += album;
						if (needArtist) {
							title += ", " + artist;
						}
						if (needYear) {
							title += ", " + year;
						}

					} else if (needArtist) {
						title += artist;
						if (needYear) {
							title += ", " + year;
						}

					} else if (needYear) {
						title += year;
					}

					title += ")";
				}

				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}

				itemName = title;

			} else if (item.uri != null && item.uri.length() > 0) {
				itemName = item.uri;
			}
		}

		// An empty name stays empty, so the callers fall back to the app name.
		return itemName.length() > 0 ? getString(R.string.listening_to, itemName) : "";
	}

	/** Task for synchronizing the cache status of playlist items */
	final class CacheSyncTask extends AsyncTask<Void, String, Boolean> {
		/** Owner. */
		Audio223142 owner;

		/** Update cache status for all items in current playlist. If
		 * audioService is available, also handle pending cache actions for the
		 * currently playing track based on audioService's current state. */
		@Override
		protected Boolean doInBackground(Void... params) {
			// The result is true when any cache entry was changed. onPostExecute then redraws the
			// list on the main thread. This method reads the owner's fields from the background
			// thread.
			boolean renderList = false;
			Playlist playlist = owner.playlist;
			AudioService audioService = owner.audioService;

			if (playlist != null && owner.cacheService != null) {
				boolean retainCache = CachePolicy.isCachingEnabled();
				boolean autoDownload = CachePolicy.isAutoDownloadEnabled();

				// With a bound service, playback states are also reconciled. Without one, only the
				// pinned and downloaded flags are checked.
				if (audioService != null) {
					boolean samePlaylist = playlist
							.matches(audioService.getPlaylist());
					// If the service plays another playlist, AudioItem.empty() replaces the
					// current item. samePlayingItem is only acted on together with samePlaylist,
					// further down.
					AudioItem playingItem = samePlaylist ? audioService
							.getCurrentItem() : AudioItem.empty();
					int itemCount = playlist.size();

					// For all items in playlist
					for (int index = 0; index < itemCount; index++) {
						// The loop checks for cancellation before each item, so cancel(true) from
						// onStop ends it at the next item.
						if (isCancelled()) {
							break;
						}

						AudioItem item = playlist.getItem(index);
						if (item == null) {
							continue;
						}

						String itemKey = item.uri;
						boolean samePlayingItem = item.matches(playingItem);

						// If the item exists in the cache store
						if (owner.cacheService.isItemAvailable(itemKey)) {
							CacheItem cacheItem = owner.cacheService
									.getItem(itemKey);
							// A pin is kept only while retainCache is on and the cached file still
							// exists. If either is false, the pin is cleared.
							if (cacheItem.downloaded) {
								// Clear pinned flag if file does not exist
								boolean fileIsAvailable = (retainCache && owner
										.isFileCached(cacheItem.fileName));
								if (fileIsAvailable == false) {
									owner.cacheService.setItemFlag(itemKey, false);
									renderList = true;
								}

							} else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
								// Change pinned flag to match cache status
								boolean fileIsAvailable = (retainCache && owner
										.isFileCached(cacheItem.fileName));
								// A downloaded but unpinned entry is pinned when its file exists
								// and reset to NONE when it does not. Either way the list is
								// redrawn.
								if (fileIsAvailable) {
									owner.cacheService.setItemFlag(itemKey, true);
								} else {
									owner.cacheService.setItemStatus(itemKey,
											CacheItem.CacheState.NONE);
								}
								renderList = true;
							}

							CacheItem.CacheState cacheState = cacheItem.status;
							// Auto-download applies only to QUEUED entries that are cacheable and
							// not live streams.
							if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable()
										&& !item.type.isLiveStream()) {
									owner.cacheService.download(item.uri);
								}
							} else if (cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING) {
								// A PLAYING or STREAMING mark on anything other than the service's
								// current item is stale and is turned into STOPPED.
								if (samePlaylist == false || samePlayingItem == false) {
									// The status indicates that this was the
									// currently playing item. However, the current
									// playlist is different or is not the current
									// item, so set to STOPPED
									owner.cacheService.setItemStatus(itemKey,
											CacheItem.CacheState.STOPPED);
									renderList = true;
								}
							}
						}

						// The current item gets STREAMING or PLAYING while playing, or PAUSED
						// while paused. Any other service state leaves its status untouched.
						if (samePlaylist && samePlayingItem) {
							CacheItem.CacheState status;

							// This is the currently playing item.
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									status = CacheItem.CacheState.STREAMING;
								} else {
									status = CacheItem.CacheState.PLAYING;
								}
								owner.cacheService.setItemStatus(itemKey, status);
								renderList = true;

							} else if (audioService.isPaused()) {
								status = CacheItem.CacheState.PAUSED;
								owner.cacheService.setItemStatus(itemKey, status);
								renderList = true;

							}
						}
					}
				} else {
					// Without a service no playback state is known, so only the pin and download
					// reconciliation from the branch above runs.
					int itemCount = playlist.size();

					// For all items in playlist
					for (int index = 0; index < itemCount; index++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = playlist.getItem(index);
						if (item == null) {
							continue;
						}

						String itemKey = item.uri;

						// If the item exists in the cache store
						if (owner.cacheService.isItemAvailable(itemKey)) {
							CacheItem cacheItem = owner.cacheService
									.getItem(itemKey);
							if (cacheItem.downloaded) {
								// Clear pinned flag if file does not exist
								boolean fileIsAvailable = (retainCache && owner
										.isFileCached(cacheItem.fileName));
								if (fileIsAvailable == false) {
									owner.cacheService.setItemFlag(itemKey, false);
									renderList = true;
								}
							} else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
								// Change pinned flag to match cache status
								boolean fileIsAvailable = (retainCache && owner
										.isFileCached(cacheItem.fileName));
								if (fileIsAvailable) {
									owner.cacheService.setItemFlag(itemKey, true);
								} else {
									owner.cacheService.setItemStatus(itemKey,
											CacheItem.CacheState.NONE);
								}
								renderList = true;
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = owner.cacheService;
			}

			return renderList;
		}

		@Override
		protected void onCancelled() {
		}

		/** Called after execution completes. */
		@Override
		protected void onPostExecute(Boolean result) {
			// Nothing is redrawn if the task was cancelled, found no change, or the view is gone.
			if (isCancelled() || result == false || owner.recyclerView == null) {
				return;
			}
			RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/** Receiver for broadcast Intents from {@link SetRingtoneService} */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
				"com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.ERROR"
						.equals(action);
			}
		}
	}

	/** Receiver for broadcast Intents from {@link Audio223142_PlaylistManager} */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223142.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// If the currently loaded playlist and the playlist contained
				// in the Audio Service are the same, apply the loaded playlist
				// to both
				boolean needToApply = audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().matches(playlist));
				// Repeat and shuffle are read before `playlist` is replaced, so the loaded
				// playlist takes the modes in effect now. getRepeatMode and getShuffleMode prefer
				// saved preferences, so the modes stored in the loaded file are overridden.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Try to get the loaded playlist from the singleton
				Playlist loadedPlaylist = Audio223142_PlaylistManager.getLoadedPlaylist();
				// A null result leaves the current playlist, list and service untouched.
				// needToApply was computed against the old playlist, which is why it had to come
				// first.
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(playlist);
					refreshList();
					updateModeIndicators();
					// Only a plain load is written back here. An expansion is already asked to
					// save via SAVE_AFTER_EXPANDING in expandPlaylist.
					savePlaylistFile();

					// The service adopts the loaded playlist only if it had none or was already
					// playing this one. A different playlist playing in the service is left alone.
					if (needToApply) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}

					// Update playback controls
					refreshPlaybackUi();

					// If our service is valid and there is a loaded item,
					// resume progress display if necessary
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223142.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Did not load playlist; expand it from resources
				expandPlaylist();

			} else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223142.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// If the currently loaded playlist and the playlist contained
				// in the Audio Service are the same, apply the loaded playlist
				// to both
				boolean needToApply = audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().matches(playlist));

				// Try to get the loaded playlist from the singleton
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio223142_PlaylistManager.getLoadedPlaylist();

				// A null loaded playlist still falls through to stopping the refresh animation
				// below. A finished expansion therefore always ends the spinner.
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(playlist);
					refreshList();
					updateModeIndicators();

					if (needToApply) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}

				// Stop refresh animation
				stopRefreshAnimation();

			} else if (!"com.ZenbeRel.QiroaahMummarLengkap.Audio223142.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.ZenbeRel.QiroaahMummarLengkap.Audio223142.PlaylistManager.broadcast.ERROR"
							.equals(action)) {
				// Only the ERROR action reaches this branch. PLAYLIST_SAVED matches the filter but
				// needs no handling.
				String statusCode = intent
						.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.STATUS");
				if (statusCode != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant. Only a missing extra is tolerated.
					PlaylistStatus status = PlaylistStatus.valueOf(statusCode);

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

	/**
	 * Starts playlist manager intent to expand the current playlist from
	 * resources.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.ZenbeRel.QiroaahMummarLengkap.Audio223142.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio223142_PlaylistManager.class);

		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(
				this);
		playlistBuilder.name = "Audio223142/playlist_24";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.activityClassName = getClass().getName();
		// The manager singleton is primed with an empty playlist carrying the current modes and
		// this class's name as its id before the EXPAND request starts.
		Audio223142_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());

		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio223142_track_files);
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio223142_track_titles);
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio223142_track_descriptions);
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio223142_track_types);
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME",
				"Audio223142_playlist.json");
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);

		// If the options menu does not exist yet, the animation is deferred through
		// startProgressWhenReady.
		startRefreshAnimation();
	}

	/** Updates the list UI */
	private void refreshList() {

		// Must have view
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once and later only given the new playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio223142));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore scroll position from preferences
		restoreScroll();
		startCacheSync();

		// Start playing from the playlist immediately if a track was requested
		if (playlist != null && audioService != null) {
			// A track from the launch intent wins over pendingAutoPlay. It plays only while the
			// service is starting, or is paused on another playlist, so an active session is not
			// interrupted. The request is dropped either way.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.matches(audioService
						.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;

			} else {
				// Without a pending auto-play request, nothing further happens. pendingAutoPlay
				// stays false.
				if (!pendingAutoPlay) {
					return;
				}
				boolean samePlaylist = playlist.matches(audioService
						.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			pendingAutoPlay = false;
		}
	}

	/** Shows a confirmation dialog.
	 * @param message A message string.
	 * @param listener A {@link DialogInterface.OnClickListener} for the
	 *            buttons.
	 * @param cancelListener A {@link DialogInterface.OnCancelListener}. */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/** Returns true if playlist is same as audio service's playlist **/
	private boolean isPlayingThisPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

	/** Updates play/pause buttons. NOTE: Caller is in charge of
	 * updating the seek bar. */
	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of play and pause is visible. Pause shows only when requested and this
		// playlist is the service's.
		boolean showPause = playing && isPlayingThisPlaylist();

		// Play
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		// Pause
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/** Returns true if the specified file is in the cache directory. */
	private boolean isFileCached(String filename) {
		// A null or empty name returns false without touching the disk. The path comes from the
		// cache service.
		return cacheService != null && filename != null
				&& filename.length() > 0
				&& new File(cacheService.getItemPath(filename)).exists();
	}

	/** Runs a cache sync once both the cache service and the playlist are there, unless one is
	 * still running. */
	private void startCacheSync() {
		if (cacheService != null && playlist != null && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.owner = this;
			cacheSyncTask.execute();
		}
	}

	/** Returns true if the specified URL does not match the most recent one. */
	private boolean isChangedHtml(String url) {
		// Null is never "changed". This method only compares and does not record the url.
		return (url != null && !url.equals(lastBad7Html));
	}

	/** Requests {@link Manifest.permission#WRITE_EXTERNAL_STORAGE} permission. */
	private void handlePermissionRequest(int requestCode, int itemIndex) {
		// The pending code and index are stored before any prompt. The rationale dialog,
		// onRequestPermissionsResult and onActivityResult all read them from the fields rather
		// than from these arguments.
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		// Check write storage permission
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(
						R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case Dialog.BUTTON_POSITIVE:
									// This reads pendingRequestCode at click time. The result then
									// arrives in onRequestPermissionsResult under that same code.
									ActivityCompat
											.requestPermissions(
													Audio223142.this,
													new String[] {
															Manifest.permission.WRITE_EXTERNAL_STORAGE },
													pendingRequestCode);
									break;

								case Dialog.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingItemIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				ActivityCompat
						.requestPermissions(
								Audio223142.this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								requestCode);
			}

		} else {
			// Request codes 1, 2 and 3 map to sound types 1, 2 and 4, which getSoundTypeName names
			// as ringtone, notification sound and alarm sound. For example, request 3 calls
			// setItemAsSound(index, 4). The same mapping is repeated in
			// onRequestPermissionsResult.
			switch (requestCode) {
			case 1:
				setItemAsSound(itemIndex, 1);
				break;

			case 2:
				setItemAsSound(itemIndex, 2);
				break;

			case 3:
				setItemAsSound(itemIndex, 4);
				break;

			default:
				break;
			}

			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/** Determines whether this device has telephony hardware. */
	private boolean hasTelephony() {
		// A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE turns the
		// ringtone option off, here and in onCreateContextMenu.
		boolean canMakeCalls = true;
		TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telMgr != null
				&& telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			canMakeCalls = false;
		}
		return canMakeCalls;
	}

	/** Determines whether this device has external storage (required for
	 * ringtones, etc.). */
	private static boolean isExternalStorageMounted() {
		boolean isMounted = false;

		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			// Can read and write the media
			isMounted = true;
		}

		return isMounted;
	}

	/** Prompts the user for permission to modify Settings. */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case Dialog.BUTTON_POSITIVE:
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri
									.parse("package:com.ZenbeRel.QiroaahMummarLengkap"));
							// Request code 50 is matched in onActivityResult. There, canWrite is
							// checked again instead of resultCode, because the Settings screen
							// does not report a useful result.
							startActivityForResult(intent, 50);
							break;

						case Dialog.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
	}

	/** Returns true if we are allowed to modify sounds in the Settings content
	 * provider. */
	private boolean canWriteSettings() {
		// Before API 23 there is no runtime check for modifying system settings, so writing is
		// assumed allowed.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/** Launches service to save the specified item as sound. */
	private void setItemAsSound(int itemIndex, int type) {
		// Checks run in a fixed order: storage mounted, playlist present, index valid, not a live
		// stream, and telephony for ringtones (type 1). Each failure shows its own long toast.
		// type must be 1, 2 or 4, or the toast paths throw inside getSoundTypeName.
		if (isExternalStorageMounted()) {

			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(itemIndex) ? playlist
						.getItem(itemIndex) : null;

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();

					} else {
						if ((hasTelephony() == false) && (type == 1)) {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this,
									SetRingtoneService.class);
							intent.putExtra(
									"com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_ITEM",
									item);
							intent.putExtra(
									"com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra(
									"com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_TYPE",
									type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/** Called in response to a ringtone-related permission request. */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// An empty grantResults array, as happens when the request is interrupted, is treated as a
		// denial. The pending fields are cleared on every path, including codes passed to super.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingItemIndex, 1);
			}
			break;

		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingItemIndex, 2);
			}
			break;

		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingItemIndex, 4);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}

		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/** Returns a human-readable sound type for the specified constant. */
	private String getSoundTypeName(int type) {
		int stringId;
		switch (type) {
		case 1:
			stringId = R.string.ringtone;
			break;
		case 2:
			stringId = R.string.notification_sound;
			break;
		case 4:
			stringId = R.string.alarm_sound;
			break;
		default:
			// Any other value throws. Callers pass only 1, 2 or 4.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringId);
	}

	/** Sets total time text to the specified String */
	private void setTotalTime(String totalTimeString) {
		if (totalText == null) {
			totalText = (TextView) findViewById(R.id.time_total);
		}
		if (totalText != null) {
			totalText.setText(totalTimeString);
		}
	}

	/** Returns event that distinguishes this event within its category */
	private static String getEventName() {
		// This returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/** Shows a toast with the specified message. */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// A single Toast is reused, so a new message replaces the text of the one already
			// shown.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/** Copies the item and stream information into the track info fields. */
	private void applyTrackInfo(AudioItem item, TrackInfo2 info) {
		String status;
		// TrackInfo2.empty() is compared by reference, so only that instance counts as "no stream
		// info".
		if (info != null && info != TrackInfo2.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// The stream title is appended after two line separators only when it is not empty.
			// For example, item title "A" with stream title "B" gives "A", a blank line, then "B".
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title
					+ lineSeparator + lineSeparator + info.getSongTitle()
					: item.title;
			// streamStatus 0 reads as offline and any other value as online. Listener counts and
			// bitrate follow, one per line.
			status = new StringBuilder()
					.append(getString(info.streamStatus != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners),
							Integer.valueOf(info.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			status = "";
			// The stream gave nothing, so it isn't asked again.
			lastBad7Html = item.uri;
		}
		trackInfoShoutcast = status;
		// Artist, album and year are always blanked, so onPrepareDialog hides those rows after any
		// lookup.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/** Shows the track info dialog for the specified item on the main thread. */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		// The task and pending item are cleared before posting. A later cancel of the progress
		// dialog then finds no task and does nothing.
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			// The dialog work is posted to the main handler, so it runs on the UI thread whatever
			// thread delivers the callback.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					applyTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	/** Hands the specified playlist to the audio service, keeping the current
	 * track where the service already plays the same playlist. */
	private void applyPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareComparison();
				// The service playlist is compared with the field `playlist`, not with
				// `newPlaylist`. When the service differs from it and is not the same playlist as
				// `newPlaylist` either, the method returns early. The service then keeps its own
				// playlist and trackIndex is not reset.
				if (!servicePlaylist.isSame(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// This carries the service's current track into the new playlist. The
					// service's own index is trusted only while the item at that index is still
					// the service's current item. Otherwise the item is looked up again in
					// `newPlaylist`.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1
							|| !AudioItem.areSame(
									servicePlaylist.getItem(currentIndex),
									audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// Search by unique identity, then by key
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist
										.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index of -1, or one outside the new playlist, is never applied.
					// `newPlaylist` then keeps whatever current index it already had.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The player state is copied whenever the service holds a playlist. This covers
				// the early-matching case as well, so the adapter can draw the playing row's
				// state.
				newPlaylist.playerState = audioService.getState();
			}
			// Every setPlaylist call in this class is followed by trackIndex = 0. Keep that
			// pairing when adding new hand-offs to the service.
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	/** Updates the shuffle and repeat indicators. */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/** Starts blinking the position text. */
	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/** Resets the seek bar and position text to the start. */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setPositionText("0:00");
	}

	/** Restores the list scroll position from preferences. */
	private void restoreScroll() {
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			// 0 is used when no position was ever saved.
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/** Saves the list scroll position and playlist state to preferences. */
	private void saveScroll() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, as with an empty list, and is stored as 0.
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, and this runs from onPause.
					editor.commit();
				}
			}
		}
	}

	/** Handles a selection on a list item. */
	@Override
	public void onItemClick(int position) {
		// Negative positions, such as -1 for no position, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu item id carries the list position and the group id selects the action; see
		// onCreateContextMenu. -1 means the item did not come from that menu.
		int position = item.getItemId();

		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		// Handle each context menu item
		switch (item.getGroupId()) {
		case 1:
			if (ringtoneEnabled) {
				// We need permission to modify Settings
				if (canWriteSettings()) {
					handlePermissionRequest(1, position);
				} else {
					requestWriteSettingsPermission(1, position);
				}
			}
			break;

		case 2:
			if (notificationEnabled) {
				// We need permission to modify Settings
				if (canWriteSettings()) {
					handlePermissionRequest(2, position);
				} else {
					requestWriteSettingsPermission(2, position);
				}
			}
			break;

		case 3:
			if (alarmEnabled) {
				// We need permission to modify Settings
				if (canWriteSettings()) {
					handlePermissionRequest(3, position);
				} else {
					requestWriteSettingsPermission(3, position);
				}
			}
			break;

		case 4:
			if (shareEnabled) {
				int errorResId = 0;
				Intent intent = null;
				if (playlist != null) {
					AudioItem shareItem = playlist.getItem(position);
					if (shareItem != null) {
						String itemName = describeItem(shareItem);
						if (itemName.length() == 0) {
							itemName = getString(R.string.listening_to,
									AppNames.getAppName(this, appIndex));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, itemName);
					} else {
						errorResId = R.string.error_could_not_get_selected_item;
					}
				} else {
					errorResId = R.string.error_no_playlist;
				}
				if (errorResId != 0) {
					Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
				}

				if (intent != null) {
					startActivity(intent);
				}
			}
			break;

		case 6:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					pendingItem = audioItem;
					// pendingItem must be set before showDialog(3), because onPrepareDialog reads
					// it to pick the lookup.
					showDialog(3);
				}
			}
			break;

		case 11:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isCacheable()
						&& !audioItem.type.isLiveStream()) {
					// Separate request codes from RequestCodes.next() keep the play and load
					// PendingIntents from matching each other.
					int requestCode = RequestCodes.next();
					Playlist tempPlaylist = playlist;
					String tempTitle = audioItem.title;
					Intent intent = new Intent(
							"com.ZenbeRel.QiroaahMummarLengkap.audio.action.PLAY",
							null, this, AudioService.class);
					intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX",
							position);
					intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE",
							0);
					if (tempPlaylist != null) {
						intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_ID",
								tempPlaylist.id);
					}
					intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_MANAGER_PREFIX",
							Audio223142_PlaylistManager.getActionPrefix());

					// Save title for error message if necessary
					if (tempTitle != null && !tempTitle.isEmpty()) {
						intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TITLE",
								tempTitle);
					}

					// Get the appropriate load intent
					Intent loadIntent = Audio223142_PlaylistManager.createLoadIntent(this,
							"Audio223142_playlist.json");
					intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(),
									loadIntent, 0));

					// The audio starts after the cache becomes available.
					PendingIntent playIntent = PendingIntent.getService(this,
							requestCode, intent, 0);
					if (playIntent != null) {
						if (cacheService != null) {
							cacheService.downloadItem(audioItem.uri,
									false,
									true,
									playIntent);
						} else {
							Intent downloadIntent = new Intent(
									"com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI",
									audioItem.uri);
							downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY",
									true);
							downloadIntent.putExtra(
									"com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY_INTENT",
									playIntent);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		case 12:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isCacheable()
						&& !audioItem.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.download(audioItem.uri);
					} else {
						Intent intent = new Intent(
								"com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI",
								audioItem.uri);
						intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY",
								false);
						startService(intent);
					}
				}
			}
			break;

		case 13:
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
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
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position)) {
				// Pause and stop act only when the position is the service's current item in this
				// playlist.
				audioService.errorCount = 0;
				audioService.setResumePending(false);
				Intent pauseIntent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(pauseIntent);
			}
			break;

		case 17:
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position)) {
				audioService.errorCount = 0;
				audioService.setResumePending(false);
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;

		case 18:
			if (audioService != null && playlist != null) {
				boolean needUpdate = false;
				boolean isCurrentItem = playlist.matches(audioService
						.getPlaylist())
						&& playlist.isCurrentIndex(position);

				// For the current item, playback also seeks to 0. For any other item, only the
				// stored progress is reset, and only when the cache service exists.
				if (isCurrentItem) {
					audioService.errorCount = 0;
					audioService.setResumePending(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setItemProgress(playlist.getItemUri(position), 0);
					}
					needUpdate = true;
				} else {
					// Non-playing item; just reset progress
					if (cacheService != null) {
						cacheService.setItemProgress(playlist.getItemUri(position), 0);
						needUpdate = true;
					}
				}

				if (needUpdate) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		case 19:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					if (cacheService != null) {
						cacheService.deleteItem(audioItem.uri);
					} else {
						Intent intent = new Intent(
								"com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI",
								audioItem.uri);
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

	/** Creates context menu. */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs telephony, matching the check in setItemAsSound.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio223142_activity_title);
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/** Continues a pending sound request after the Settings permission screen. */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request is resumed only if both pending values survive. The flow goes back through
		// handlePermissionRequest, so storage permission is still checked after the Settings
		// permission.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					handlePermissionRequest(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Sets this activity's title
		setToolbarTitle(R.string.Audio223142_activity_title);

		// Inflate player controls
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout. onToolbarSwatchReady
			// looks up R.id.music_controls as a LinearLayout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play button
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

		// Previous button
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		// Next button
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		// Shuffle indicator
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		// Repeat indicator
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Get recycler view from layout
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// All children have same layout parameters
		recyclerView.setHasFixedSize(true);

		// Create linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// App ID for dynamically retrieving app name
		if (appIndex == -1) {
			// appIndex is computed only once per instance.
			appIndex = AppNames.getAppNameResId(this);
		}

		// Used only when retrieving saved state
		boolean gettingTrackInfo = false;

		// Retrieve saved state
		if (savedInstanceState != null) {
			// These keys must match those written in onSaveInstanceState.
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}

			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		// Retrieve intent
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play is only ever requested through autoPlayTrack in this method.
		pendingAutoPlay = false;

		// If there are no pending manager tasks
		if (Audio223142_PlaylistManager.isLoading(this) == false) {
			// Determine whether playlist can be expanded
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio223142_track_types,
					R.array.Audio223142_track_files);
			// 86400000 ms is 24 h (24 × 60 × 60 × 1000), the maximum file age passed to the
			// manager. 0 is passed instead while a track-info dialog or lookup is being restored.
			if (playlistExpandable) {
				needRefreshAction = true;

				// Expandable; begin loading playlist
				loadPlaylistFile(showingTrackInfo || gettingTrackInfo ? 0L
						: 86400000L);

			} else {
				// A non-expandable playlist is built from resource arrays here, with the same name
				// and playlistId as expandPlaylist uses.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio223142/playlist_24";
				Playlist.PlaylistBuilder resourceBuilder = builder
						.fromResources(
								this,
								R.array.Audio223142_track_files,
								R.array.Audio223142_track_titles,
								R.array.Audio223142_track_descriptions,
								R.array.Audio223142_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.activityClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			// While the manager is busy, no new load is started. On a fresh start, the expandable
			// flags are recomputed because there is no saved state to supply them.
			if (savedInstanceState == null) {
				// Determine whether playlist can be expanded
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio223142_track_types,
						R.array.Audio223142_track_files);
			}

			// Turn on refresh animation if there is an active expansion
			if (Audio223142_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ad
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Get current rotation
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		applyToolbarColors(-1);
	}

	/** Creates the track info and progress dialogs. */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface,
								int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					}).create();
			break;

		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					// Cancelling the progress dialog stops the running lookup and forgets the
					// item, so no info dialog follows.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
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

	/** Called when the activity is finished. */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		audioService = null;
		super.onDestroy();
	}

	/** Called to create the menu. */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Show Share as an action item if enabled
		if (shareAsAction) {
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

		// Add refresh item if we have a playlist
		if (needRefreshAction) {
			// The item is captured here so a deferred refresh animation can start now.
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			// Without a refresh item, startRefreshAnimation only records the request.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/** Sets up menu items before it is displayed. */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the current shuffle mode
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu
						.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
								? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		// Check the current repeat mode
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/** Called when a menu item is selected. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		// Handle item selection
		switch (item.getItemId()) {

		case R.id.share: {
			String itemName = "";
			// The service's title is preferred, ignoring the "no track" placeholder, and a remote
			// item's uri is appended after a space.
			if (audioService != null && audioService.isPrepared()) {
				String programName = audioService.getNowPlayingText();
				if (programName != null && programName.length() > 0
						&& !programName.equals(getString(R.string.no_track))) {
					itemName = getString(R.string.listening_to, programName);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (itemName.length() > 0) {
						itemName += " ";
					}
					itemName += currentItem.uri;
				}

			} else if (playlist != null
					&& playlist.getCurrentIndex() != -1) {
				itemName = describeItem(playlist.getCurrentItem());
			}

			// Otherwise return app name
			if (itemName.length() == 0) {
				// With nothing else to describe, the app title is shared.
				itemName = getString(R.string.listening_to,
						AppNames.getAppName(this, appIndex));
			}

			// Build Share intent
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, itemName);
			startActivity(intent);
			break;
		}

		case R.id.refresh:
			// The scroll is saved before expanding, so restoreScroll in refreshList returns to the
			// same place.
			saveScroll();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			// Reported as unhandled, so super.onOptionsItemSelected also runs.
			handled = false;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
				startService(stopIntent);
			}
			break;

		default:
			handled = false;
			break;
		}

		// Call super method if this method doesn't
		return handled || super.onOptionsItemSelected(item);
	}

	/** Handles pause event. */
	@Override
	public void onPause() {
		super.onPause();

		// Save scroll in list
		saveScroll();

		retainingInstance = false;
	}

	/** Fills in the track info dialog or starts retrieving track info. */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		TextView tv;

		switch (id) {
		case 2: // Information dialog
			// The dialog is filled only while showingTrackInfo is set. Each section below is
			// hidden when its text is null or empty.
			if (!showingTrackInfo || trackInfoView == null) {
				break;
			}

			tv = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (tv != null) {
				String title = trackInfoTitle;
				if (title == null || title.length() <= 0) {
					title = getString(R.string.track_has_no_title);
				}
				tv.setText(title);
			}

			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoArtist);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			tv = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoAlbum);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			tv = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoYear);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoShoutcast);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			tv = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null
					&& trackInfoDescription.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoDescription);
					tv.setVisibility(View.VISIBLE);

					// Scroll to the saved Y origin
					final ScrollView scrollview = (ScrollView) trackInfoView
							.findViewById(R.id.scrollview);
					if (scrollview != null) {
						// The scroll is posted because the scroll view has not been laid out yet
						// during preparation.
						scrollview.post(new Runnable() {
							@Override
							public void run() {
								scrollview.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
			break;

		case 3:
			final AudioItem item = pendingItem;
			// With no pending item, as after a restore without one, the dialog is removed on the
			// next loop instead of during its own preparation, with a toast that no info came.
			if (item == null) {
				if (handler != null) {
					handler.post(new ShowUnableToastRunnable(this));
				}
				break;
			}

			if (item.type.isLiveStream()) {
				// Stream info is requested only when the uri differs from lastBad7Html. Otherwise
				// the dialog shows the item without stream details. A null uri never counts as
				// changed.
				if (isChangedHtml(item.uri)) {
					pendingItem = item;
					MetadataLoadListener callback = new MetadataLoadListener(this, item);
					MetadataTask2 task = new MetadataTask2(callback);
					trackInfoTask = task;
					task.execute(new String[] { item.uri });

				} else {
					// Request hasn't changed; show the item without stream
					// information
					showTrackInfo(item, TrackInfo2.empty());
				}

			} else {
				pendingItem = item;
				TrackInfoLoadCallback callback = new TrackInfoLoadCallback(this, item);

				if (item.isAsset()) {
					// Asset file - get metadata from its file descriptor
					AssetInfoTask task = new AssetInfoTask(callback);
					trackInfoTask = task;
					try {
						String filePath = item.uri;
						// A non-empty playlist folder is prefixed to the asset path. For example,
						// folder "audio" and uri "a.mp3" open "audio/a.mp3".
						String folder = playlist != null ? playlist.folder : null;
						if (folder != null && "".equals(folder) == false) {
							filePath = folder + "/" + item.uri;
						}
						// AssetManager.openFd throws for assets stored compressed. That case lands
						// in the catch below.
						task.execute(new AssetFileDescriptor[] { getAssets()
								.openFd(filePath) });

					} catch (IOException ex) {
						ex.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new ShowTrackInfoRunnable(this, item));
						}
					}

				} else {
					// Other file - query metadata directly
					FileMetadataTask task = new FileMetadataTask(callback);
					trackInfoTask = task;
					task.execute(new String[] { item.uri });
				}
			}
			break;
		}
	}

	/** Handles a call to onBackPressed() */
	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	/** Called when a button is clicked. */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int viewId = v.getId();
		Intent intent;

		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;
				intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				// A null playlist plays index 0.
				int itemIndex = playlist != null ? playlist.getCurrentIndex()
						: 0;
				intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX",
						itemIndex);
				intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE",
						0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.prev) {
			// Use audio service if this is the current playlist and it is valid
			if (isPlayingThisPlaylist()) {
				intent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
				startService(intent);

			} else if (playlist != null) {
				// Otherwise, change the current item, if any
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			// Use audio service if this is the current playlist and it is valid
			if (isPlayingThisPlaylist()) {
				intent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(intent);

			} else if (playlist != null) {
				// Otherwise, change the current item, if any
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {

				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();

			// A tap cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
			switch (repeatMode) {
			case OFF:
				String message = getString(R.string.repeating_current_song);
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
				break;
			case ONE_TRACK:
				message = getString(R.string.repeating_all_songs);
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
				break;
			case ALL_TRACKS:
				message = getString(R.string.repeat_is_off);
				setRepeatMode(Playlist.RepeatMode.OFF, message);
				break;
			default:
				break;
			}
		}
	}

	/** Returns the Shuffle Mode */
	private Playlist.ShuffleMode getShuffleMode() {
		// Saved preferences win. getSavedShuffleMode returns null only when getPrefs does, and
		// otherwise returns SEQUENTIAL by default. valueOf throws on an unknown stored name.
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

	/** Updates shuffle mode indicator */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

				shuffleButton.setColorFilter(indicatorColor,
						PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				shuffleButton.setColorFilter(accentColor,
						PorterDuff.Mode.SRC_IN);
				break;

			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(indicatorColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/** Sets Shuffle Mode */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// Switching to SHUFFLE reshuffles the local playlist each time.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist tempPlaylist = null;
		if (audioService != null) {
			tempPlaylist = audioService.getPlaylist();
		}

		if (tempPlaylist != null) {
			tempPlaylist.shuffleMode = shuffleMode;
			// The service's playlist is reshuffled only when there is no local playlist or
			// isSameContent reports false.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist == null || tempPlaylist.sameTracks(playlist) == false)) {
				tempPlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		// Modes are stored in the named preferences file from getPrefs, not the per-activity file
		// used for scroll. Every component opening that name shares them.
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/** Returns the Saved Shuffle Mode */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences settings = getPrefs();
		if (settings != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString(
					"PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		return shuffleMode;
	}

	/** Returns the Repeat Mode */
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

	/** Updates Repeat Mode */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(indicatorColor,
						PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(accentColor,
						PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(accentColor,
						PorterDuff.Mode.SRC_IN);
				break;

			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(indicatorColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/** Sets Repeat Mode */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

		// The service is updated before the local playlist, and the mode is persisted under
		// REPEAT_MODE.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/** Returns the Saved Repeat Mode */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences settings = getPrefs();
		if (settings != null) {
			// OFF is the default when nothing is stored, and an unknown stored name throws.
			repeatMode = Playlist.RepeatMode.valueOf(settings.getString(
					"REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}

		return repeatMode;
	}

	/** Reloads or re-expands the playlist when returning to this activity. */
	@Override
	protected void onRestart() {
		super.onRestart();
		// After an expansion the playlist is expanded again. A saved playlist is reloaded if at
		// most 24 h old, and other statuses do nothing.
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Audio223142_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/** Handles a call to onResume(). */
	@Override
	public void onResume() {
		super.onResume();
	}

	/** Handles a call to onRetainCustomNonConfigurationInstance(). */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// This flag is true from retention until the next onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/** Handles a call to onSaveInstanceState(). Used to save the state of the UI
	 * for later retrieval. */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// A pending lookup is saved so onCreate can request the playlist with max age 0 and
		// restart it.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The dialog's scroll offset is read only while it is showing.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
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
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/** Handles a call to onStart(). Used to start the audio service if it is not
	 * already running. */
	@Override
	public void onStart() {
		super.onStart();

		// Get current player type
		playerType = PodcastPreferences.getPlayerType(this);

		// Start audio service if it isn't already running
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent(
					"com.ZenbeRel.QiroaahMummarLengkap.audio.action.START",
					null,
					this,
					AudioService.class);
			intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE",
					0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Create and register receiver for audio service broadcasts
		if (audioReceiver == null) {
			// Receivers are created only when absent. onStop unregisters them and sets them to
			// null, so each start registers exactly one of each.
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

		// Create and register receiver for ringtone-setter service broadcasts
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Create and register receiver for playlist manager broadcasts
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.ZenbeRel.QiroaahMummarLengkap.Audio223142.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223142.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223142.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223142.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223142.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Update playback UI if it has changed
		refreshPlaybackUi();
	}

	/** Saves the current playlist to file. */
	private void savePlaylistFile() {
		Intent intent = new Intent(
				"com.ZenbeRel.QiroaahMummarLengkap.Audio223142.PlaylistManager.action.SAVE",
				null,
				this, Audio223142_PlaylistManager.class);

		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME",
				"Audio223142_playlist.json");

		// The playlist manager saves the playlist stored here
		Audio223142_PlaylistManager.setLoadedPlaylist(playlist);

		startService(intent);
	}

	/** Loads the playlist file if it is not older than the specified age. */
	private void loadPlaylistFile(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.ZenbeRel.QiroaahMummarLengkap.Audio223142.PlaylistManager.action.LOAD",
				null, this,
				Audio223142_PlaylistManager.class);
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME",
				"Audio223142_playlist.json");
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/** Handles a call to onStop(). Used to release resources used by the activity. */
	@Override
	public void onStop() {
		super.onStop();

		// The playlist is saved on stop only when expandable and no save is already running.
		if (playlistExpandable && !Audio223142_PlaylistManager.isSaving(this)) {
			savePlaylistFile();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || bindRequested) {
			// Both flags are reset so the next onStart binds again.
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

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

		// Null-out UI references
		titleText = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/** Service connection for audio service */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef
					.get();
			serviceBound = true;
			refreshPlaybackUi();

			// If our service is valid and there is a loaded item,
			// resume progress display if necessary
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// Check audio service for a valid playlist
			if (playlist != null && audioService != null) {
				// The service receives this playlist only when it has none or an empty one. If it
				// plays the same playlist, the service's instance replaces the local one so both
				// share state. A different playlist in the service is kept.
				Playlist otherPlaylist = audioService.getPlaylist();
				if (otherPlaylist == null || otherPlaylist.size() == 0) {
					// Set service to playlist
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setResumePending(false);

				} else if (playlist.matches(otherPlaylist)) {
					playlist = otherPlaylist;

					audioService.errorCount = 0;
					audioService.setResumePending(false);

					// Refresh the list view
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(otherPlaylist);
					}
				}

				// After binding, an auto-play request is honoured straight away. This is the path
				// taken when the playlist was ready before the service connected. refreshList
				// covers the opposite order.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			// Update playback controls
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only serviceBound is cleared here. audioService keeps its last reference, and
			// callers test it for null.
			serviceBound = false;
		}
	};

	/** Handles custom toolbar colors.
	 * @param swatch Color for the player controls background, or -1.
	 * @param textColor Color to be used for the controls. */
	@Override
	protected void onToolbarSwatchReady(int swatch, int textColor) {
		// -1 means no swatch, and only the control colors change.
		if (swatch != -1) {
			swatchColor = swatch;

			LinearLayout mc = (LinearLayout) findViewById(R.id.music_controls);
			if (mc != null) {
				mc.setBackgroundColor(swatchColor);
			}
		}

		applyToolbarColors(textColor);
	}

	/** Applies accent color to controls; -1 uses the toolbar theme's color. */
	private void applyToolbarColors(int color) {
		// -1 takes the accent from the toolbar theme. If no theme resolves, the previous accent,
		// initially 0xDFFFFFFF, is kept.
		if (color == -1) {
			int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(
						this, theme));
				accentColor = color;
			}

		} else {
			accentColor = color;
		}
		indicatorColor = accentColor;

		// Change indicator color to something that matches the background
		int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		// The indicator color is derived from the accent against the toolbar theme, and equals the
		// accent when there is no theme.
		if (theme != 0) {
			indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils
					.createThemedContext(this, theme), accentColor);
		}

		ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
		if (trackTitleTextView != null) {
			trackTitleTextView.setTextColor(accentColor);
		}

		TextView timeCurrentTextView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentTextView != null) {
			timeCurrentTextView.setTextColor(accentColor);
		}

		ImageView prevImageView = (ImageView) findViewById(R.id.prev);
		if (prevImageView != null) {
			prevImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextImageView = (ImageView) findViewById(R.id.next);
		if (nextImageView != null) {
			nextImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null) {
			shuffleImageView.setColorFilter(indicatorColor,
					PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			repeatImageView.setColorFilter(indicatorColor,
					PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotalTextView = (TextView) findViewById(R.id.time_total);
		if (timeTotalTextView != null) {
			timeTotalTextView.setTextColor(accentColor);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/** Updates UI from incoming Intents. */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Determine whether this receiver should respond to the broadcast
			boolean isVisibleList = isPlayingThisPlaylist();

			// Broadcasts are ignored unless the service plays this activity's playlist.
			if (isVisibleList == false) {
				return;
			}

			if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED"
					.equals(action)) {
				String playbackState = intent
						.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.STATE");
				intent.getIntExtra(
						"com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);

				// valueOf throws NullPointerException for a missing state extra and
				// IllegalArgumentException for an unknown name.
				switch (AudioService.PlaybackState.valueOf(playbackState)) {
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
					// On stop, a real title is cleared, but the "no track" placeholder is kept.
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTitleText("");
					}
					break;

				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;

				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				case Preparing:
					if (audioService != null) {
						setTitleText(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setPositionText("0:00");
					break;

				default:
					break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (seekBar != null) {
					int currentTime = intent.getIntExtra(
							"com.ZenbeRel.QiroaahMummarLengkap.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentTime);
					setPositionText(TimeFormatter.format(currentTime));
				}

			} else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String programName = intent
						.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.NOW_PLAYING_TEXT");

				// Empty text shows the placeholder. A stopped service with a real title showing
				// gets a blank title instead.
				if (programName == null || programName.length() == 0) {
					programName = getString(R.string.no_track);

				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					programName = "";
				}

				setTitleText(programName);

			} else if (!"com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED"
					.equals(action)
					&& "com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR"
							.equals(action)) {
				// Only ERROR reaches this branch, and a missing message leaves the title
				// unchanged.
				String errorText = intent
						.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTitleText(errorText);
				}
			}
		}
	}

	/** Updates UI to reflect the current playback state. This method is called
	 * while connecting to the playback service or after receiving a broadcast.
	 * It is not called when the user is dragging the seek bar. */
	private void refreshPlaybackUi() {
		// Must have a seek bar
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Exit if no audio service
			if (audioService == null || !isPlayingThisPlaylist()) {
				// Playback is stopped
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setPositionText("0:00");
				setTotalTime("0:00");
				setTitleText(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			// Playback is active in this activity
			seekBar.setEnabled(true);

			// Seek bar progress and max both take the service's position and duration values. -1
			// from either is shown as 0:00.
			if (audioService.isPrepared()) {
				// Set the total time
				seekBar.setMax(audioService.getDuration());

				// Take the title from the service if none is shown
				if (titleText == null || statusText == null
						|| statusText.equals(getString(R.string.no_track))) {
					// titleText is null right after playTrack, which forces the title to be taken
					// from the service.
					setTitleText(audioService.getNowPlayingText());
				}

				// Set the status
				int currentPosition = audioService.getCurrentPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setPositionText(TimeFormatter.format(currentPosition));
				} else {
					seekBar.setProgress(0);
					setPositionText("0:00");
				}

				int duration = audioService.getDuration();
				if (duration != -1) {
					setTotalTime(TimeFormatter.format(duration));
				} else {
					setTotalTime("0:00");
				}

				// Start the play progress timer
				if (audioService.isPlaying()) {
					// The progress runnable reposts itself every 1000 ms only while playing.
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			} else {
				seekBar.setProgress(0);
			}

			// Listen for changes in seek bar
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar bar, int progress,
						boolean fromUser) {
					// fromUser filters out the setProgress calls made here and by the timers, so
					// only drags seek.
					if (fromUser && audioService != null) {
						if (isPlayingThisPlaylist()) {
							audioService.seekTo(progress);
						}
						setPositionText(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar bar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar bar) {
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/** Sets position {@link TextView} to the specified String */
	private void setPositionText(String positionString) {
		if (positionText == null) {
			positionText = (TextView) findViewById(R.id.time_current);
		}
		if (positionText != null) {
			positionText.setText(positionString);
		}
	}

	/** Sets title {@link TextView} to the specified String */
	private void setTitleText(String statusString) {
		// statusText is kept even without a view, so it survives in the saved state.
		statusText = statusString;
		if (titleText == null) {
			titleText = (TextView) findViewById(R.id.track_title);
		}
		if (titleText != null) {
			titleText.setText(statusString);
		}
	}

	/** Get shared preferences */
	private SharedPreferences getPrefs() {
		// A fixed, shared preferences name, unlike getPreferences, which is per activity.
		return getSharedPreferences(
				"com.ZenbeRel.QiroaahMummarLengkap.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/** Starts the refresh indicator, or defers it until the menu item exists. */
	private void startRefreshAnimation() {
		boolean startLater;
		// Without the menu item, the request stays in startProgressWhenReady, which
		// onCreateOptionsMenu honours and onSaveInstanceState preserves.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startLater = false;
		} else {
			// The menu item is not available yet
			startLater = true;
		}
		startProgressWhenReady = startLater;
	}

	/** Stops the refresh indicator shown while expanding the playlist. */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}

		// The deferred request is cleared too, so a later menu creation does not restart the
		// animation.
		startProgressWhenReady = false;
	}

	/** Display rotation when the activity was created */
	private int lastRotation = -1;

	/** Track requested through the launch intent */
	private int autoPlayTrack = -1;

	/** {@link Runnable} for updating play progress */
	{
		progressRunnable = new Runnable() {
			@Override
			public void run() {
				// Once playback stops, the runnable stops reposting, so it ends without being
				// removed.
				if (audioService != null && seekBar != null) {
					int position = audioService.getCurrentPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setPositionText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setPositionText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		};
	}

	/** {@link BlinkTimer} for flashing time trackers */
	{
		blinkTimer = new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				// Blink the position indicator
				if (positionText != null) {
					// Each tick flips visibility. stopBlinking forces the text visible so it is
					// not left hidden.
					positionText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
					blinkOn = !blinkOn;
				}
			}
		});
	}

	/** Helper method for stopping blinking */
	private void stopBlinking() {
		if (blinkTimer != null && positionText != null) {
			blinkTimer.stop();
			positionText.setVisibility(View.VISIBLE);
		}
	}

	/** Pending auto-play indicator */
	private boolean pendingAutoPlay;

	/** Starts playing the specified track. */
	private void playTrack(int index) {
		if (playlist != null) {
			// The playlist's index is set before the adapter is read, and the item comes from the
			// adapter at the same index.
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView
				.getAdapter();
		AudioItem item = playlistAdapter != null ? playlistAdapter
				.getItem(index) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setResumePending(false);

			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX",
					index);
			startService(intent);

			// Forget title so it is retrieved from audio service again
			titleText = null;

			// Bind to the service if it is not already bound
			if (!serviceBound) {
				// If the service is not bound, the PLAY intent also serves as the bind intent.
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);

			} else {
				// Update the UI
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Receives the result of loading stream metadata for an audio item.
	 */
	static final class MetadataLoadListener implements MetadataTask.OnTrackInfoListener {
		final Audio223142 audio;
		final AudioItem item;

		MetadataLoadListener(Audio223142 audio, AudioItem item_in) {
			this.audio = audio;
			this.item = item_in;
		}

		@Override
		public final void onTrackInfo(TrackInfo2 metadata) {

			// The item captured at construction is passed on, tying the metadata to the item that was
			// requested.
			audio.showTrackInfo(item, metadata);
		}

		/**
		* Any other error code leaves lastBad7Html as it was.
		*/
		@Override
		public final void onError(String html, int errorCode) {

			// Keep the status page's text only for error codes -3 and -1.
			if ((errorCode == -3) ||
					(errorCode == -1)) {
				audio.lastBad7Html = html;
			}
		}
	}

	/**
	 * Shows the track info dialog with only the item's own details filled in.
	 */
	static final class ShowTrackInfoRunnable implements Runnable {

		final Audio223142 audio;
		final AudioItem item;

		ShowTrackInfoRunnable(Audio223142 audio, AudioItem item_in) {
			this.audio = audio;
			this.item = item_in;
		}

		@Override
		public final void run() {

			// Remove the loading dialog (ID 3).
			audio.removeDialog(3);
			audio.trackInfoTask = null;
			audio.pendingItem = null;
			// Only the title and description come from the item; every other field is blanked.
			audio.trackInfoTitle = item.title;
			audio.trackInfoYear = "";
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.trackInfoScrollY = 0;

			audio.showingTrackInfo = true;

			// Show the track info dialog (ID 2).
			audio.showDialog(2);

		}
	}

	/**
	 * Callback when track info is loaded or loading fails.
	 */
	static final class TrackInfoLoadCallback implements TrackInfoCallback {

		final Audio223142 audio;
		final AudioItem item;

		TrackInfoLoadCallback(Audio223142 audio, AudioItem item_in) {
			this.audio = audio;
			this.item = item_in;
		}

		@Override
		public final void onTrackInfo(TrackInfo ti) {

			// Remove the loading dialog (ID 3).
			audio.removeDialog(3);
			audio.trackInfoTask = null;
			audio.pendingItem = null;

			audio.trackInfoTitle = item.title;

			// A null TrackInfo still shows the dialog, with artist, album and year blank.
			if (ti != null) {
				audio.trackInfoYear = ti.year;
				audio.trackInfoArtist = ti.artist;
				audio.trackInfoAlbum = ti.album;
			}
			else {
				audio.trackInfoYear = "";
				audio.trackInfoArtist = "";
				audio.trackInfoAlbum = "";
			}

			// The stream status is always blank, and only the title and description come from the
			// item.
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.trackInfoScrollY = 0;

			audio.showingTrackInfo = true;

			// Show the track info dialog (ID 2).
			audio.showDialog(2);
		}
	}
}
