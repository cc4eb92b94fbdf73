/*
 * Background service that loads, expands and saves one shared playlist, handling one request at a
 * time on the IntentService worker thread and reporting each outcome by in-process local
 * broadcast. onHandleIntent dispatches on LOAD, EXPAND and SAVE: LOAD goes through loadPlaylist,
 * and EXPAND rebuilds currentPlaylist from four resource string arrays and can then call
 * savePlaylist. Each status change is kept in a volatile field, which the broadcasts read, and in
 * private shared preferences, which the static readStatus helpers read from other components. A
 * CANCEL intent is caught on the main thread in onStartCommand, so it reaches a request that is
 * still running.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio223086_PlaylistManager extends IntentService {

	/**
	 * Holds the last value passed to setStatus, and broadcastError and the not-loaded broadcast
	 * send it, so the status has to be set before either broadcast goes out.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only a CANCEL intent sets this flag and nothing clears it, so it stays true for the rest of
	 * this service instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Each load and each save replaces this loader; onDestroy and CANCEL mark whichever loader is
	 * current.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives any one service instance and is shared with other classes through the
	 * getter and setter below.
	 */
	private static Playlist currentPlaylist;

	public Audio223086_PlaylistManager() {
		super("Audio223086_PlaylistManager");
	}

	public static String getActionPrefix() {
        return "com.ZenbeRel.QiroaahMummarLengkap.Audio223086.PlaylistManager.";
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN until putStatus has stored something under STATUS. valueOf parses the stored
	 * text, so it must be a PlaylistStatus constant name, which is how setStatus writes it.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.ZenbeRel.QiroaahMummarLengkap.Audio223086.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD",
                null, context, Audio223086_PlaylistManager.class);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", filename);
		// A max age of zero makes loadPlaylist skip the age check, so the file is read however old
		// it is. The 86400000 ms (24 h) default in onHandleIntent applies only when this extra is
		// absent.
		long maxAge = 0;
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		return intent;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, a write in progress is not flagged as cancelled; otherwise a
		// loader that is loading or saving is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isLoading() || loader.isSaving()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (builder != null) {
			if (builder.isRunning() || builder.isPending()) {
				builder.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a CANCEL flags the loader
		// and builder while the worker is still busy, instead of waiting behind the current
		// request.
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, but onHandleIntent matches no action for it and does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String file = intent.getStringExtra(
						"com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME");
				long millisecs = intent.getLongExtra(
						"com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000);
				// A missing or empty name fails at once; when file is null, the error broadcast
				// carries no FILENAME extra.
				if (file == null || "".equals(file)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(file, null);
				} else {
					Playlist playlist = loadPlaylist(file, millisecs);
					// This is checked after loadPlaylist returns because a CANCEL can arrive while
					// it runs, and cancellation wins over any playlist that was read.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(file, null);
					} else {
						if (playlist != null) {
							broadcastPlaylistLoaded(file, playlist);
						} else {
							// Carries the status that loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() +
									"broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.STATUS",
									status.name());
							broadcastIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME",
									file);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistID = null;
				Playlist playlist = null;
				boolean saveAfterExpanding;
				// Expansion needs an existing currentPlaylist, and its id goes into every error
				// broadcast for this request.
				if (currentPlaylist != null) {
					playlistID = currentPlaylist.id;
					int filesResId = intent.getIntExtra(
							"com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra(
							"com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String file = intent.getStringExtra(
							"com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME");
					// A missing filename extra gives null, which passes this test; savePlaylist
					// then reports ERROR_SAVING for the null name.
					saveAfterExpanding = !"".equals(file) &&
							intent.getBooleanExtra(
									"com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
						return;
					} else if (currentPlaylist != null) {
						// make sure that resources exist before launching the builder
						Resources resources = getResources();
						if (resources != null) {
							// The builder is kept in the field so that CANCEL and onDestroy can
							// cancel it while addTracks or build runs.
							builder = new Playlist.PlaylistBuilder(currentPlaylist.id,
									currentPlaylist.name);
							if (builder != null) {
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] types = resources
										.getStringArray(typesResId);
								builder.title = currentPlaylist.title;
								builder.author = currentPlaylist.author;
								builder.description = currentPlaylist.description;
								builder.artwork = currentPlaylist.artwork;
								playlist = builder.addTracks(files, titles, descriptions, types).build();
							}
						}
					}
					// A cancelled builder takes precedence over any playlist it returned.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.playlistExpanded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() +
									"broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so receivers that
							// call getCurrentPlaylist see the expanded playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving moves the status on from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING, and sends its own broadcast.
						if (saveAfterExpanding) {
							savePlaylist(playlist, file);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
					return;
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(
						"com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME");
				// If currentPlaylist is null, or filename is null or empty, the result is
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	/**
	 * Returns null when the header load was cancelled or failed, the file is stale, or an
	 * IOException occurs. A failed header load sets ERROR_LOADING; after a cancelled one the
	 * caller sets the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loadHeader, so the age is measured from the start of
				// the load.
				long timestamp = System.currentTimeMillis();
				loader.loadHeader(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// Example: with maxAgeMillis 86400000 and a loader timestamp 7200000 ms before the
				// start, elapsed is 7200000 and the playlist is read as FRESH. At 90000000 the
				// file is STALE, and so is a negative age from a timestamp later than the start.
				long elapsedMillisecs = timestamp - loader.timestamp;
				if (maxAgeMillis <= 0 ||
						(elapsedMillisecs >= 0 &&
								elapsedMillisecs <= maxAgeMillis)) {
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.playlistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// for NOT_FOUND to be reported instead of ERROR_LOADING.
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Only the exception paths set errorStatus, so a FRESH or STALE status set in the try
			// block stays.
			if (errorStatus != PlaylistStatus.UNKNOWN) {
				setStatus(errorStatus);
			}
		}
		return playlist;
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus("STATUS", newStatus);
	}

	private void putStatus(String name, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				"com.ZenbeRel.QiroaahMummarLengkap.Audio223086.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously, so a readStatus call made right after setStatus
				// returns sees the new value.
				editor.commit();
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Starts true so that a null playlist or a null or empty filename, both of which skip the
		// save, end in ERROR_SAVING.
		boolean errorSaving = true;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The saving loader goes into the shared field, where a later CANCEL can mark it;
			// onDestroy leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					errorSaving = false;
				} catch (IOException e) {
					e.printStackTrace();
					errorSaving = true;
				}
			} else {
				return;
			}
		}
		if (errorSaving) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(getActionPrefix() +
					"broadcast.PLAYLIST_LOADED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before the broadcast so receivers see the loaded playlist through
			// getCurrentPlaylist.
			currentPlaylist = playlist;
			broadcastIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME",
					filename);
			broadcastIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.PLAYLIST_ID",
					playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() +
				"broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// FILENAME and PLAYLIST_ID extras are added only when they are non-null.
		broadcastIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
			broadcastIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

}
