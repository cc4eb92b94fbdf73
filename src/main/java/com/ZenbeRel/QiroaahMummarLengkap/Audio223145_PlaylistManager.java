/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step writes a status both to a field and to
 * private shared preferences, so the static status checks can read it from any context without a
 * service instance. A load reads a file header, may reject the file by age, and then stores the
 * result in a static current playlist. An expand rebuilds that current playlist with tracks from
 * four string-array resources and can then save it. A cancel request is acted on in
 * onStartCommand, so it reaches a loader or builder that is still running.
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

public class Audio223145_PlaylistManager extends IntentService {

	/**
	 * Each action is the shared prefix plus a suffix; getPrefix is static, so it can be called
	 * while these constants are initialised.
	 */
	public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";

	private static final String EXTRA_FILES_RES_ID = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILENAME = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Public so that receivers of error and not-loaded broadcasts can read the status name they
	 * carry.
	 */
	public static final String EXTRA_STATUS =  "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS =  "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    private static final String NAME_STATUS = "STATUS";
	private static final String PREF_PLAYLIST_MANAGER = "com.ZenbeRel.QiroaahMummarLengkap.Audio223145.PlaylistManager";
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread. broadcastError and the not-loaded broadcast read this field, not
	 * the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static so it outlives the service instance. An IntentService stops once its queue is empty,
	 * and a later intent is handled by a new instance that still sees this playlist.
	 */
	static private Playlist currentPlaylist;
	
	public static String getPrefix() {
		return "com.ZenbeRel.QiroaahMummarLengkap.Audio223145.PlaylistManager" + ".";
	}
	
	public Audio223145_PlaylistManager() {
		super("Audio223145_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intentLoad = new Intent(Audio223145_PlaylistManager.ACTION_LOAD, null,
				context, Audio223145_PlaylistManager.class);
		intentLoad.putExtra(Audio223145_PlaylistManager.EXTRA_FILENAME, filename);
		// 0 switches off the age check in loadPlaylist. When the extra is absent, onHandleIntent
		// falls back to 24 hours instead.
		intentLoad.putExtra(Audio223145_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);	//infinity
		return intentLoad;
	}

	/**
	 * Loads a playlist from the given file.
	 * @param maxAgeMilliSecs If greater than 0, returns null and sets the status to STALE when the file is older than this.
	 * 0 disables the age check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if(loader != null) {
			try {
				// The time is taken before the header is read, so the time spent reading does not
				// count toward the file's age.
				long nowMilliSecs = System.currentTimeMillis();
				loader.loadHeader(this, filename);
				if(!loader.isCancelled() && !loader.hasFailed()) {
					long fileAgeMilliSecs = nowMilliSecs - loader.timestamp; 
					// Example: with a limit of 86400000 and a timestamp 25 hours old, the age is
					// 90000000, which is over the limit, so the status becomes STALE and null is
					// returned. A timestamp in the future gives a negative age and is also stale.
					if (maxAgeMilliSecs > 0L && (fileAgeMilliSecs < 0L || fileAgeMilliSecs > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					// AudioService is told about the playlist here, before onHandleIntent makes it
					// the current playlist.
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.playlistLoaded(playlist);
				} else if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status from preferences, so it reflects the last value any instance stored. A
	 * missing key gives UNKNOWN, and a stored name that matches no constant makes valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREF_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (preferences != null) {
			if(preferences.contains("STATUS")) {
				String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()); 	
				playlistStatus = PlaylistStatus.valueOf(statusName);
			}
		}
		return playlistStatus;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename is reported with the error broadcast, which then carries no
		// filename extra if it is null.
		if(playlist == null || filename == null || "".equals(filename)) {
	        setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// The save loader replaces the loader field, so onDestroy and a cancel act on this
			// save rather than on an earlier load.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
			        setStatus(PlaylistStatus.ERROR_SAVING);
			        broadcastError(filename, null);
				}
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The field and the preference are updated together so that the in-process status and the
		// static getters agree.
		putStatus(NAME_STATUS, status);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();    
		intent.setAction(BROADCAST_PLAYLIST_SAVED);     
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void putStatus(String name, PlaylistStatus value) {
		SharedPreferences preferences = this.getSharedPreferences(PREF_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor edit = preferences.edit();
			if(edit != null) {
				edit.putString(name, value.name());
				// commit writes synchronously, so a getStatus call made right after sees the new
				// value. Its boolean result is ignored.
				edit.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();    
		intent.setAction(BROADCAST_ERROR);     
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read when the broadcast is sent, so callers set the error status first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{	
		return getStatus(context)==PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus==PlaylistStatus.LOADING || playlistStatus==PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus==PlaylistStatus.SAVING || playlistStatus==PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; a running load is only marked cancelled.
		if(status != PlaylistStatus.SAVING && loader != null) {
			if(loader.isLoading() || loader.isSaving()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(builder != null) {
			if(builder.isRunning() || builder.isPending()) {
				builder.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist loadedPlaylist = null;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default applies only when the extra is missing; createLoadIntent
				// always puts 0.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);	//24 hours
				if(filename == null || "".equals(filename)) {
			        setStatus(PlaylistStatus.ERROR_LOADING);
			        broadcastError(filename, null);
				}
				else {
					loadedPlaylist  = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked after loading, so a playlist that loaded in full is
					// still discarded. A cancelled builder left over from an earlier expand in
					// this instance also counts.
					if(cancelled || ( loader!= null && loader.isCancelled()) || (builder != null && builder.isCancelled()) ) {
				        setStatus(PlaylistStatus.CANCELLED_LOADING);
				        broadcastError(filename, null);
					}
					else if(loadedPlaylist != null){
						if(loadedPlaylist != null) {
					        Intent broadCastin = new Intent();    
					        broadCastin.setAction(BROADCAST_PLAYLIST_LOADED);     
					        broadCastin.addCategory(Intent.CATEGORY_DEFAULT);
					        // The current playlist is replaced before the broadcast, so receivers
					        // calling getCurrentPlaylist get the new one.
					        currentPlaylist = loadedPlaylist;
					        broadCastin.putExtra(EXTRA_FILENAME, filename);
					        broadCastin.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					        broadcastManager.sendBroadcast(broadCastin);
						}
					}
					else {
				        // A null result leaves the status set by loadPlaylist, such as STALE,
				        // NOT_FOUND or ERROR_LOADING, or LOADING if the loader was neither
				        // cancelled nor failed. That status is sent with the broadcast.
				        Intent broadCastin = new Intent();    
				        broadCastin.setAction(BROADCAST_PLAYLIST_NOT_LOADED);     
				        broadCastin.addCategory(Intent.CATEGORY_DEFAULT);
				        broadCastin.putExtra(EXTRA_STATUS, status.name());
				        broadCastin.putExtra(EXTRA_FILENAME, filename);
				        broadcastManager.sendBroadcast(broadCastin);
				  	}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist expandedPlaylist = null;
				// An expand needs a playlist from an earlier load or from setCurrentPlaylist;
				// without one, the error carries no playlist id.
				if(currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					// Each extra names a string-array resource; the four arrays are read and
					// passed to addTracks together.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a non-empty filename. A null filename passes this
					// check, but savePlaylist then reports ERROR_SAVING.
					boolean saving = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if(cancelled) {
				        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				        broadcastError(null, playlistId);
				        return;
					}
					else if(currentPlaylist != null) {
						Resources resources = getResources();
						if(resources != null) {
							builder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
							if(builder != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Only the tracks come from the resources; the header fields are
								// copied from the current playlist.
								builder.title = currentPlaylist.title;
								builder.author = currentPlaylist.author;
								builder.description = currentPlaylist.description;
								builder.artwork = currentPlaylist.artwork;
								expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if(builder != null && builder.isCancelled()) {
				        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				        broadcastError(null, playlistId);
					}
					else if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
		        		// This is called before currentPlaylist is replaced, and it receives the
		        		// expanded playlist.
		        		AudioService.playlistExpanded(expandedPlaylist);
						if(expandedPlaylist != null) {
					        Intent broadcastExpanded = new Intent();    
					        broadcastExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);     
					        broadcastExpanded.addCategory(Intent.CATEGORY_DEFAULT);
					        // This is replaced before the broadcast, as in the load path.
					        currentPlaylist = expandedPlaylist;
				    		broadcastExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					        broadcastManager.sendBroadcast(broadcastExpanded);
						}
						// The save runs after the expanded broadcast, so listeners get EXPANDED
						// first and then SAVED or an error.
						if(saving) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
				        setStatus(PlaylistStatus.ERROR_EXPANDING);
				        broadcastError(null, playlistId);
					}
				}
				else {
			        setStatus(PlaylistStatus.ERROR_EXPANDING);
			        broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// The status is set again inside savePlaylist; the save writes out whatever
				// playlist is current right now.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null){
			// This runs on the main thread as the intent arrives, unlike onHandleIntent, which
			// would only see it after the running request ends. The cancelled flag stays true for
			// the rest of this instance.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if(loader!= null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		// super queues the intent, so a cancel also reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
