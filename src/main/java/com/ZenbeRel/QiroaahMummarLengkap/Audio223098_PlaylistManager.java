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

/**
 * Manages the loading/expanding and saving of playlists on a background thread.
 * Also manages status of the loading/expanding/saving process for the current playlist.
 * The status is persisted in SharedPreferences, so it can be retrieved even if PlaylistManager is not running
 * or from another thread (especially the UI thread).
 */
public class Audio223098_PlaylistManager extends IntentService {

	/**
	 * Holds the current Playlist that's loaded in memory 
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Loads Playlists from a file and saves them
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Expands the current Playlist from string array resources
	 */
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Status of the Playlist loading, expanding or saving
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Whether the playlist loading or expanding has been cancelled
	 */
	private volatile boolean cancelled;
	
	/**
	 * Set in onCreate; every broadcast in this class goes through it, so receivers must register
	 * with LocalBroadcastManager in this process.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Constructor performs initialization for the PlaylistManager.
	 */
	public Audio223098_PlaylistManager() {
		// The name labels the IntentService worker thread, which handles intents one at a time in
		// arrival order.
		super("Audio223098_PlaylistManager");
	}
	
	/**
	 * Creates and returns an Intent for Loading a playlist.
	 * 
	 * @param context - of the calling Activity
	 * @param filename - of the playlist to load
	 * @return Intent for loading the playlist, launch an Intent using Context.startService().
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223098.PlaylistManager.action.LOAD", null, context, Audio223098_PlaylistManager.class);
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so any file that reads
		// without error is used. An intent lacking this extra gets the one-day default instead.
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Loads a playlist from a file
	 * 
	 * @param filename - of the playlist to load
	 * @param maxAgeMillisecs - maximum age of the playlist for which the playlist is allowed
	 *                to be used; beyond this the playlist is considered stale.
	 * @return the loaded Playlist, or null if it is stale or could not be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;
		
		// Kept in a field so onStartCommand and onDestroy can flag it as cancelled from the main
		// thread while load runs.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// Taken before the load, so the age is measured from when loading began.
				long currentMillisecs = System.currentTimeMillis();
				loader.loadHeader(this, filename);
				// A cancelled load leaves the status unchanged and returns null; the caller checks
				// the loader again to tell cancellation apart. A failed load sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillisecs = currentMillisecs-loader.timestamp;
					// Stale when the timestamp lies in the future (negative age) or beyond the
					// limit. With the one-day default of 86,400,000 ms, a file stamped 25 hours
					// ago is rejected. A limit of 0 or below skips both checks.
					if (maxAgeMillisecs > 0 && ( (ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs) ) ) { // consider playlist stale
						setStatus(PlaylistStatus.STALE);
					} else { // use loaded playlist
						loadedPlaylist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.playlistLoaded(loadedPlaylist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, separate from read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedPlaylist;
	}
	
	/**
	 * Gets the status of playlist loading (and expanding).
	 * Reads the status from SharedPreferences.
	 * Allows access of this status across thread boundaries.
	 * 
	 * @param wrapper
	 * @return the status of the current playlist
	 */
	static PlaylistStatus loadStatus(ContextWrapper wrapper) {
		// UNKNOWN is returned when no status has ever been written.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Mode 0 is MODE_PRIVATE. The file name and the "STATUS" key must match those in
		// saveStatus.
		SharedPreferences settings = wrapper.getSharedPreferences("com.ZenbeRel.QiroaahMummarLengkap.Audio223098.PlaylistManager", 0);
		if (settings != null && settings.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name is not a current
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Gets the common prefix of the PlaylistManager
	 * @return prefix string
	 */
	public static String getPrefix() {
		// Matches the start of this class's action and broadcast names, but not the extra keys,
		// which omit "Audio223098".
		return "com.ZenbeRel.QiroaahMummarLengkap.Audio223098.PlaylistManager.";
	}
	
	/**
	 * Sets the global reference to the current playlist.
	 * For use with both loading and expanding intents.
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// The field is static, so the playlist outlives any one service instance between requests.
		currentPlaylist = playlist;
	}
	
	/**
	 * Broadcast that we are done saving the playlist.
	 * 
	 * @param filename - full path of the playlist file
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223098.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Broadcast an error condition
	 * 
	 * @param filename - full path of the playlist file
	 * @param playlistId - unique ID of the playlist
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223098.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status as last set, so receivers can see which step failed.
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) { // filename may be null, e.g. when expanding
			intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) { // playlistId may be null, e.g. when loading
			intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Gets the current playlist, may be null if it has not been loaded yet.
	 * 
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * isExpanding convenience function
	 * 
	 * @param wrapper of the current context (an activity that is running the PlaylistManager)
	 * @return true if the status is expanding
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		// These read the persisted status, not the field, so they work from the UI thread or while
		// the service is not running.
		return (loadStatus(wrapper)==PlaylistStatus.EXPANDING);
	}
	
	/**
	 * isLoadingOrExpanding convenience function
	 * 
	 * @param wrapper of the current context (an activity that is running the PlaylistManager)
	 * @return true if the status is loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = loadStatus(wrapper);
		return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
	}
	
	/**
	 * isSavingOrExpanding convenience function
	 * 
	 * @param wrapper of the current context (an activity that is running the PlaylistManager)
	 * @return true if the status is saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = loadStatus(wrapper);
		return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every broadcast uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Perform clean-up when the PlaylistManager is stopped
	 */
	@Override
	public void onDestroy() {
		// While saving, the loader is not flagged as cancelled, so the file write is left alone;
		// otherwise an active loader is flagged.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving()) ) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Handles the incoming Intents.
	 * 
	 * @param intent - a load, expand, save or cancel request with the required extra parameters.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223098.PlaylistManager.action.LOAD".equals(action)) { // load a playlist from file
				// Persisted before the filename is checked, so readers see LOADING for the whole
				// request.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME");
				long maxAgeMillisecs = intent.getLongExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						24*3600*1000); // 1 day
				if (filename == null || "".equals(filename)) { // missing filename extra parameter
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					// load the playlist file into memory
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Cancellation wins over a loaded result: any cancel flag discards the
					// playlist and reports CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) 
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					} else {
						if (playlist != null) { // loaded into memory
							if (playlist != null) {
								Intent messageIntent = new Intent();
				    			messageIntent.setAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223098.PlaylistManager.broadcast.PLAYLIST_LOADED");
				    			messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    			// the playlist itself is shared through currentPlaylist, not put in the Intent
				    			currentPlaylist = playlist;
				    			messageIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", filename);
				    			messageIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				    			broadcastManager.sendBroadcast(messageIntent);
							}
						} else { // no playlist could be loaded
							Intent messageIntent = new Intent();
							messageIntent.setAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status left by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
							messageIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.STATUS", status.name());
							messageIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(messageIntent);
						}
					}
				} 
			} else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223098.PlaylistManager.action.EXPAND".equals(action)) { // expand current playlist (based on string array resources)
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				int filesResourceId;
				int titlesResourceId;
				int descriptionsResourceId;
    			int trackTypesResourceId;
    			String saveFilename;
    			boolean saveAfterExpanding;
				String playlistId = null; // used for broadcasting status intents
				
	
				// The static field is read once, so this request works on one playlist even if
				// setCurrentPlaylist runs meanwhile.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					playlistId = playlistToExpand.id; // cache this copy of the current playlist ID
					// All four IDs must name string-array resources. A missing extra reads as 0,
					// which getStringArray rejects with Resources.NotFoundException.
					filesResourceId = intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResourceId = intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResourceId = intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	    			trackTypesResourceId = intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	    			saveFilename = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME");
	    			saveAfterExpanding = false;
	    			// Only an empty filename forces no save. A null one still reads the flag, and
	    			// savePlaylist then reports ERROR_SAVING.
	    			if (!"".equals(saveFilename)) {
	    				saveAfterExpanding = intent.getBooleanExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	    			}
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else {
						if (playlistToExpand != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name); // cache the expander in case we need to cancel its execution later
								if (expander != null) {
									String[] files = resources.getStringArray(filesResourceId);
									String[] titles = resources.getStringArray(titlesResourceId);
									String[] descriptions = resources.getStringArray(descriptionsResourceId);
									String[] trackTypes = resources.getStringArray(trackTypesResourceId);
									// Copies the source playlist's settings so the expanded
									// playlist keeps them.
									expander.description = playlistToExpand.description;
									expander.author = playlistToExpand.author;
									expander.title = playlistToExpand.title;
									expander.artwork = playlistToExpand.artwork;
									playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								} else {
									playlist = null;
								}
							}
						}
					}
					
					// Checked before the result, so a cancel during expand discards whatever it
					// returned.
					if (expander != null && expander.isCancelled()) { // check if expander was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else {
						if (playlist != null) { // expanding succeeded
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is given the expanded playlist, as are listeners
							// through currentPlaylist.
							AudioService.playlistExpanded(playlist);
						} else { // expanding failed
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
							return;
						}
					}
					
					if (playlist != null) {
						Intent messageIntent = new Intent();
		    			messageIntent.setAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223098.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    			messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    			// the playlist itself is shared through currentPlaylist, not put in the Intent
		    			currentPlaylist = playlist;
		    			messageIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		    			broadcastManager.sendBroadcast(messageIntent);
					}
					// Runs after the PLAYLIST_EXPANDED broadcast, so listeners hear of the
					// expansion before the save result.
					if (saveAfterExpanding) { // save expanded playlist to desired file
						savePlaylist(playlist, saveFilename);
					}
				} else { // current playlist was not available to retrieve
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223098.PlaylistManager.action.SAVE".equals(action)) { // save current playlist
				// Set before savePlaylist checks its arguments; a null current playlist or
				// filename ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME"));
			} else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223098.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}
	
	
	/**
	 * Save a playlist to a file.
	 * 
	 * @param playlist - to save
	 * @param filename - playlist file to save the playlist to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any earlier loader, so a later cancel or onDestroy sees this save.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename); // let listeners know that the playlist has been saved
					// Skips the error path below; every other exit reaches it.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} 
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Updates the field for this instance and persists the same value for other threads and later
	 * instances.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	/**
	 * Gets the SharedPreferences and then saves the name of the status under the given key.
	 * 
	 * @param key
	 * @param status
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences("com.ZenbeRel.QiroaahMummarLengkap.Audio223098.PlaylistManager", 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the following broadcast goes out.
				editor.commit();
			}
		}
	}

	/**
	 * Handles cancel requests right away, before they are queued for onHandleIntent().
	 */
	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as the intent arrives, so a cancel reaches the request in
		// progress instead of waiting behind it in the queue.
		if (intent != null && "com.ZenbeRel.QiroaahMummarLengkap.Audio223098.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// Never reset, so later load and expand requests handled by this instance also report
			// cancellation.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf(); // stop the service
		}
		// The cancel intent is still queued like any other; onHandleIntent takes no action for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
