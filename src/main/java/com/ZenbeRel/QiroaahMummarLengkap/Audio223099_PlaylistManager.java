/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Every step records a PlaylistStatus both in the
 * volatile field and in private SharedPreferences, so getStatus and its helpers can read progress
 * from another component without binding. The static loadedPlaylist links the requests: LOAD fills
 * it, EXPAND reads and replaces it, and SAVE writes it to a file, so EXPAND and SAVE need a prior
 * load or setLoadedPlaylist. ACTION_CANCEL is acted on in onStartCommand on the main thread, which
 * sets flags that the worker checks between steps.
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

public class Audio223099_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX = "com.ZenbeRel.QiroaahMummarLengkap.Audio223099.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.";
	
	private static final String SHARED_PREFERENCES_NAME = "com.ZenbeRel.QiroaahMummarLengkap.Audio223099.PlaylistManager";
	private static final String SHARED_PREFERENCES_STATUS = "STATUS";
	
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Volatile because the worker thread creates these objects while onStartCommand and onDestroy,
	 * on the main thread, read and cancel them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcaster;

	/**
	 * Static, so the playlist outlives this service instance; each new LOAD or EXPAND result
	 * replaces it.
	 */
	private static Playlist loadedPlaylist = null;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set only by a cancel request and never cleared, so it stays true for the rest of this
	 * instance.
	 */
	private volatile boolean cancelled;
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	public Audio223099_PlaylistManager() {
		super("Audio223099_PlaylistManager");
	}

	/**
	 * Kullanıcı arayüzünün, şimdi okuma listesini yüklemesini isteriz
	 * servis, ve bozulmuş mu kontrol edin. maxAgeMillisecs 0'dır-ise, bozulmuş kalkmalı olduğunu varsayalım
	 * kontrol edin.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio223099_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 turns off the age check in loadPlaylist, so an intent built here loads the file
		// however old its header is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Iç çalışan operasyon yükleme Playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Returns null when the load is cancelled, fails, or is older than maxAgeMillisecs. A
		// cancelled load leaves the status at LOADING, and a failed one sets ERROR_LOADING.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();

				// Only the header is read at first; its timestamp decides whether readPlaylist
				// runs at all.
				loader.loadHeader(this, filename);

				if (loader.isCancelled()) {
					// çalışma iptal çünkü bir karar etmeyin.
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// bak bu yıpranmış yüklemek için yararlı yükü bazı durumda.
					long age = now - loader.timestamp;
					// With the one-day default of 86400000, a header written 25 hours ago gives an
					// age of 90000000, which exceeds the limit and yields STALE; a negative age,
					// from a timestamp later than now, is also STALE unless the check is off.
					if (maxAgeMillisecs <= 0L || (age >= 0L && age <= maxAgeMillisecs)) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// The audio service is told about the playlist before any broadcast goes
						// out, and the call still runs on the worker thread.
						AudioService.playlistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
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
	 * Okuma listesi yükleme veya genişletme ya da başka bir şey yapar durum iade eder.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (prefs == null) {
			return status;
		}
		// A missing key and the getString default both fall back to UNKNOWN.
		String statusName = prefs.contains(SHARED_PREFERENCES_STATUS) ? prefs.getString(SHARED_PREFERENCES_STATUS,
				PlaylistStatus.UNKNOWN.name()) : PlaylistStatus.UNKNOWN.name();
		// A stored name that is not a PlaylistStatus constant makes valueOf throw
		// IllegalArgumentException.
		return PlaylistStatus.valueOf(statusName);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING; 
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone, so destroying the service does not
		// mark a running save as cancelled.
		if (status != PlaylistStatus.SAVING && loader != null &&
			(loader.isLoading() || loader.isSaving())) {
        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
		
		// A pending or running expansion is told to cancel when the service goes away.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Bu yöntem bir arka plan çalışan iş parçacığında yürütülür.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		
        if (ACTION_LOAD.equals(action)) {
        	// LOADING is stored before the filename is checked, so an empty or missing name moves
        	// straight from LOADING to ERROR_LOADING.
        	setStatus(PlaylistStatus.LOADING);
        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// 0 için yıpranmış tespiti kapatmak, herhangi bir negatif değer hale kontrol kapatın.
        	final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        	
        	if (filename == null || "".equals(filename)) {
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	    broadcastError(filename, null);
            	return;
        	}
        	
        	Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			
			// The expander check sees the builder left over from an earlier EXPAND in this
			// instance, so a cancelled expansion also makes this load report CANCELLED_LOADING.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
			    broadcastError(filename, null);
            	return;
			}
			
			if (playlist != null) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent().setAction(BROADCAST_PLAYLIST_LOADED).addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before broadcasting, so receivers that call getLoadedPlaylist get
					// this playlist.
					loadedPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			} else {
				Intent broadcastIntent = new Intent().setAction(BROADCAST_PLAYLIST_NOT_LOADED).addCategory(Intent.CATEGORY_DEFAULT);
				// The status extra tells receivers why nothing was loaded, such as STALE,
				// NOT_FOUND or ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
        	// Reads the static playlist, so an expand only works after a load or setLoadedPlaylist
        	// in this process.
        	Playlist playlist = loadedPlaylist;
        	if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
			    broadcastError(null, null);
            	return;
        	}
        	Playlist newPlaylist = null;
        	String playlistId = playlist.id;
			// A missing id defaults to 0, which getStringArray below rejects with
			// Resources.NotFoundException.
			final int res_idFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int res_idTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
   			final int res_idDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
   			final int res_idTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test; savePlaylist then rejects it with ERROR_SAVING
			// after the expansion has already been broadcast.
			final boolean saveExpandedPlaylist = (!"".equals(filename) &&
        			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
        	
   			// Only the flag set by a cancel request is checked here; a builder cancelled during
   			// addTracks or build is caught after the build.
   			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    broadcastError(null, playlist.id);
			    return;
   			} else {
    			final Resources resources = getResources();
    	    	if (resources != null) {
    	   			// Assigned to the field before the work starts, so onStartCommand and
    	   			// onDestroy can cancel it in the middle of a build.
    	   			expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
    				
    				if (expander != null) {
		        		String files[] = resources.getStringArray(res_idFiles);
		        		String titles[] = resources.getStringArray(res_idTitles);
		        		String descriptions[] = resources.getStringArray(res_idDescriptions);
		        		String trackTypes[] = resources.getStringArray(res_idTrackTypes);

		        		// Header fields are copied from the loaded playlist, while the tracks come
		        		// from the four resource arrays.
		        		expander.author = playlist.author;
		            	expander.artwork = playlist.artwork;
		            	expander.description = playlist.description;
		        		expander.title = playlist.title;
			        	newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
	    			}
    			}
   			}
   			
   			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    broadcastError(null, playlistId);
            	return;
   			}
   			
   			if (newPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
			    broadcastError(null, playlistId);
   				return;
   			}
   			
   			setStatus(PlaylistStatus.EXPANDED);
			
			// The audio service gets the new playlist before the static field and the broadcast
			// are updated.
			AudioService.playlistExpanded(newPlaylist);
			
			if (newPlaylist != null) {
				Intent broadcastIntent = new Intent().setAction(BROADCAST_PLAYLIST_EXPANDED).addCategory(Intent.CATEGORY_DEFAULT);
				loadedPlaylist = newPlaylist;
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
				broadcaster.sendBroadcast(broadcastIntent);
			}
			
   			// The save runs here on the worker thread, so it finishes, with its own SAVED or error
   			// broadcast, before the next queued intent starts.
   			if (saveExpandedPlaylist) {
   				savePlaylist(newPlaylist, filename);
   			}
        }
        else if (ACTION_SAVE.equals(action)) {
        	setStatus(PlaylistStatus.SAVING);
        	// Saves whatever playlist is held statically; if there is none, savePlaylist reports
        	// ERROR_SAVING.
        	final Playlist playlist = loadedPlaylist;
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	savePlaylist(playlist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
        	// iptal onStartCommand içinde işlenir
        }
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		// onStartCommand runs on the main thread, so the flags set here reach a request that is
		// already running on the worker; super still queues the cancel intent, which then does
		// nothing in onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
        }

		return super.onStartCommand(intent, flags, startid);
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Keeps the field, which broadcasts use, and the stored copy, which getStatus reads, in step;
	 * every status change goes through here.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(SHARED_PREFERENCES_STATUS, newStatus);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
		    broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

 		// The loader field now wraps the playlist being saved, so a cancel request during the save
 		// reaches this loader.
 		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null) {
			return;
		}

        try {
        	// An IOException falls through to ERROR_SAVING and an error broadcast; success returns
        	// after the SAVED broadcast.
        	loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
        } catch (IOException e) {
			e.printStackTrace();
        }

		setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);

		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcaster.sendBroadcast(intent);
	}
	
	// Hata yayın 
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();		
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// The current status is sent as the reason, so every caller sets the error status before
		// calling here.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.sendBroadcast(errorIntent);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null) {
			// kaydetmek ataması ve komuta ver!!!
			editor.putString(key, status.name());
			// commit writes synchronously, so getStatus in another component sees the new value
			// once setStatus returns.
			editor.commit();
		}
	}
}
