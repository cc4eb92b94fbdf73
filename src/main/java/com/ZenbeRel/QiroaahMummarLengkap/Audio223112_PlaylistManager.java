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

// Service to manage audio playlists
public class Audio223112_PlaylistManager extends IntentService {
	// Prefix to prevent actions from colliding with those of other apps
	private final static String PREFIX = "com.ZenbeRel.QiroaahMummarLengkap.Audio223112.PlaylistManager.";

	// Prefix used for the names of extras
	private final static String EXTRA_PREFIX = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.";

	// Name of the preferences file used to store status of this service
	private final static String SHARED_PREFS_NAME = PREFIX.substring(0, PREFIX.length() - 1);

	// Key under which the status is stored in the preferences file
	private final static String STATUS_NAME = "STATUS";

	// Actions (used to designate what to do in an Intent)
	public final static String ACTION_LOAD = PREFIX + "action.LOAD"; // Loads the playlist from a file
	public final static String ACTION_SAVE = PREFIX + "action.SAVE"; // Saves the current playlist to a file	
	public final static String ACTION_EXPAND = PREFIX + "action.EXPAND"; // Expands current playlist from
																																		// resource files
	public final static String ACTION_CANCEL = PREFIX + "action.CANCEL"; // Cancels loading / expanding of
																																		// playlist
	public final static String PLAYLIST_LOADED_ACTION = PREFIX + "broadcast.PLAYLIST_LOADED";
	public final static String PLAYLIST_NOT_LOADED_ACTION = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String PLAYLIST_SAVED_ACTION = PREFIX + "broadcast.PLAYLIST_SAVED";
	public final static String PLAYLIST_EXPANDED_ACTION = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public final static String ERROR_ACTION = PREFIX + "broadcast.ERROR";

	// Extras
	public final static String FILENAME_EXTRA = EXTRA_PREFIX + "extra.FILENAME";
	public final static String STATUS_EXTRA = EXTRA_PREFIX + "extra.STATUS";
	public final static String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public final static String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public final static String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public final static String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public final static String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public final static String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public final static String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	// Keeps track of the status of the playlist manager
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Used to send broadcasts to other parts of the application
	private LocalBroadcastManager broadcastManager;

	// The playlist that is currently loaded
	private static Playlist currentPlaylist;

	// Used in loading/expanding operations:
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile boolean cancelRequested;

	public Audio223112_PlaylistManager() {
		super("Audio223112_PlaylistManager");
	}

	/**
	 * Returns an intent that will load a playlist
	 * 
	 * @param fromContext
	 *          Application context to use
	 * @param filename
	 *          Name of playlist to load
	 */
	static Intent getLoadIntent(Context fromContext,
	    String filename) {
		final Intent getPlaylistIntent = new Intent(ACTION_LOAD, null, fromContext,
		    Audio223112_PlaylistManager.class);
		getPlaylistIntent.putExtra(FILENAME_EXTRA, filename); // Name of playlist to load
		// loadPlaylist skips the age check when the maximum age is not positive.
		getPlaylistIntent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L); // 0 milliseconds - i.e. load playlist
																														// regardless of its last-modified
																														// time
		return getPlaylistIntent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the IntentService worker thread, one intent at a time, so a cancel can only
		// reach this work through onStartCommand.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) { // ACTION_LOAD
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA,
				    86400000L); // Defaults to one day
				if (filename != null && !"".equals(filename)) { // Have playlist name?
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs); // Load the
																																				// playlist
					if (cancelRequested || (loader != null && loader.isCancelled())
					    || (builder != null && builder.isCancelled())) { // Cancelled by user?
						// A cancelled load is reported as an error, even if a playlist was read.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) { // Could include things to play?
							broadcastLoaded(filename, playlist);
						} else {
							// No playlist loaded, either because there was an error, or the
							// playlist file was out of date.
							final Intent playlistNotLoadedIntent = new Intent();
							// The status tells receivers whether the file was NOT_FOUND, STALE or
							// ERROR_LOADING.
							playlistNotLoadedIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							playlistNotLoadedIntent.putExtra(STATUS_EXTRA, status.name()); // Status
																																					// of
																																					// playlist
																																					// manager
							playlistNotLoadedIntent.putExtra(FILENAME_EXTRA, filename); // Name of
																																					// playlist
																																					// requested
							broadcastManager.sendBroadcast(playlistNotLoadedIntent); // Let the rest of the app
																															// know that the playlist
																															// couldn't be loaded
						}
					}
				} else {
					// The filename is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) { // ACTION_EXPAND
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null; // Result of expansion
				// Taken as a local copy so a concurrent setCurrentPlaylist cannot change the
				// playlist being expanded.
				final Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist == null) { // No playlist to expand?
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String originalPlaylistId = originalPlaylist.id;
				// All four array ids must be supplied. 0 is not a valid resource id, so
				// getStringArray throws Resources.NotFoundException for it.
				final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
				final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
				final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
				final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);

				final String saveFilename = intent.getStringExtra(FILENAME_EXTRA);
				// True only if the flag is set and the filename is not empty. A null filename
				// passes this test, but savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(saveFilename) && intent.getBooleanExtra(
				    SAVE_AFTER_EXPANDING_EXTRA, false)) ? true : false;

				if (cancelRequested) { // Cancelled before we began?
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
					return;
				} else {
					// Expand the current playlist using the string-array resources of files,
					// titles, descriptions and track types:
					if (originalPlaylist != null) { // Original playlist specified OK?
						Resources res = getResources();
						if (res != null) { // Got access to resources?
							// Kept in a field so onStartCommand and onDestroy can cancel it while
							// addTracks is running.
							builder = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name); // Initial
																																									// construction
																																									// of
																																									// playlist
							if (builder != null) { // Built OK?
								String[] files = null;
								String[] titles = null;
								String[] descriptions = null;
								String[] trackTypes = null;
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);
								// Copy the original playlist's properties to the builder:
								builder.title = originalPlaylist.title;
								builder.author = originalPlaylist.author;
								builder.description = originalPlaylist.description;
								builder.artwork = originalPlaylist.artwork;
								// Expand the playlist:
								playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				// A cancel that arrives during addTracks is reported as cancelled, not as an
				// expansion error.
				if (builder != null && builder.isCancelled()) { // Cancelled?
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist. broadcastExpanded then makes it
					// current before it sends the intent.
					AudioService.playlistExpanded(playlist);
					broadcastExpanded(playlist);
					if (saveAfterExpanding) { // Should the expanded playlist be saved?
						// Saving happens after the expanded broadcast. Status goes from EXPANDED
						// to SAVING, then to SAVED or ERROR_SAVING.
						savePlaylist(playlist, saveFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) { // ACTION_SAVE
				setStatus(PlaylistStatus.SAVING);
				// If there is no current playlist, this ends in ERROR_SAVING.
				final Playlist playlist = getCurrentPlaylist(); // Current playlist
				final String filename = intent.getStringExtra(FILENAME_EXTRA); // Name of file to
																																			 // save to
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) { // ACTION_CANCEL (handled in onStartCommand)
			}
		}
	}

	// Stops loading / expanding the playlist if requested by the user via an
	// Intent
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) { // Cancel current operation?
				// Runs on the main thread while onHandleIntent may still be busy. The flag and the
				// cancel calls are what stop the running work.
				cancelRequested = true;
				if (loader != null) { // Loading playlist from disk?
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) { // Expanding playlist from resources?
					builder.cancel();
				}
				stopSelf(); // Terminate service
			}
		}
		// The super call queues the intent for onHandleIntent. The cancel intent is queued too,
		// and ignored there.
		return super.onStartCommand(intent, flags, startId);
	}

	// Frees resources when the service is terminated
	@Override
	public void onDestroy() {
		// While saving, the loader field holds the playlist being written, so it is not cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isLoading() || loader.isSaving()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (builder != null) {
			if (builder.isPending() || builder.isRunning()) {
				builder.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Loads the playlist from a local file
	 * 
	 * @param filename
	 *          Name of playlist file to load
	 * @param maxAgeMillisecs
	 *          Must not be more than this number of milliseconds old (not
	 *          checked if not positive)
	 */
	private Playlist loadPlaylist(String filename,
	    long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader(); // Used to load a playlist from a local file
		Playlist playlist = null;
		if (loader != null) {
			try {
				// Captured before loading, so the time spent reading the file does not count
				// toward the age.
				final long currentTimeMillisecs = System.currentTimeMillis();
				loader.loadHeader(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// Ignore loaded playlist
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// With the default maximum of 86400000 ms, a file modified 2 hours ago is
					// FRESH and one modified 25 hours ago is STALE. A negative age (timestamp in
					// the future) counts as STALE whenever a maximum is given.
					final long ageMillisecs = currentTimeMillisecs - loader.timestamp;
					// Maximum age not provided for checking, or playlist less than the
					// specified age in milliseconds old? If the playlist is more than this
					// number of milliseconds old, it is not used.
					if (maxAgeMillisecs <= 0
							|| (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService learns of the playlist here, before broadcastLoaded makes
						// it the current playlist.
						AudioService.playlistLoaded(playlist);
					} else {
						// The playlist is too old, so do not load the found playlist as it is
						// not up-to-date enough
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// Must stay ahead of the IOException catch, since FileNotFoundException is a
				// subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Saves a playlist to storage
	 * 
	 * @param playlist
	 *          Playlist to save
	 * @param filename
	 *          Name of file to save the playlist to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Write out the playlist (replacing the pre-existing version in storage if
			// necessary):
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field for writing; onDestroy leaves it alone while the status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached for a null playlist, a null or empty filename, or a failed write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// -----Code to broadcast Actions to the remainder of the application -------

	/**
	 * Broadcasts "PLAYLIST_LOADED_ACTION" intent, which indicates that a playlist
	 * was loaded
	 * 
	 * @param filename
	 *          Name of file playlist was loaded from
	 * @param playlist
	 *          Object that represents the playlist
	 */
	private void broadcastLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			final Intent playlistLoadedIntent = new Intent();
			playlistLoadedIntent.setAction(PLAYLIST_LOADED_ACTION);
			playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before the broadcast, so receivers that call getCurrentPlaylist see the new
			// playlist.
			Audio223112_PlaylistManager.setCurrentPlaylist(playlist); // Set the current playlist
			playlistLoadedIntent.putExtra(FILENAME_EXTRA, filename); // Name of playlist that was loaded
			playlistLoadedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id); // ID of playlist that was
																																			 // loaded
			broadcastManager.sendBroadcast(playlistLoadedIntent);
		}
	}

	/**
	 * Broadcasts "PLAYLIST_EXPANDED_ACTION" intent, which indicates that
	 * playlists were expanded by parsing resource files
	 * 
	 * @param playlist
	 *          Object that represents the playlist
	 */
	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			final Intent playlistExpandedIntent = new Intent();
			playlistExpandedIntent.setAction(PLAYLIST_EXPANDED_ACTION);
			playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			Audio223112_PlaylistManager.setCurrentPlaylist(playlist); // Set the current playlist
			playlistExpandedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id); // ID of playlist
																																				// that was
																																				// expanded
			broadcastManager.sendBroadcast(playlistExpandedIntent);
		}
	}

	/**
	 * Broadcasts "PLAYLIST_SAVED_ACTION" intent, indicating that a playlist was
	 * saved to storage
	 * 
	 * @param filename
	 *          Filename to which playlist was saved
	 */
	private void broadcastPlaylistSaved(String filename) {
		final Intent playlistSavedIntent = new Intent();
		playlistSavedIntent.setAction(PLAYLIST_SAVED_ACTION);
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSavedIntent.putExtra(FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(playlistSavedIntent);
	}

	/**
	 * Broadcasts "ERROR_ACTION" intent to report an error
	 * 
	 * @param filename
	 *          Filename for error item
	 * @param playlistId
	 *          ID of playlist for error item
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(ERROR_ACTION);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers which operation failed and whether it was cancelled.
		errorIntent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) { // Filename specification?
			errorIntent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null) { // ID of playlist specified?
			errorIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	// --- Code to report on status of the playlist manager service --------------

	/**
	 * Read playlist manager status from shared preferences file
	 * 
	 * @param context
	 *          Context to use for reading preferences
	 * @return PlaylistStatus value of playlist manager's current status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN; // Playlist status
		final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME,
		    MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_NAME)) { // Got preferences and
		                                                   // stored value for
		                                                   // status
			playlistStatus = PlaylistStatus.valueOf(prefs.getString(STATUS_NAME,
			    PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	/**
	 * Write playlist manager status to a shared preferences file so it can be
	 * retrieved via the readStatus method
	 * 
	 * @param fieldName
	 *          Name to give value when storing
	 * @param status
	 *          Status to store
	 */
	private void writeStatus(String fieldName,
	    PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(fieldName, status.name()); // Store playlist status
				// commit writes synchronously, so the new status is on disk before setStatus
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * Writes playlist manager status so it can be queried by other parts of the
	 * application.
	 * 
	 * @param status
	 *          Status value to set to
	 */
	private void setStatus(PlaylistStatus status) {
		// The field feeds the broadcasts; the preferences copy lets readStatus answer from other
		// contexts.
		this.status = status;
		writeStatus(STATUS_NAME, status);
	}

	// ----- Playlist management methods ----

	/**
	 * Sets the playlist currently in use by the system
	 * 
	 * @param playlist
	 *          Playlist that is now in use
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Gets the playlist currently in use by the system
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// -----------Static methods ----
	/**
	 * Returns the common prefix for the actions used by this service, including
	 * the trailing dot character.
	 */
	public static String getPrefix() {
		// Includes the trailing dot.
		return PREFIX;
	}

	/**
	 * Returns true if the playlist is expanding, i.e. adding items to the
	 * playlist based on the resource arrays.
	 * 
	 * @param context
	 *          Context to use with readStatus
	 */
	static boolean isExpanding(ContextWrapper context) {
		// These checks read the persisted status, not the field of a running instance.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if the playlist is either being loaded from disk or expanded
	 * from the resources.
	 * 
	 * @param context
	 *          Context to use with readStatus
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if the playlist is either being saved to disk or expanded from
	 * the resources.
	 * 
	 * @param context
	 *          Context to use with readStatus
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
}
