/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * and reports each outcome as an in-process local broadcast. Every status change goes into a
 * volatile field and into private shared preferences, so the static helpers can query progress
 * from other components without a reference to the service. A loaded or expanded playlist is kept
 * in a process-wide static slot. SAVE writes whatever is in that slot, and EXPAND reads the
 * compact playlist from it and replaces it with the full one, so a LOAD or setCurrentPlaylist must
 * come before either. CANCEL is handled on the main thread in onStartCommand, which flags the
 * loader and builder that the worker thread is using.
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

public class Audio223108_PlaylistManager extends IntentService {
	
	final static String ACTION_PREFIX = "com.ZenbeRel.QiroaahMummarLengkap.Audio223108.PlaylistManager.";
	final static String PREFS_NAME = "com.ZenbeRel.QiroaahMummarLengkap.Audio223108.PlaylistManager";
	final static String EXTRA_PREFIX = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.";

	final static String ACTION_LOAD 	= ACTION_PREFIX + "action.LOAD";
	final static String ACTION_SAVE 	= ACTION_PREFIX + "action.SAVE";
	final static String ACTION_EXPAND 	= ACTION_PREFIX + "action.EXPAND";
	final static String ACTION_CANCEL 	= ACTION_PREFIX + "action.CANCEL";

	/**
	 * Public so callers can match every action and broadcast name, since all of them start with
	 * this prefix.
	 */
	public static String actionPrefix() {
		return ACTION_PREFIX;
	}
	/**
	 * Builds a LOAD request with a max age of 0. loadPlaylist tests staleness only when
	 * maxAgeMillis > 0, so this skips the freshness check; without the extra, the one-day default
	 * applies.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio223108_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	/**
	 * In-memory copy of the last status, which is reported by name in EXTRA_STATUS on error and
	 * not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Reads the persisted status under the key "STATUS" and falls back to UNKNOWN when it was
	 * never written, so any ContextWrapper can check progress statically.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	/**
	 * commit() writes synchronously, so the new status is persisted before the next step or
	 * broadcast, and readStatus sees it.
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	/**
	 * Every status change goes through here to keep the field and the persisted copy in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		this.saveStatus("STATUS", status);
	}
	
	final static String ACTION_PLAYLIST_LOADED 	= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	final static String ACTION_PLAYLIST_SAVED 	= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	final static String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	final static String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	final static String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	/**
	 * Set in onCreate; broadcasts sent through it reach only receivers registered in this process.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Reports both failures and cancellations, which receivers tell apart by the EXTRA_STATUS
	 * value. The filename and playlist id are attached only when they are known.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}
	private void broadcastSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Volatile because onStartCommand and onDestroy on the main thread cancel the loader while
	 * onHandleIntent uses it on the worker thread; the same holds for the two fields below.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set by CANCEL and never cleared here, so once it is set, every later LOAD or EXPAND on this
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * Static, so it outlives this service instance and is shared with other components through the
	 * getter and setter below.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return Audio223108_PlaylistManager.currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		Audio223108_PlaylistManager.currentPlaylist = playlist;
	}
	/**
	 * These helpers read the persisted status rather than the field, so they work without a
	 * running service and reflect whatever status was last committed.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return Audio223108_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = Audio223108_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = Audio223108_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public Audio223108_PlaylistManager() {
		super("Audio223108_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running save is not marked cancelled on destroy; a running load is.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null) {
				if (this.loader.isLoading() || this.loader.isSaving()) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (this.playlistBuilder != null) {
			if (this.playlistBuilder.isRunning() || this.playlistBuilder.isPending()) {
				this.playlistBuilder.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL takes effect while the
		// worker thread is still inside an earlier request. The intent is still passed to super
		// and later reaches onHandleIntent, where it does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.playlistBuilder != null) {
					this.playlistBuilder.cancel();
				}
				// Stopping leads to onDestroy, which also cancels a builder that is still running
				// or pending.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set first so that isLoadingOrExpanding reports true for the whole load.
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age: one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A missing or empty filename fails at once, without creating a loader.
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				final Playlist playlist = this.loadPlaylist(filename, maxAge);
				// The load counts as cancelled when the loader was, as does a cancelled builder
				// left from an earlier expand.
				if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || ((this.playlistBuilder != null) && this.playlistBuilder.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
				}
				else if (playlist == null) {
					final Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, this.status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(broadcast);
				}
				else {
					if (playlist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// If the playlist has been set non-null and we broadcasted it, then it's also available globally.
						Audio223108_PlaylistManager.setCurrentPlaylist(playlist);
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcastManager.sendBroadcast(broadcast);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final Playlist playlist = Audio223108_PlaylistManager.getCurrentPlaylist();
				this.savePlaylist(playlist, filename);
			}
			else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				final Playlist compactPlaylist = Audio223108_PlaylistManager.getCurrentPlaylist();
				if (compactPlaylist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				final String playlistId = compactPlaylist.id;
				// The four full arrays come from resource ids passed in the intent, not from the
				// compact playlist.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A save is requested only when the flag is set and the filename is not empty. A
				// null filename passes this test ("".equals(null) is false, so the negation is
				// true) and then ends in ERROR_SAVING inside savePlaylist.
				final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist playlist = null;
				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, compactPlaylist.id);
					return;
				}
				else {
					final Resources resources = this.getResources();
					if (resources != null) {
						// The builder starts from the compact playlist's id, name and metadata,
						// and addTracks then adds the full arrays read from resources.
						this.playlistBuilder = new Playlist.PlaylistBuilder(compactPlaylist.id, compactPlaylist.name);
						if (this.playlistBuilder != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							this.playlistBuilder.author = compactPlaylist.author;
							this.playlistBuilder.description = compactPlaylist.description;
							this.playlistBuilder.title = compactPlaylist.title;
							this.playlistBuilder.artwork = compactPlaylist.artwork;
							playlist = this.playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked first, so a cancel during the build is reported as cancelled whatever
				// build() returned.
				if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
				}
				else if (playlist != null) {
					this.setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist.
					AudioService.playlistExpanded(playlist);
					if (playlist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// If the playlist has been set non-null and we broadcasted it, then it's also available globally.
						Audio223108_PlaylistManager.setCurrentPlaylist(playlist);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcastManager.sendBroadcast(broadcast);
					}
					// Saving replaces the EXPANDED status with SAVED or ERROR_SAVING after the
					// expanded broadcast has gone out.
					if (saveAfterExpanding) {
						this.savePlaylist(playlist, filename);
					}
				}
				else {
					// Reached when resources were null or build() returned null.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}	
	
	/**
	 * Returns null unless the load succeeded, the loader is neither finished nor in error, and the
	 * data is fresh. The status is then NOT_FOUND, STALE or ERROR_LOADING, or stays as it was
	 * when the load was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Taken before the header is read, so the age is measured from the start of the
				// request.
				final long now = System.currentTimeMillis();
				this.loader.loadHeader(this, filename);
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					if (this.loader.hasFailed()) {
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					// With the one-day default, a header timestamp two days old gives an age of
					// 172800000, which is above 86400000, so the result is STALE. A timestamp
					// ahead of the clock gives a negative age and is also STALE.
					final long age = now - this.loader.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || maxAgeMillis < age)) {
						this.setStatus(PlaylistStatus.STALE);
					}
					else {
						// FRESH is set only after readPlaylist returns. AudioService is told
						// before onHandleIntent sends the LOADED broadcast.
						playlist = this.loader.readPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.playlistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Rejected before any loader is created; when called from SAVE, the status goes straight
		// from SAVING to ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}
		this.setStatus(PlaylistStatus.SAVING);
		// Stored in the loader field so CANCEL can reach it; onDestroy leaves it alone while the
		// status is SAVING.
		this.loader = new Playlist.PlaylistLoader(playlist);
  		if (this.loader == null) {
  			return;
  		}
		try {
			this.loader.save(this, filename);
			// SAVED is committed before the broadcast, so receivers that call readStatus see it.
			this.setStatus(PlaylistStatus.SAVED);
			this.broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}
	}
	
}
