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
 * A service that loads, expands and saves playlists in the background.
 */
public class Audio223089_PlaylistManager extends IntentService {

	private static final String TAG = "Audio223089_PlaylistManager";
	private static final String PLAYLIST_MNGR_TAG = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager";
	private static final String PREFS_NAME = "com.ZenbeRel.QiroaahMummarLengkap.Audio223089.PlaylistManager";
	/**
	 * Key under which the status is stored in PREFS_NAME; readStatus uses the literal "STATUS", so
	 * the two must stay equal.
	 */
	private static final String STATUS_LABEL = "STATUS";

	private static final String ACTION_PREFIX = "com.ZenbeRel.QiroaahMummarLengkap.Audio223089.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
	
	private static final String EXTRA_FILENAME = PLAYLIST_MNGR_TAG+".extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MNGR_TAG+".extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_FILES_RES_ID = PLAYLIST_MNGR_TAG+".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = PLAYLIST_MNGR_TAG+".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MNGR_TAG+".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MNGR_TAG+".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MNGR_TAG+".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = PLAYLIST_MNGR_TAG+".extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = PLAYLIST_MNGR_TAG+".extra.STATUS";
	
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_ERROR = ACTION_PREFIX+"broadcast.ERROR";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
	
	// Prefix of the actions and broadcasts handled by this service.
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	 // The current status of the service, also persisted in the shared preferences
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	
	// Keep references to async. helper classes
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	
	// Keeps a reference to the loaded playlist
	private static Playlist loadedPlaylist;
	
	// For broadcasting intents within the app.
	private LocalBroadcastManager broadcaster;
	
	// Indicates that the user wants to cancel loading or expanding the playlist
	private volatile boolean cancelled;

	/**
	 * The name passed to super names the IntentService worker thread.
	 */
	public Audio223089_PlaylistManager() {
		super(TAG);
	}

	/**
 * Create intent to load a saved playlist
 * @param context source of the intent
 * @param playlistName name of the playlist
 * @return intent
 */
static Intent createLoadIntent(Context context, String playlistName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio223089_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistName);
		// A max age of 0 disables the expiration check.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

		return intent;
	}
	
	/**
	 * Load the playlist
	 * @param playlistName name of playlist to load
	 * @return playlist object or null on error or not loading
	 */
	private Playlist loadPlaylist(String playlistName, long maxAgeInMilliSeconds) {
		
		Playlist pl = null;
		// Stored in the field so a CANCEL handled in onStartCommand can mark this loader
		// cancelled.
		loader = new Playlist.PlaylistLoader();
	
		if (loader != null) {
			
			try {
				// Time is taken before loading, so dT is measured from the start of the load.
				long currentTime = System.currentTimeMillis();
				loader.loadHeader(this, playlistName);
				
				// If the loader is cancelled or has an error without throwing, null is returned;
				// an error sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					
					long dT = currentTime - loader.timestamp;
					
					// A max age of 0 or less skips the check, and a negative dT (timestamp in the
					// future) counts as stale. Example: max age 86,400,000 ms (24 h) with a 25 h
					// old timestamp gives dT 90,000,000, so STALE and null.
					if (maxAgeInMilliSeconds > 0 && (dT < 0 || dT > maxAgeInMilliSeconds) ) {
						
						setStatus(PlaylistStatus.STALE);
					} else {
						pl = loader.readPlaylist(this);							
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before the loaded broadcast is sent.
						AudioService.playlistLoaded(pl);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
			} catch (FileNotFoundException fN) {
								
				// FileNotFoundException is caught before IOException, its superclass, so a missing
				// file reports NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
				pl = null;
				
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				pl = null;
			} 
		} 
		
		return pl;
	}
	
	/**
	 * 
	 * @return the playlist that was most recently loaded by
	 * this service
	 */
	static Playlist getLoadedPlaylist() {
		
		return loadedPlaylist;
	}
	
	/**
	 * @param pl Set the loaded playlist
	 */
	static void setLoadedPlaylist(Playlist pl) {
		loadedPlaylist = pl;
	}
	
	/**
	 * Indicates if the playlist is being expanded.
	 * @return <code>true</code> if the service is expanding the 
	 * audio track playlist else <code>false</code>
	 */
	static boolean isExpanding(ContextWrapper context) {
		
		// Reads the persisted status, so this works without a running service and reflects the
		// last status written.
		PlaylistStatus prevStatus = readStatus(context);
		
		return prevStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Indicates if we were loading a saved, pre-built playlist most recently
	 * @param context source / target of operation
	 * @return true if we were or still are loading the playlist
	 * otherwise false.
	 */
	static boolean isLoading(ContextWrapper context) {
		
		PlaylistStatus prevStatus = readStatus(context);
		
		// EXPANDING counts as both loading and saving (see isSaving).
		return (prevStatus == PlaylistStatus.LOADING ||
				prevStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * See if we in the middle of saving the playlist.
	 * @param context source/target of operation
	 * @return true if playlist is being saved
	 */
	static boolean isSaving(ContextWrapper context) {
		
		PlaylistStatus prevStatus = readStatus(context);
		
		// EXPANDING counts as saving too, since an expansion may save afterwards.
		return (prevStatus == PlaylistStatus.SAVING ||
				prevStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Runs on the single worker thread, one intent at a time in arrival order; a queued CANCEL
	 * would only arrive after the current job, so cancelling is done in onStartCommand.
	 */
	@Override
	 protected void onHandleIntent(Intent intent) {
		
		if (intent != null ) {
			
			final String action = intent.getAction();
			
			if ( ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// The 24 h default (86,400,000 ms) applies only when the extra is absent;
				// createLoadIntent always sends 0.
				final long maxAgeInMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000l);
				
				// A null name yields an error broadcast with no filename extra.
				if ( playlistFileName == null || "".equals(playlistFileName)) {
					
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
					
				} else {
					
					Playlist pl = loadPlaylist(playlistFileName, maxAgeInMilliSeconds);
									
					// Checked after loading returns; cancelled is never cleared in this instance,
					// which stopSelf ends after a CANCEL.
					if ( cancelled || (loader != null && loader.isCancelled()) ||
							( expander != null && expander.isCancelled())) {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
						
					} else {
						
						
						if (pl != null ) {
							
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							setLoadedPlaylist(pl);
							loadedIntent.putExtra(EXTRA_FILENAME, playlistFileName);
							// Receivers get only the id; the playlist itself is read through
							// getLoadedPlaylist.
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							
							broadcaster.sendBroadcast(loadedIntent);
							
						} else {
							
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, playlistFileName);
							
							broadcaster.sendBroadcast(notLoadedIntent);
						}				
					}
				}			
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getLoadedPlaylist();
				Playlist pl = null;
				String id = null;
				
				if ( playlist != null ) {
					id = playlist.id;
				
					// Resource ids default to 0, and getStringArray(0) throws
					// Resources.NotFoundException, so callers must supply all four arrays.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String outputFile = intent.getStringExtra(EXTRA_FILENAME);
					
					// A null file name passes this check; savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding =  !"".equals(outputFile) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null ) { 
						
						Resources res = getResources();
						
						if (res!= null ) {
							
							// Held in the field so onStartCommand and onDestroy can cancel it.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);

							if (expander != null) {
								final String[] filenames = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypeResId);
								
								// The new playlist keeps the id, name, base path and metadata of
								// the loaded one.
								expander.folder = playlist.folder;
								expander.title = playlist.title;
								expander.description = playlist.description;
								expander.artwork = playlist.artwork;			
								
								Playlist expanded = 
										expander.addTracks(filenames, titles, descriptions, trackTypes).build();		
								pl = expanded;
							}
						} 		
					}
			
					if ( expander != null  && expander.isCancelled() ) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						
					} else if ( pl != null ) {
						
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.playlistExpanded(pl);
								
						if (pl != null ) {
							
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one, so a later SAVE
							// writes the expanded version.
							setLoadedPlaylist(pl);
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							broadcaster.sendBroadcast(expandedIntent);
						} 
						
						// Runs after the expanded broadcast; status then moves from EXPANDED to
						// SAVING and then SAVED or ERROR_SAVING.
						if ( saveAfterExpanding ) {
							savePlaylist(pl, outputFile);
						}
									
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {		
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
				
			} else if ( ACTION_SAVE.equals(action) ) {
				
				setStatus(PlaylistStatus.SAVING);
				// With no loaded playlist, savePlaylist reports ERROR_SAVING.
				Playlist playlist = getLoadedPlaylist();
				String outputFile = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, outputFile);
	
			} else if ( ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Save the playlist
	 * @param pl the playlist to save
	 * @param outputFile playlist filename
	 */
	private void savePlaylist(Playlist pl, String outputFile) {
		
		if (pl == null || outputFile == null || "".equals(outputFile)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outputFile, null);
			return;
		}
			
		// Set again because the expand path arrives here with status EXPANDED.
		setStatus(PlaylistStatus.SAVING);
	
		// Reuses the loader field, so a CANCEL during saving also marks this loader cancelled.
		loader = new Playlist.PlaylistLoader(pl);
		
		if ( loader != null ) {
			
			try {
				loader.save(this, outputFile);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(outputFile);
				
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(outputFile, null);
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
	
		// A save in progress is left to finish; any other loading or saving loader is marked
		// cancelled.
		if ( status != PlaylistStatus.SAVING && loader != null && ( loader.isLoading() || loader.isSaving() ) ) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander!= null && (expander.isPending() || expander.isRunning() )) {
			expander.cancel();
		}
		
		super.onDestroy();	
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
	 * is busy; the CANCEL intent still reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if ( intent != null  ) {
			
			final String action = intent.getAction();
			
			if ( ACTION_CANCEL.equals(action)) {
		
				cancelled = true;
	
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
	
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();

			} 
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Read the status of the most recent operation
	 * @param context the source of the operation
	 * @return the most recent status read
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		PlaylistStatus prevStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if ( prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException for a stored string that is not an enum
			// constant name.
			prevStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return prevStatus;
	}
	
	/**
	 * Set the current status and write it to the preferences
	 * @param status the new status
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		
		writeStatus(STATUS_LABEL, status);
	
	}
	
	/**
	 * Write the status
	 * @param key label associated with thew status
	 * @param status set to this status level
	 */
	private void writeStatus(String key, PlaylistStatus status) {
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor e;
		
		if (prefs != null) {
			
			e = prefs.edit();
			
			if (e != null) {
				e.putString(key, status.name());
				// commit writes synchronously, so a readStatus call right after sees the new
				// status.
				e.commit();
			}
		}
	}
	
	/**
	 * Send a broadcast with error details
	 * @param file the file that caused the error
	 * @param id the playlist identifier
	 */
	private void broadcastError(String file, String id) {
		
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status; file and id extras are added only when non-null, so
		// receivers must allow either to be missing.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		
		if ( file != null) {
			errorIntent.putExtra(EXTRA_FILENAME, file);
		}
		if ( id != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		
		broadcaster.sendBroadcast(errorIntent);
	}

	private void broadcastSaved(String outputFile) {
		
		Intent savedIntent = new Intent();
		savedIntent.setAction(ACTION_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, outputFile);
		broadcaster.sendBroadcast(savedIntent);
	}
}
