/*
 * An IntentService that loads, expands and saves one playlist on its worker thread and reports
 * each result by local broadcast. Each step writes its status name into a private
 * SharedPreferences file under the key "STATUS". That lets the static helpers such as getStatus
 * and isLoadingOrExpanding read progress from any context, without a service instance. The latest
 * loaded or expanded playlist is kept in a static field, which ACTION_EXPAND and ACTION_SAVE read.
 * So those actions fail with an error status unless a load or setCurrentPlaylist has run first.
 * Cancel intents are seen in onStartCommand on the main thread, which flags the running loader and
 * builder while the worker is busy.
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

public class Audio223103_PlaylistManager extends IntentService {

	/**
	 * Name of the SharedPreferences file that holds the persisted status; getStatus and saveStatus
	 * must both use it.
	 */
	private static final String PREF_NAMESPACE = "com.ZenbeRel.QiroaahMummarLengkap.Audio223103.PlaylistManager";

	public static final String ACTION_PREFIX = "com.ZenbeRel.QiroaahMummarLengkap.Audio223103.PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Extra keys use their own prefix, which is not built from ACTION_PREFIX.
	 */
	public static final String EXTRA_PREFIX = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.";

	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Static so that it outlives each service instance; LOAD and EXPAND replace it, and SAVE and
	 * the static accessors read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the persisted status; broadcastError and the NOT_LOADED broadcast send its
	 * name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	/**
	 * Volatile because onStartCommand and onDestroy cancel these from the main thread while
	 * onHandleIntent uses them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	public Audio223103_PlaylistManager() {
		super("Audio223103_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check, because loadPlaylist only applies it when
	 * maxAge > 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio223103_PlaylistManager.ACTION_LOAD, null, context, Audio223103_PlaylistManager.class);
		intent.putExtra(Audio223103_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio223103_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	/**
	 * Reads the header first and compares its timestamp with the time of the call. Stale, missing
	 * or failed files return null with a matching status. On success it sets FRESH and hands the
	 * playlist to AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

		this.loader = new Playlist.PlaylistLoader();

		Playlist playlist = null;

		if (this.loader != null) {

			try {

				long now = System.currentTimeMillis();

				this.loader.loadHeader(this, filename);

				// If the loader was cancelled during the header read, neither branch runs: the
				// status stays LOADING and null is returned for onHandleIntent's cancel check.
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {

					long age = now - this.loader.timestamp;

					// Example: maxAge 86400000 and a header written 90000000 ms ago gives age >
					// maxAge, so the result is STALE. A timestamp in the future makes age negative
					// and is also STALE.
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						this.setStatus(PlaylistStatus.STALE);
						return null;
					}

					playlist = this.loader.readPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
					com.ZenbeRel.QiroaahMummarLengkap.AudioService.playlistLoaded(playlist);
				} else if (this.loader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException must be caught before its parent IOException, so that a
				// missing file reports NOT_FOUND rather than ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	/**
	 * Falls back to UNKNOWN when no status has been stored. The stored string must be a
	 * PlaylistStatus constant name, as saveStatus writes it.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences pref = context.getSharedPreferences(com.ZenbeRel.QiroaahMummarLengkap.Audio223103_PlaylistManager.PREF_NAMESPACE, MODE_PRIVATE);
		if (pref != null && pref.contains("STATUS")) {
			status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio223103_PlaylistManager.currentPlaylist = playlist;
	}

	public static String getActionPrefix() {
		return Audio223103_PlaylistManager.ACTION_PREFIX;
	}
	/**
	 * errorOccurred is cleared only after save returns. A null playlist, a null or empty filename,
	 * or an IOException therefore all end in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		boolean errorOccurred = true;

		if (playlist != null && filename != null && !"".equals(filename)) {

			this.setStatus(PlaylistStatus.SAVING);
			// Replaces the loader, so a cancel or onDestroy during the save acts on this save
			// loader.
			this.loader = new Playlist.PlaylistLoader(playlist);

			if (this.loader == null) {
				return;
			}

			try {

				this.loader.save(this, filename);

				errorOccurred = false;

				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastPlaylistSaved(filename);

			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		if (errorOccurred) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}
	/**
	 * Each status change is persisted at once, so other components see it through getStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		this.saveStatus("STATUS", status);
	}
	private void broadcastPlaylistSaved(String filename) {

		Intent intent = new Intent();
		intent.setAction(Audio223103_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio223103_PlaylistManager.EXTRA_FILENAME, filename);

		this.broadcastManager.sendBroadcast(intent);
	}
	private void saveStatus(String key, PlaylistStatus status) {

		SharedPreferences pref = this.getSharedPreferences(com.ZenbeRel.QiroaahMummarLengkap.Audio223103_PlaylistManager.PREF_NAMESPACE, MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows it.
				editor.commit();
			}
		}
	}

	/**
	 * The status name is always included; filename and playlist ID are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent intent = new Intent();
		intent.setAction(Audio223103_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio223103_PlaylistManager.EXTRA_STATUS, this.status.name());

		if (filename != null) {
			intent.putExtra(Audio223103_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Audio223103_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}

		this.broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return Audio223103_PlaylistManager.currentPlaylist;
	}
	/**
	 * These helpers read the persisted status, not the instance field, so callers need only a
	 * Context.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return com.ZenbeRel.QiroaahMummarLengkap.Audio223103_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = com.ZenbeRel.QiroaahMummarLengkap.Audio223103_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = com.ZenbeRel.QiroaahMummarLengkap.Audio223103_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, since IntentService calls onCreate before
		// onHandleIntent.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {

		// A load in progress is marked cancelled, unless the status is SAVING, so destruction does
		// not mark a running save as cancelled. A pending or running builder is cancelled either
		// way.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			String action = intent.getAction();

			if (Audio223103_PlaylistManager.ACTION_LOAD.equals(action)) {

				this.setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(Audio223103_PlaylistManager.EXTRA_FILENAME);

				// Without the extra, the max age defaults to 86400000 ms, which is 24 hours.
				long maxAge = intent.getLongExtra(Audio223103_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename == null || "".equals(filename)) {

					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);

				} else {

					Playlist playlist = this.loadPlaylist(filename, maxAge);

					// Cancellation is checked after the load and wins over a loaded playlist. The
					// builder is checked too, since a cancel flags both.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {

						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);

					} else if (playlist != null) {

						if (playlist != null) {

							Intent bcIntent = new Intent();
							bcIntent.setAction(Audio223103_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Published before the broadcast, so receivers can fetch it through
							// getCurrentPlaylist.
							Audio223103_PlaylistManager.currentPlaylist = playlist;

							bcIntent.putExtra(Audio223103_PlaylistManager.EXTRA_FILENAME, filename);
							bcIntent.putExtra(Audio223103_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

							this.broadcastManager.sendBroadcast(bcIntent);
						}

					} else {

						// The status sent here is whatever loadPlaylist left, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						Intent bcIntent = new Intent();
						bcIntent.setAction(Audio223103_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
						bcIntent.putExtra(Audio223103_PlaylistManager.EXTRA_STATUS, this.status.name());
						bcIntent.putExtra(Audio223103_PlaylistManager.EXTRA_FILENAME, filename);

						this.broadcastManager.sendBroadcast(bcIntent);
					}
				}

			} else if (Audio223103_PlaylistManager.ACTION_EXPAND.equals(action)) {

				this.setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = Audio223103_PlaylistManager.currentPlaylist;

				// Stays true when there is no current playlist or the builder yields null, which
				// ends in ERROR_EXPANDING below.
				boolean errorOccurred = true;

				String playlistId = null;

				if (playlist != null) {

					playlistId = playlist.id;

					// All four array IDs must be supplied. A missing extra gives 0, which is not a
					// valid resource ID, so getStringArray would throw.
					int filesResId = intent.getIntExtra(Audio223103_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(Audio223103_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(Audio223103_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(Audio223103_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(Audio223103_PlaylistManager.EXTRA_FILENAME);

					// A null filename still gives true here when the flag is set, because only ""
					// is excluded; savePlaylist then reports ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(Audio223103_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;

					// Clearing errorOccurred keeps the later block from adding an ERROR_EXPANDING
					// after the cancel broadcast.
					if (this.cancelled) {

						errorOccurred = false;

						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);

					} else if (playlist != null) {

						Resources resources = this.getResources();

						if (resources != null) {

							this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);

							if (this.expander != null) {

								String[] arrFiles = resources.getStringArray(filesResId);

								String[] arrTitles = resources.getStringArray(titlesResId);
								String[] arrDescriptions = resources.getStringArray(descriptionsResId);
								String[] arrTrackTypes = resources.getStringArray(trackTypesResId);

								// Header fields are copied from the current playlist; the tracks
								// come from the four parallel string arrays.
								this.expander.author = playlist.author;
								this.expander.title = playlist.title;
								this.expander.description = playlist.description;
								this.expander.artwork = playlist.artwork;

								expandedPlaylist = this.expander.addTracks(arrFiles, arrTitles, arrDescriptions, arrTrackTypes).build();
							}
						}
					}

					// A builder cancelled during addTracks or build wins over any result it
					// returned.
					if (this.expander != null && this.expander.isCancelled()) {

						errorOccurred = false;

						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);

					} else if (expandedPlaylist != null) {

						errorOccurred = false;

						this.setStatus(PlaylistStatus.EXPANDED);

						com.ZenbeRel.QiroaahMummarLengkap.AudioService.playlistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {

							Intent bcIntent = new Intent();
							bcIntent.setAction(Audio223103_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaced before the broadcast, so receivers see the expanded
							// playlist.
							Audio223103_PlaylistManager.currentPlaylist = expandedPlaylist;

							bcIntent.putExtra(Audio223103_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							this.broadcastManager.sendBroadcast(bcIntent);
						}

						// Runs after the EXPANDED broadcast, so SAVED or ERROR_SAVING then
						// replaces EXPANDED as the stored status.
						if (save) {
							this.savePlaylist(expandedPlaylist, filename);
						}
					}
				}

				if (errorOccurred) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}

			} else if (Audio223103_PlaylistManager.ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again when its inputs are valid; with invalid inputs
				// this value is soon overwritten by ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(Audio223103_PlaylistManager.currentPlaylist, intent.getStringExtra(Audio223103_PlaylistManager.EXTRA_FILENAME));

			} else if (Audio223103_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Do nothing
			}
		}
	}
	/**
	 * Runs on the main thread even while onHandleIntent is busy, which lets a cancel flag reach
	 * the work in progress.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Cancel requests are handled here, before they reach the worker queue
		if (intent != null && Audio223103_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {

			this.cancelled = true;

			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}

			// Stopping leads to onDestroy, which repeats the cancel checks. IntentService then
			// quits its worker looper, so intents not yet handled are dropped.
			this.stopSelf();
		}

		// The cancel intent is still passed on and queued; onHandleIntent's CANCEL branch ignores
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
