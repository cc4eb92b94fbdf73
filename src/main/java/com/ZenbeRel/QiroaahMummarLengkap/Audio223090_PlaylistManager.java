/*
 * Runs playlist load, expand and save jobs as an IntentService, handling one queued intent at a
 * time on its worker thread and reporting each outcome through local broadcasts. Every step writes
 * a PlaylistStatus both to a field and to private SharedPreferences, so other components can poll
 * it through the static isX helpers without binding to the service. The playlist most recently
 * loaded or expanded sits in a static field, and expand and save intents work on it, so a load or
 * a setLastPlaylist call has to come first. Cancel intents are caught in onStartCommand on the
 * main thread, which flags the loader and builder that the worker thread then checks.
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

public class Audio223090_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and touch the loader
	 * and builder that onHandleIntent creates on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by a cancel intent. onHandleIntent checks it after a load and before building an
	 * expanded playlist.
	 */
	private volatile boolean cancelled;
	// status of the last playlist loading/expansion/saving task run
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// remember the last playlist loaded or expanded
	private static Playlist lastPlaylist;

	public Audio223090_PlaylistManager() {
		super("Audio223090_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the saved playlist loads
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio223090_PlaylistManager.ACTION_LOAD, null, context, Audio223090_PlaylistManager.class);
		intent.putExtra(Audio223090_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio223090_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static void setLastPlaylist(Playlist pl) {
		lastPlaylist = pl;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStoredStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the value written by setStatus and gives UNKNOWN when the preferences or the key are
	 * absent. The value is stored as an enum name, so valueOf throws on a name that is not a
	 * PlaylistStatus constant.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		final PlaylistStatus missing = PlaylistStatus.UNKNOWN;
		PlaylistStatus status = missing;
		SharedPreferences preferences = context.getSharedPreferences("com.ZenbeRel.QiroaahMummarLengkap.Audio223090.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			final String key = "STATUS";
			if (preferences.contains(key)) {
				String saved = preferences.getString(key, missing.name());
				status = PlaylistStatus.valueOf(saved);
			}
		}
		return status;
	}

	public static String getPreferencesName() {
		return "com.ZenbeRel.QiroaahMummarLengkap.Audio223090.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone so the save can finish; otherwise an
		// active load or save is marked cancelled. A running or pending builder is cancelled in
		// either case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra gives a max age of one day, while createLoadIntent always sets 0.
			long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECONDS_PER_DAY);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or ERROR_LOADING)
			// except on cancellation, so the not-loaded broadcast below carries the reason.
			Playlist pl = loadPlaylist(filename, maxAgeMilliseconds);
			// Cancellation wins over any result: even a playlist that did load is dropped and
			// reported as CANCELLED_LOADING.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (pl != null) {
				broadcastPlaylistLoaded(pl, filename);
			}
			else {
				broadcastPlaylistNotLoaded(filename);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion starts from the playlist last stored by a load or an earlier expansion.
			Playlist originalPlaylist = getLastPlaylist();
			if (originalPlaylist == null) {
				// handle error
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String originalPlaylistId = originalPlaylist.id;
			// Each id names a string array (files, titles, descriptions, track types), and
			// addTracks receives them in that order.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving afterwards needs the flag and a filename that is not empty. A null filename
			// still passes here, and savePlaylist then reports ERROR_SAVING.
			boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist playlist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylist.id);
				return;
			}
			else if (originalPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					playlistExpander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
					if (playlistExpander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descResId);
						String[] types = resources.getStringArray(typeResId);
						// The builder keeps the original id and name and copies the remaining
						// header fields, so only the track list differs.
						playlistExpander.artwork = originalPlaylist.artwork;
						playlistExpander.title = originalPlaylist.title;
						playlistExpander.description = originalPlaylist.description;
						playlistExpander.author = originalPlaylist.author;
						playlist = playlistExpander.addTracks(files, titles, descriptions, types).build();
					}
				}
			}
			// A cancel that reaches the builder during addTracks or build is caught here, after a
			// result may already exist.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylistId);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// The audio service is told before listeners get the broadcast.
				// broadcastPlaylistExpanded also makes the new playlist the last one, so a later
				// save writes the expanded version.
				AudioService.playlistExpanded(playlist);
				broadcastPlaylistExpanded(playlist);
				if (saveAfter) {
					savePlaylist(playlist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, originalPlaylistId);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist was last loaded or expanded. A null playlist or an empty
			// filename ends in ERROR_SAVING.
			Playlist playlist = getLastPlaylist();
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// cancellation of loading/expanding/saving is handled in onStartCommand below
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before the intent is queued for
	 * onHandleIntent, so a cancel reaches a job already running instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// handle cancellation
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed to super and queued, and onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Keeps the field and the stored copy in step: the field feeds the broadcast extras, and the
	 * stored copy feeds getStoredStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus("STATUS", status);
	}

	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences("com.ZenbeRel.QiroaahMummarLengkap.Audio223090.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the calling thread, so the stored status is in
				// place before the matching broadcast goes out.
				editor.commit();
			}
		}
	}

	/**
	 * Returns the playlist only when it loads fresh. It returns null when the load is cancelled,
	 * fails, is stale or the file is missing, and sets the matching status in each case except
	 * cancellation.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist pl = null;
		if (playlistLoader != null) {
			PlaylistStatus status = PlaylistStatus.UNKNOWN;
			try {
				long now = System.currentTimeMillis();
				// throws exceptions
				playlistLoader.loadHeader(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// A failure sets ERROR_LOADING; on cancellation the caller sets the status next.
					if (!playlistLoader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// check how old it is
				long age = now - playlistLoader.timestamp;
				if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				pl = playlistLoader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.playlistLoaded(pl);
				return pl;
			}
			catch (FileNotFoundException fnfe) {
				status = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only after an exception, since the success path returned above.
			setStatus(status);
		}
		return pl;
	}

	/**
	 * Writes the playlist to filename, ending in SAVED with a saved broadcast or in ERROR_SAVING
	 * with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Stored in the field so that onDestroy and a cancel intent can reach the save in
		// progress.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Setting lastPlaylist here is what lets a following expand or save intent find this
			// playlist.
			Audio223090_PlaylistManager.setLastPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * The status extra holds the reason set by loadPlaylist, such as STALE or NOT_FOUND.
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			Audio223090_PlaylistManager.setLastPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Filename and playlist id are added only when non-null, while the status extra always carries
	 * the current status name.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	public final static String EXTRA_FILENAME = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME";
	
	public final static String EXTRA_FILES_RES_ID = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILES_RES_ID";
	
	public final static String EXTRA_TITLES_RES_ID = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TITLES_RES_ID";
	
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// a saved playlist counts as stale if it was saved longer ago than this
	private final static String EXTRA_MAX_AGE_MILLISECS = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private final static String EXTRA_STATUS = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.STATUS";
	
	public final static String EXTRA_PLAYLIST_ID = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.PLAYLIST_ID";
	
	private final static String ACTION_LOAD = "com.ZenbeRel.QiroaahMummarLengkap.Audio223090.PlaylistManager.action.LOAD";
	
	private final static String ACTION_EXPAND = "com.ZenbeRel.QiroaahMummarLengkap.Audio223090.PlaylistManager.action.EXPAND";
	
	private final static String ACTION_SAVE = "com.ZenbeRel.QiroaahMummarLengkap.Audio223090.PlaylistManager.action.SAVE";
	
	public final static String ACTION_CANCEL = "com.ZenbeRel.QiroaahMummarLengkap.Audio223090.PlaylistManager.action.CANCEL";
	
	public final static String ACTION_BROADCAST_PLAYLIST_LOADED = "com.ZenbeRel.QiroaahMummarLengkap.Audio223090.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	private final static String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.ZenbeRel.QiroaahMummarLengkap.Audio223090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	private final static String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.ZenbeRel.QiroaahMummarLengkap.Audio223090.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	private final static String ACTION_BROADCAST_PLAYLIST_SAVED = "com.ZenbeRel.QiroaahMummarLengkap.Audio223090.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	private final static String ACTION_BROADCAST_ERROR = "com.ZenbeRel.QiroaahMummarLengkap.Audio223090.PlaylistManager.broadcast.ERROR";
	
	/**
	 * MILLISECONDS_PER_DAY is the default max age in onHandleIntent: 1000*60*60*24 = 86,400,000,
	 * which fits in an int.
	 */
	@SuppressWarnings("unused")
	private final static int SECOND = 1000, MINUTE = SECOND * 60, HOUR = MINUTE * 60,
			DAY = HOUR * 24, MILLISECONDS_PER_DAY = DAY * 1;

}
