package com.ZenbeRel.QiroaahMummarLengkap;

import static com.ZenbeRel.QiroaahMummarLengkap.PlaylistStatus.*;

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
 * An IntentService on a separate thread that loads and saves a playlist,
 * and expands a loaded one by creating arrays of playlist items
 * and populating the current playlist with those arrays. It loads the existing
 * playlist in the onHandleIntent method, or cancels the loading, saving, or expanding
 * of the playlist in the onStartCommand method. Each event is broadcast locally.
 */
public class Audio223104_PlaylistManager extends IntentService {

	/**
	 * Actions and broadcasts start with the string from getActionPrefix; the EXTRA_ keys below
	 * lack the Audio223104 segment and do not.
	 */
	static final String ACTION_LOAD = "com.ZenbeRel.QiroaahMummarLengkap.Audio223104.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.ZenbeRel.QiroaahMummarLengkap.Audio223104.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.ZenbeRel.QiroaahMummarLengkap.Audio223104.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.ZenbeRel.QiroaahMummarLengkap.Audio223104.PlaylistManager.action.CANCEL";

	/**
	 * These are sent only through the LocalBroadcastManager with CATEGORY_DEFAULT, so receivers
	 * must register there to get them.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "com.ZenbeRel.QiroaahMummarLengkap.Audio223104.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ZenbeRel.QiroaahMummarLengkap.Audio223104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.ZenbeRel.QiroaahMummarLengkap.Audio223104.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.ZenbeRel.QiroaahMummarLengkap.Audio223104.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.ZenbeRel.QiroaahMummarLengkap.Audio223104.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_FILENAME = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECONDS = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The status is stored here as the enum name, so the static checks can read it without a
	 * running service instance.
	 */
	static final String PREFS_NAME = "com.ZenbeRel.QiroaahMummarLengkap.Audio223104.PlaylistManager";
	static final String KEY_STATUS = "STATUS";
	
	private LocalBroadcastManager broadcastManager;   
   
	// An enum of the manager's status.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
  	// The most recently loaded or expanded playlist
	private static Playlist loadedPlaylist;

    // Reference the manager's loader, which is held onto so that its loading or saving
    // can be checked for cancellation and cancelled
   	private volatile Playlist.PlaylistLoader loader;
   	
    // Reference the manager's PlaylistBuilder, which is held onto so that whenever its expanding
    // the audio items, it can determine if it should cancel the work based on the current status
   	private volatile Playlist.PlaylistBuilder builder;
   	
   	/**
   	 * Set on the main thread in onStartCommand and never reset, so every later load or expand
   	 * handled by this instance reports cancellation; save does not check it.
   	 */
   	private volatile boolean cancelled;
    
    public Audio223104_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio223104_PlaylistManager");
    }
    
	/**
	 * Get an Intent for loading the playlist with the given filename.
	 * 
	 * @param filename The playlist filename.
	 * 
	 * @return An Intent for loading the playlist with the given filename.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio223104_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist; without this extra
		// onHandleIntent uses one day (86400000 ms).
		intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L); // attempt to load regardless of age
		
		return intent;	
	}

    /**
     * Load a playlist from the given fileName, using PlaylistLoader.
     * 
     * @param fileName The fileName of the saved playlist 
     * @param maxAgeMilliseconds If age of the saved playlist is not within the given max age, don't load the playlist and return null.
     * 
     * @return The Playlist that was loaded, or null.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
    	
    	Playlist playlist = null;
        long now, age;
    	
    	// A new loader replaces the field so onStartCommand and onDestroy cancel this run rather
    	// than an earlier one.
    	loader = new Playlist.PlaylistLoader();
    	
    	if (loader == null)
    		return playlist;
    	
    	try {
    		// Taken before load, so the age is measured to the start of loading, not its end.
    		now = System.currentTimeMillis(); // get the time before loading starts
			loader.loadHeader(this, fileName); // load the persisted data
    		// When cancelled, the status stays LOADING; when interrupted, it becomes ERROR_LOADING; null is returned.
    		if (!loader.isCancelled() && !loader.hasFailed()) { // not cancelled or interrupted? if so, don't build the playlist
    			age = now - loader.timestamp;  // get the age of the persisted data
    			// Example: saved at 1000, now 5000, age 4000; with a max of 3600 the result is
    			// STALE. A negative age is STALE unless the max is 0 or less.
    			if (maxAgeMilliseconds <= 0L || (age >= 0L && age <= maxAgeMilliseconds)) { // if the age of the persisted data is younger than the max age allowed,
    				playlist = loader.readPlaylist(this);// build the Playlist from the persisted data 
    				setStatus(FRESH);
    				
    	            // Make the loaded playlist accessible from outside this class
    	            AudioService.playlistLoaded(playlist);
    	          
    			} else { // persisted playlist is too old
    				setStatus(STALE);
    			}
    		} else if (!loader.isCancelled()) {
    			setStatus(ERROR_LOADING);
    		}
    	} catch (FileNotFoundException e) { 
    		// Must stay ahead of the IOException catch, since FileNotFoundException is a subclass
    		// of it.
    		setStatus(NOT_FOUND);
    		
    	} catch (IOException e) {
			e.printStackTrace();
    		setStatus(ERROR_LOADING);
    	}	
    		
    	return playlist;
	} 	
    
    /**
     * 
     * @return The status of the PlaylistManager.
     * 
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = UNKNOWN;
    	
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains(KEY_STATUS)) {
    		// valueOf throws if the stored name no longer matches a constant, so renaming an enum
    		// constant breaks old stored values.
    		status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	
    	return status;
    }

	/**
     * 
     * @return The prefix used for the actions of this class.
     * 
     */
    public static String getActionPrefix() {
    	return "com.ZenbeRel.QiroaahMummarLengkap.Audio223104.PlaylistManager.";
    }
    
	/**
	 * Sets the loaded playlist.
	 * 
	 * @param playlist The playlist to set as loaded.
	 * 
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
     * Save the given playlist to the file with the given fileName, using PlaylistLoader.
     * 
     * @param playlist The playlist to save.
     * @param fileName The name of the file to write the playlist to.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
    	
    	// A null playlist or a null or empty name ends with ERROR_SAVING and an error broadcast;
    	// broadcastError omits the null filename.
    	if (playlist == null || fileName == null || "".equals(fileName)) {
    		
    		setStatus(ERROR_SAVING);
    		broadcastError(fileName, null);
    		
    		return;
    	}
    	
   		setStatus(SAVING);
    	
    	loader = new Playlist.PlaylistLoader(playlist);
    	
    	if (loader == null)
    		return;
    	    	
    	try {
			loader.save(this, fileName);
			setStatus(SAVED);
			broadcastSaved(fileName);
			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(ERROR_SAVING);
			broadcastError(fileName, null);
		}
    }
    
	/**
     * Set and persist the given status.
     * 
     * @param newStatus The new status of the PlaylistManager
     */
    private void setStatus(PlaylistStatus newStatus) {
		// Set the field before broadcasting, because broadcastError reads the status from it.
		this.status = newStatus;
		putStatus(KEY_STATUS, newStatus);
	}
 
	// Broadcast that the playlist has been saved
	private void broadcastSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcastIntent);  	
	}
	
    private void putStatus(String key, PlaylistStatus status) {
     	// Acquire the shared prefs reference
    	SharedPreferences prefs = getSharedPreferences(
    			PREFS_NAME, Context.MODE_PRIVATE);
 
    	// Put this data into it as key-value pairs
    	if (prefs != null) {
    	    SharedPreferences.Editor prefsEdit = prefs.edit();
    	    if (prefsEdit != null) {
    	    	prefsEdit.putString(key, status.name());
    	    	// commit writes synchronously; every caller is on the worker thread.
    	    	prefsEdit.commit();
    	    }
    	}	
	}
	
	// Broadcast that an error has occurred
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status set just before tells receivers which operation failed.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);  	
	}

	// Get the playlist that was last loaded or expanded
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * 
	 * @param context A class that can return a SharedPreferences object.
	 * 
	 * @return True if the status is EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == EXPANDING;
	}
	
	/**
	 * 
	 * @param context A class that can return a SharedPreferences object.
	 * 
	 * @return True if the status is LOADING or EXPANDING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// Reads the persisted value; if the process ends mid-load, LOADING stays stored until the
		// next setStatus.
		PlaylistStatus status = getStatus(context);
		return status == LOADING || status == EXPANDING;
	}
	
	/**
	 * 
	 * @param context A class that can return a SharedPreferences object.
	 * 
	 * @return True if the status is SAVING or EXPANDING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == SAVING || status == EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Needed before any broadcast; onCreate runs before onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any loader or builder work that is still in progress
		if (status != SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles the load, expand and save actions.
	 */
	@Override
    protected void onHandleIntent(Intent intent) {
		
		Playlist builtPlaylist = null;
		String action, fileName, playlistId;
		long maxAgeMilliseconds;
		String [] files, titles, descriptions, trackTypes;
		int filesResId, titlesResId, descriptionsResId, trackTypesResId;
		
	    if (intent != null) {
	    	
	    	action = intent.getAction();
	    	
	    	if (ACTION_LOAD.equals(action)) {
	    		
	    		setStatus(LOADING);

	    		fileName = intent.getStringExtra(EXTRA_FILENAME);
	    		// createLoadIntent always sets 0; the one-day default applies only to intents
	    		// built elsewhere.
	    		maxAgeMilliseconds = intent.getLongExtra(
	    				EXTRA_MAX_AGE_MILLISECONDS, 86400000L); // one day by default
	    		
	    		if (fileName == null || "".equals(fileName)) {
	    			
	    			setStatus(ERROR_LOADING);
	    			broadcastError(fileName, null);
	    			
	    			return;
	    		}
	    		
	    		// loadPlaylist has already set FRESH, STALE, NOT_FOUND or ERROR_LOADING; the
	    		// NOT_LOADED broadcast passes that on in EXTRA_STATUS.
	    		builtPlaylist = loadPlaylist(fileName, maxAgeMilliseconds); // Load the persisted playlist

	    		// If this instance of the service was cancelled or another instance has been started,
    			// return after setting the status and broadcasting the cancellation.
	    		if (cancelled || (loader != null && loader.isCancelled()) ||
	    				(builder != null && builder.isCancelled())) {
					
					// This replaces whatever status loadPlaylist set.
					setStatus(CANCELLED_LOADING);
					broadcastError(fileName, null);

    				return;
    			}
	    		
	    		// If a playlist was built from the loaded data, broadcast that it was loaded
	    		if (builtPlaylist != null) {
	    			
	    			if (builtPlaylist != null) {
	    				Intent broadcastIntent = new Intent();
	    				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	            
	    				// Make the loaded playlist accessible from outside this class
	    				setLoadedPlaylist(builtPlaylist);

	    				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
	    				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, builtPlaylist.id);
	    				
	    				broadcastManager.sendBroadcast(broadcastIntent);
	    			}
	    		
	    		} else { // If no Playlist object could be built, broadcast an error
	    			
	    			Intent broadcastIntent = new Intent();
	    			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		            
	    		    broadcastManager.sendBroadcast(broadcastIntent);
	    		}
	    	
	    	} else if (ACTION_EXPAND.equals(action)) {
	    		
	    		setStatus(EXPANDING);
	    		
	    		boolean saveAfterExpand = false;
	    		
	    		builtPlaylist = null;
	    		// Needs an earlier load or expand in this process, since the playlist is held
	    		// statically.
	    		Playlist oldPlaylist = getLoadedPlaylist();
	    		if (oldPlaylist == null) {
	    			
	    			setStatus(ERROR_EXPANDING);
	    			broadcastError(null, null);
	    			
	    			return;
	    		}
	    		playlistId = oldPlaylist.id;
	    		
	    		fileName = intent.getStringExtra(EXTRA_FILENAME);
	    		// A null filename also passes this test; savePlaylist then reports ERROR_SAVING.
	    		if (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
	    			saveAfterExpand = true;
	    		}
	    		
	    		// If cancelled before starting expansion, set status and broadcast cancellation
	    		if (cancelled) {
	    			
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
    				
	    			return;
	    		} else if (oldPlaylist != null) {
	    			
	    			Resources res = getResources();
	    			if (res != null) {
		    			// Initialize the playlist builder
		    			builder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
		    			if (builder != null) {
			   	    		
			   	    			// Copy the values from the intent to string arrays
			    				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			    				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			    				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			    				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			   	    		
			    				files = res.getStringArray(filesResId); // <string-array> in XML
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);
	
			    		// Expand the array of files, titles, descriptions, and track types
			    			        		
								builder.title = oldPlaylist.title;
								builder.author = oldPlaylist.author;
								builder.description = oldPlaylist.description;
								builder.artwork = oldPlaylist.artwork;
								builtPlaylist = builder.addTracks(
			    						files, titles, descriptions, trackTypes).build();
						} // end builder != null
	    			} // end res != null
	    		} // end if (!cancelled && oldPlaylist != null)
	    		
	    		// If cancelled while expanding the playlist, set status and broadcast cancellation
	    		if (builder != null && builder.isCancelled()) {
					
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
    				
    				return;
    			}
	    		
	    		// If the playlist was successfully expanded, broadcast a message that it has been expanded
	    		if (builtPlaylist != null) {
	    			
	    			setStatus(EXPANDED);
	    			
	    			// Receives the expanded playlist, which also becomes the loaded playlist below.
	    			AudioService.playlistExpanded(builtPlaylist);
	    			
	    			if (builtPlaylist != null) {
	    				Intent broadcastIntent = new Intent();
	    				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	            
	    				// Make the expanded playlist accessible from outside this class
	    				setLoadedPlaylist(builtPlaylist);
	    				
	    				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, builtPlaylist.id);
	    				
	    				broadcastManager.sendBroadcast(broadcastIntent);
	    			}
	    			
		    		// The save runs after the EXPANDED broadcast, so the final stored status is
		    		// SAVED or ERROR_SAVING.
		    		if (saveAfterExpand) {
		    			
		    			// Save the expanded playlist when requested
		    			savePlaylist(builtPlaylist, fileName);
		    		}
		    		
	    		} else { // If no Playlist object could be built, broadcast an error
	    			
	    			setStatus(ERROR_EXPANDING);
	    			broadcastError(null, playlistId);
	    		}
	    		
	    	} else if (ACTION_SAVE.equals(action)) {
	    		
	    		// Saves whatever playlist was last loaded or expanded; if there is none, the
	    		// result is ERROR_SAVING.
	    		setStatus(SAVING);
	    		
	    		builtPlaylist = getLoadedPlaylist();
	    		fileName = intent.getStringExtra(EXTRA_FILENAME);
	    		
	    		savePlaylist(builtPlaylist, fileName);
	    		
	    	} else if (ACTION_CANCEL.equals(action)) {
	    		
	    		// Cancellation is handled in onStartCommand
	    	}
	    }
	}
	
	/**
	 * Allow the cancellation of the current work (loading, saving or expanding the playlist)
	 * to be communicated to this service.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		
		String action;
		
		if (intent != null) {
			
			action = intent.getAction();
			
			// onStartCommand runs on the main thread before queuing, so a cancel reaches the
			// loader and builder while the worker is busy.
			if (ACTION_CANCEL.equals(action)) {
				
				cancelled = true;
				
	    		// Cancel the work of the loader and the builder
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
	    		if (builder != null) {
	    			builder.cancel();
	    		}
	    		
	    		// After stopSelf the service is destroyed and its pending queued intents are
	    		// dropped; the current onHandleIntent still runs to its own checks.
	    		stopSelf();
			}
		}
		
		// This queues every intent for onHandleIntent, including CANCEL, which does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
}
