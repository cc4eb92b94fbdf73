package com.ZenbeRel.QiroaahMummarLengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ZenbeRel.QiroaahMummarLengkap.Playlist.PlaylistBuilder;
import com.ZenbeRel.QiroaahMummarLengkap.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE intents one at a time on its worker thread. Each
 * step's status is written both to a field and to SharedPreferences, so the static getters can
 * report progress from other components without an instance.
 */
public class Audio223093_PlaylistManager extends IntentService {
	
	/** Last playlist loaded/served (accessed by other classes) */
	private static Playlist currentPlaylist;
	
	/** Status of the latest playlist manager operation */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** Background task carries out the playlist file operations */
	private volatile PlaylistLoader playlistLoader;
	
	/** Background task expands the playlist */
	private volatile PlaylistBuilder playlistExpander;
	
	/** Broadcast manager used to deliver playlist-related event messages */
	private LocalBroadcastManager broadcaster;
	
	/** Flags whether the current playlist loading/expanding/saving
	 *  operation has been cancelled */
	private volatile boolean cancelled;
	
    /**
     * Creates a Service.
     */
    public Audio223093_PlaylistManager() {
        // The name given to super becomes the worker thread's name.
        super("Audio223093_PlaylistManager");
    }
    
	/** Loads the playlist file with the specified name from local storage */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		
		playlistLoader = new PlaylistLoader();		 
		
		if (playlistLoader != null) {
			try {
				// Opens the playlist file and stores info about it, then check
				// if it's stale
				long curTimeMillis = System.currentTimeMillis();
				// The clock is read before opening, so the file's age is measured from before any
				// open delay.
				playlistLoader.loadHeader(this, fileName);
				
				// Goes on unless the loader was cancelled or failed
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// A timestamp in the future gives a negative age, which is treated as stale.
					long fileAgeMillis = curTimeMillis - playlistLoader.timestamp;
					
					// Don't load the playlist if it's too old to be useful
					if (maxAgeMillis > 0
						&& (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// Loads the file's entire content
						playlist = playlistLoader.readPlaylist(this);
						
						// Playlist loaded OK
						setStatus(PlaylistStatus.FRESH);
						
						// Lets AudioService know a new playlist is ready
						AudioService.playlistLoaded(playlist);				
					}					
				}
				else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException ex) {
				// Saves the file not found error state
				setStatus(PlaylistStatus.NOT_FOUND);
			}
	        catch (IOException ex) {
	            ex.printStackTrace();
				// Saves the load error state
				setStatus(PlaylistStatus.ERROR_LOADING);
	        }
		}
		
		// Null on stale, missing, unreadable, cancelled or failed files. The status already tells
		// which.
		return playlist;
	}
    
    /** Gets the last saved playlist manager status/result (if any).
     * @return always non-null */
    static PlaylistStatus getStatus(ContextWrapper app) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the persisted value, so it reflects the last committed setStatus even from another
        // component. Enum.valueOf throws IllegalArgumentException if the stored name is not a
        // PlaylistStatus constant.
        SharedPreferences prefs = app.getSharedPreferences(PREFS_NAME, 0);

        if (prefs != null && prefs.contains(KEY_STATUS)) {
        	status = PlaylistStatus.valueOf(
        		prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }

    /** Creates a load intent for this service. */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(
			ACTION_LOAD, null,
			context, Audio223093_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// Zero disables the staleness check. A LOAD intent without this extra would instead get
		// the one-day default in onHandleIntent.
		intent.putExtra(EXTRA_MAX_FILE_AGE_MILLIS, (long) 0);

		return intent;
	}

	/** Returns the action string prefix used to build action strings for this
	 *  service's intents. */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {		
		return currentPlaylist;
	}
	
	/** Indicates whether PlaylistManager is expanding a playlist. */
	static boolean isExpanding(ContextWrapper app) {
		// Based on the persisted status, so it stays EXPANDING only until the next setStatus.
		return (getStatus(app) == PlaylistStatus.EXPANDING);
	}
	
	/** Indicates PlaylistManager is loading or expanding a playlist. */
	static boolean isLoadingOrExpanding(ContextWrapper app) {
		PlaylistStatus status = getStatus(app);

		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	/** Indicates PlaylistManager is saving data to the playlist file or 
	 *  expanding a playlist. */
	static boolean isSavingOrExpanding(ContextWrapper app) {
		PlaylistStatus status = getStatus(app);
		
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
    
    /** Saves the contents of the specified playlist into the playlist file with
     *  the specified name. */
    private void savePlaylist(Playlist playlist, String fileName) {
    	// A null playlist or a null or empty name skips straight to the ERROR_SAVING path below.
    	if (playlist != null && fileName != null && !"".equals(fileName)) {
    		setStatus(PlaylistStatus.SAVING);
    		
    		// Stored in the field so cancellation can reach it. onDestroy leaves it alone while
    		// the status is SAVING.
    		playlistLoader = new PlaylistLoader(playlist);
			
			if (playlistLoader == null) {
				return;
			}
	    	try {
				playlistLoader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				// Returning here keeps a successful save from also sending the error broadcast.
				return;
			}
	    	catch (IOException ex) {
				ex.printStackTrace();
			}
    	}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
    }

	/** Sets the application's internal status/result value for the most 
	 *  recent playlist manager operation. */
    private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The field feeds broadcastError, and the preference feeds the static getters. Both must
		// change together.
		saveStatus(KEY_STATUS, status);
	}

    /** Saves the specified status/result value for the last playlist manager
	 *  operation. */
    private void saveStatus(final String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
	        
	        if (editor != null) {
	        	editor.putString(key, value.name());
	        	// commit() writes synchronously, so a getStatus call made after setStatus returns
	        	// sees the new value. This is acceptable because it runs on the worker thread.
	        	editor.commit();
	        }
		}
	}
    
    /** Broadcasts a playlist file saved event message. */
    private void broadcastPlaylistSaved(String fileName) {
    	Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(intent);
	}
    
	/** Sends an ERROR/EXCEPTION broadcast to indicate to the 
	 *  PlaylistManager client something went wrong during playlist load, expand
	 *  or save operation. */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status was set last, so callers must call setStatus before this.
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.sendBroadcast(intent);
	}
	
	// Permitted actions
	public static final String ACTION_PREFIX =
		"com.ZenbeRel.QiroaahMummarLengkap.Audio223093.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND =
		ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL =
		ACTION_PREFIX + "action.CANCEL";
	
	// Intent broadcasts
	public static final String ACTION_PLAYLIST_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED =
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED =
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR =
		ACTION_PREFIX + "broadcast.ERROR";
	
	// Intent extras use their own prefix
	private static final String EXTRA_PREFIX =
		"com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.";
	
	// Intent extra - status
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	// Intent extras - file
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_MAX_FILE_AGE_MILLIS =
		EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	// Intent extras - playlist
	static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	// Shared preferences keys
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, 
		ACTION_PREFIX.length() - 1);
	private static final String KEY_STATUS = "STATUS";
	
    /**
     * IntentService's main work method. Carries out actions requested on
     * playlists by other classes and saves the results during execution and 
     * after completion.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
		String fileName;
		Playlist playlist = null;
		
		if (intent != null) {
        	String action = intent.getAction();
        	
        	if (ACTION_LOAD.equals(action)) {
        		// Saves the loading status
        		setStatus(PlaylistStatus.LOADING);            
        		          
				// File I/O setup
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, files older than one day (86400000 ms) are refused.
                long maxAgeMillis = 
                	intent.getLongExtra(EXTRA_MAX_FILE_AGE_MILLIS, 
                		86400000L);

				if (fileName != null && !"".equals(fileName)) {
					// Loads playlist for AudioService
					playlist = loadPlaylist(fileName, maxAgeMillis);
					
			        // Checked after the load, because a CANCEL sets these flags from the main
			        // thread while the load is running.
			        if (cancelled || 
			            (playlistLoader != null
			        	 && playlistLoader.isCancelled())
			        	 || (playlistExpander != null
			        	 && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					} 
					else if (playlist == null) {
						// Error accessing file!
						Intent loadErrorIntent = new Intent();
						loadErrorIntent.setAction(
							ACTION_PLAYLIST_NOT_LOADED);
						loadErrorIntent.addCategory(
							Intent.CATEGORY_DEFAULT);
						loadErrorIntent.putExtra(
							Audio223093_PlaylistManager.EXTRA_STATUS, 
							status.name());
						loadErrorIntent.putExtra(
							Audio223093_PlaylistManager.EXTRA_FILENAME, 
							fileName);
						broadcaster.sendBroadcast(loadErrorIntent);		
					}
					else {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Transfers loaded playlist into local static field
						currentPlaylist = playlist;

						// Build intent extras
						loadedIntent.putExtra(EXTRA_FILENAME, fileName);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(loadedIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
        	}
        	else if (ACTION_EXPAND.equals(action)) {
        		// Saves the expanding status
        		setStatus(PlaylistStatus.EXPANDING);
        		
        		// Local copy, so a concurrent setCurrentPlaylist cannot swap the source partway
        		// through.
        		Playlist sourcePlaylist = currentPlaylist;

        		if (sourcePlaylist != null) {
	        		boolean saveExpanded = false;
	        		String playlistId = sourcePlaylist.id;

					// Expands playlist's field arrays using string resources
	                int fileArrayResId = 
	                	intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                int titleArrayResId = 
	                	intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                int descArrayResId = 
	                	intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                int trackTypeArrayResId = 
	                	intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

	                // Check if the expanded playlist must be saved
	                fileName = intent.getStringExtra(EXTRA_FILENAME);
	                // A null name also passes this test. savePlaylist then rejects it with
	                // ERROR_SAVING.
	                if (!"".equals(fileName) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
							false)) {
						saveExpanded = true;
					}
					
					if (cancelled) {
	            		// Playlist load/expand op was cancelled
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);					
						return;
					}
					else if (sourcePlaylist != null) {
						Resources res = getResources();

						if (res != null) {
							// Creates playlist expander
							playlistExpander = new PlaylistBuilder(
								sourcePlaylist.id,
								sourcePlaylist.name);

							// Expands playlist fields
							if (playlistExpander != null) {
								// Expands playlist fields
								String[] fileArray
									= res.getStringArray(fileArrayResId);
								String[] titleArray
									= res.getStringArray(titleArrayResId);
								String[] descArray
									= res.getStringArray(descArrayResId);
								String[] trackTypeArray
									= res.getStringArray(trackTypeArrayResId);

								// Sets up expander
								playlistExpander.description = sourcePlaylist.description;
								playlistExpander.artwork = sourcePlaylist.artwork;
								playlistExpander.author = sourcePlaylist.author;
								playlistExpander.title = sourcePlaylist.title;
								playlist = playlistExpander
									.addTracks(fileArray, titleArray, descArray,
										trackTypeArray)
									.build();
							}
						}
					}
								
					// Checks whether the expansion was cancelled
		            if (playlistExpander != null && playlistExpander.isCancelled()) {
	            		// Playlist load/expand op was cancelled
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);					
		            }
		            else if (playlist != null) {
		            	// Playlist expansion succeeded!
		            	
		            	setStatus(PlaylistStatus.EXPANDED);
		            	
						// Lets AudioService know playlist has been expanded
						AudioService.playlistExpanded(playlist);
			    		
						if (playlist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Transfers expanded playlist into local static field
							currentPlaylist = playlist;
							
							// Build intent extras
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, 
								playlist.id);
							broadcaster.sendBroadcast(expandedIntent);
						}
						
						// Saves to file if that's what's been requested
						if (saveExpanded) {
							// Saving runs after the EXPANDED broadcast. Its SAVING, SAVED or
							// ERROR_SAVING status overwrites EXPANDED.
							savePlaylist(playlist, fileName);
						}
		            }
		            else {
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);
			    		broadcastError(null, playlistId);					
		            }
        		}
        		else {
        			// Expanding needs a playlist already loaded into currentPlaylist.
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        		}
        	}
        	else if (ACTION_SAVE.equals(action)) {
        		// Saves the saving status
        		setStatus(PlaylistStatus.SAVING);
        		
        		// File I/O setup
        		playlist = currentPlaylist;
                // SAVE always writes currentPlaylist. The intent names only the target file.
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                
                savePlaylist(playlist, fileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Do nothing, onStartCommand() already cancelled playlist
				// loading and expanding, if any
			}
        }
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();

    	// Gets the local broadcast manager
		broadcaster = LocalBroadcastManager.getInstance(this);
    } // onCreate()  
 
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
        	
			// Are we being asked to cancel playlist loading or expanding?
			if (Audio223093_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread before the intent is queued, so this
				// reaches a load or expand the worker is running now. Only this line writes the
				// flag, so it stays set for this instance.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = 
						PlaylistLoader.LoaderState.CANCELLED;
				}				
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
        		// Stopping the service leads to onDestroy, which cancels any pending or running
        		// loader and expander.
        		stopSelf();
        	}
		}
		
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
    } // onStartCommand()
	
	@Override
    public void onDestroy() {
    	// Lets the loader know to give up as soon as possible unless it is
    	// saving
    	if (status != PlaylistStatus.SAVING
    		&& playlistLoader != null
    		&& (playlistLoader.isLoading() 
    		|| playlistLoader.isSaving())) {
    		playlistLoader.state = 
    			PlaylistLoader.LoaderState.CANCELLED;
    	}
    	
    	// Lets the expander know to give up as soon as possible
    	if (playlistExpander != null 
    		&& (playlistExpander.isPending()
    		|| playlistExpander.isRunning())) {
    		playlistExpander.cancel();
    	}
    	
    	super.onDestroy();
    } // onDestroy()
} // Audio223093_PlaylistManager
