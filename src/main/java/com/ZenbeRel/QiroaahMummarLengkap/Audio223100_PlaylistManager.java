/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Loading reads a file's header first and rejects
 * the file as stale when a positive maximum age is exceeded. Otherwise it reads the playlist,
 * hands it to AudioService and keeps it in a static field. Expanding builds a new playlist from
 * that static playlist plus four string-array resources and can save it right after; saving writes
 * the static playlist to a path. Every status change is also written to shared preferences so
 * static helpers can read it from any context. A cancel request arrives through onStartCommand on
 * the main thread, flags the running work and stops the service.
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

public class Audio223100_PlaylistManager extends IntentService
{
	/**
	 * Incoming request actions; ACTION_CANCEL is acted on in onStartCommand, not in the queued
	 * handler.
	 */
	private static final String ACTION_LOAD = "com.ZenbeRel.QiroaahMummarLengkap.Audio223100.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.ZenbeRel.QiroaahMummarLengkap.Audio223100.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.ZenbeRel.QiroaahMummarLengkap.Audio223100.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.ZenbeRel.QiroaahMummarLengkap.Audio223100.PlaylistManager.action.CANCEL";

	/**
	 * Outgoing local broadcast actions; they share the prefix returned by getActionPrefix, so a
	 * receiver can match them by that string.
	 */
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.ZenbeRel.QiroaahMummarLengkap.Audio223100.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_NOT_LOADED = "com.ZenbeRel.QiroaahMummarLengkap.Audio223100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.ZenbeRel.QiroaahMummarLengkap.Audio223100.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.ZenbeRel.QiroaahMummarLengkap.Audio223100.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = "com.ZenbeRel.QiroaahMummarLengkap.Audio223100.PlaylistManager.broadcast.ERROR";

	/**
	 * Intent extra keys used both on requests and on outgoing broadcasts; unlike the action
	 * strings they do not start with the getActionPrefix string.
	 */
	private static final String EXTRA_FILENAME = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Shared preferences file that holds the last status under the key STATUS.
	 */
	private static final String PREFS_KEY = "com.ZenbeRel.QiroaahMummarLengkap.Audio223100.PlaylistManager";
	/**
	 * Default maximum age used when a LOAD intent carries no age extra: 24 × 60 × 60 × 1000 ms.
	 */
	private static final long TIME_ONE_DAY = 86400000L;

	/**
	 * Static, so the loaded or expanded playlist outlives each service instance and is what EXPAND
	 * and SAVE work on; a successful LOAD or EXPAND replaces it.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * In-memory copy of the last status; broadcastError and the not-loaded broadcast read it, so
	 * it must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set only by a CANCEL request; checked after loading and before expanding.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
    
    public Audio223100_PlaylistManager()
    {
        super("Audio223100_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, so a file requested through
     * this intent is never reported as STALE.
     */
    static Intent createLoadIntent(Context context, String filePath)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio223100_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filePath);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. On cancel no
     * status is set here, so the status stays LOADING; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filePath, long maxAgeMillis)
    {
    	Playlist playlist = null;
    	playlistLoader = new Playlist.PlaylistLoader();
    	
    	if (playlistLoader != null)
    	{
    		try
    		{
    	    	long now = System.currentTimeMillis();
    			
    			// The header is read first so the file's timestamp can be checked before the full
    			// playlist is read.
    			playlistLoader.loadHeader(this, filePath);

    			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
    			{
    				// Example with maxAgeMillis 86400000: a timestamp two days old gives
    				// 172800000, above the limit, so STALE; a timestamp later than now gives a
    				// negative age and is also STALE; maxAgeMillis 0 skips both tests.
    				long fileAgeMillis = now - playlistLoader.timestamp;
    				if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis))
    					setStatus(PlaylistStatus.STALE);
    				else
    				{
    	    			// Status becomes FRESH only after readPlaylist returns, and AudioService
    	    			// gets the playlist before onHandleIntent stores and broadcasts it.
    	    			playlist = playlistLoader.readPlaylist(this);
        				setStatus(PlaylistStatus.FRESH);
        				AudioService.playlistLoaded(playlist);
    				}
    			}
    			else if (playlistLoader.hasFailed())
    				setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    		catch (FileNotFoundException e)
    		{
    			setStatus(PlaylistStatus.NOT_FOUND);
    		}
    		catch (IOException e)
    		{
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	
    	return playlist;
    }
    
    /**
     * Reads the persisted status, so callers outside the service can see it. With no stored value
     * UNKNOWN is returned; a stored string that is not a PlaylistStatus name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
		if (prefs != null)
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
    }
	
	public static String getActionPrefix()
	{
		return "com.ZenbeRel.QiroaahMummarLengkap.Audio223100.PlaylistManager.";
	}
    
    /**
     * Lets other code set the playlist that EXPAND and SAVE will work on.
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
    	loadedPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty path skips straight to ERROR_SAVING and an error
     * broadcast. An IOException from save reaches the same ending after its trace is printed,
     * while success returns before it.
     */
    private void savePlaylist(Playlist playlist, String filePath)
    {
    	if (playlist != null && filePath != null && !"".equals(filePath))
    	{
    		setStatus(PlaylistStatus.SAVING);
			// The playlist is wrapped in a loader whose save writes it out; storing it in the
			// field lets onDestroy see the status of this save.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
	    	if (playlistLoader == null)
	    		return;

			try
			{
				playlistLoader.save(this, filePath);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filePath);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
    	}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filePath, null);
    }
    
	/**
	 * Keeps the field and the preference in step; commit writes synchronously, so a later
	 * getStatus call sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatusPref("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(String filePath)
	{
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filePath);
        broadcastManager.sendBroadcast(broadcast);
	}
	
	private void saveStatusPref(String prefName, PlaylistStatus status)
	{
    	SharedPreferences prefs = getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
    	if (prefs != null)
    	{
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null)
    		{
    			editor.putString(prefName, status.name());
    			editor.commit();
    		}
    	}
	}
	
	/**
	 * The status extra comes from the field, so callers run setStatus first; a null path or ID is
	 * left out of the broadcast.
	 */
	private void broadcastError(String filePath, String playlistID)
	{
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filePath != null)
        	broadcast.putExtra(EXTRA_FILENAME, filePath);
        if (playlistID != null)
        	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcastManager.sendBroadcast(broadcast);
	}
    
    static Playlist getLoadedPlaylist()
    {
    	return loadedPlaylist;
    }
    
    /**
     * These helpers read the stored status, not the instance field, so they work without a running
     * service instance.
     */
    static boolean isExpanding(ContextWrapper context)
    {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created here because every broadcast helper uses it, and onHandleIntent only runs after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
	@Override
    public void onDestroy() 
	{
		// Stop unfinished loader and expander work, unless a save is in progress.
    	if (status != PlaylistStatus.SAVING)
    		if (playlistLoader != null)
    			if (playlistLoader.isLoading() || playlistLoader.isSaving())
    				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	
    	// The expander is cancelled whatever the status, unlike the loader above, which is spared
    	// during a save.
    	if (playlistExpander != null)
    		if (playlistExpander.isPending() || playlistExpander.isRunning())
    	    	playlistExpander.cancel();
    		
    	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
        		setStatus(PlaylistStatus.LOADING);
        		String filePath = intent.getStringExtra(EXTRA_FILENAME);
        		// A missing extra falls back to one day; intents from createLoadIntent always
        		// carry 0.
        		final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TIME_ONE_DAY);
        		if (filePath != null && !"".equals(filePath))
        		{
        			Playlist playlist = loadPlaylist(filePath, maxAgeMillis);
        			
        			// Cancellation is tested before the result, so a playlist read just before a
        			// cancel is not stored or broadcast as loaded and the status becomes
        			// CANCELLED_LOADING.
        			if (cancelled ||
	    				(playlistLoader != null && playlistLoader.isCancelled()) ||
	    				(playlistExpander != null && playlistExpander.isCancelled()))
        			{
        				setStatus(PlaylistStatus.CANCELLED_LOADING);
        				broadcastError(filePath, null);
        			}
        			else
        			{
	        			if (playlist != null)
	        			{
	        				Intent broadcast = new Intent();
	        				broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
	        				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	        				// Stored before sending, so receivers that call getLoadedPlaylist get
	        				// this playlist.
	        				loadedPlaylist = playlist;
	        				broadcast.putExtra(EXTRA_FILENAME, filePath);
	        				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        				broadcastManager.sendBroadcast(broadcast);
	        			}
	                	else
	                	{
	                		Intent broadcast = new Intent();
	                        broadcast.setAction(ACTION_BROADCAST_NOT_LOADED);
	                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
	                        broadcast.putExtra(EXTRA_STATUS, status.name());
	                        broadcast.putExtra(EXTRA_FILENAME, filePath);
                            broadcastManager.sendBroadcast(broadcast);
	                	}
        			}
        		}
        		else
        		{
        			// A missing or empty path fails at once without touching the file system.
        			setStatus(PlaylistStatus.ERROR_LOADING);
		            broadcastError(filePath, null);
        		}
            }
            else if (ACTION_EXPAND.equals(action))
            {
        		Playlist playlist = null;
        		Playlist sourcePlaylist = null;
        		int filesResId = 0;
        		int titlesResId = 0;
        		int descriptionsResId = 0;
        		int trackTypesResId = 0;
        		String filePath = "";
        		boolean saveAfterExpanding = false;

        		setStatus(PlaylistStatus.EXPANDING);
        		// EXPAND starts from the static playlist, so a LOAD or setLoadedPlaylist must come
        		// first; without one the outer else reports ERROR_EXPANDING with neither path nor
        		// ID.
        		sourcePlaylist = loadedPlaylist;
        		if (sourcePlaylist != null)
        		{
        			String parentPlaylistID = sourcePlaylist.id;
        			// Each ID defaults to 0 when absent; getStringArray cannot resolve 0 and
        			// throws Resources.NotFoundException, so callers supply all four.
        			filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        			titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        			descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        			trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		filePath = intent.getStringExtra(EXTRA_FILENAME);
            		// A null path is not equal to the empty string, so it can still turn saving
            		// on; savePlaylist then ends in ERROR_SAVING.
            		saveAfterExpanding = !"".equals(filePath) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	                
	            	if (cancelled)
	            	{
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, sourcePlaylist.id);
        				return;
	            	}
	            	else if (sourcePlaylist != null)
	            	{
            			Resources resources = getResources();
            			if (resources != null)
            			{
            				// The new playlist keeps the source's id and name and copies its
            				// author, title, description and artwork; addTracks then receives the
            				// four arrays.
            				playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
            				if (playlistExpander != null)
            				{
		            			String[] files = resources.getStringArray(filesResId);
		            			String[] titles = resources.getStringArray(titlesResId);
		            			String[] descriptions = resources.getStringArray(descriptionsResId);
		            			String[] trackTypes = resources.getStringArray(trackTypesResId);

		            			playlistExpander.author = sourcePlaylist.author;
		            			playlistExpander.title = sourcePlaylist.title;
		            			playlistExpander.description = sourcePlaylist.description;
		            			playlistExpander.artwork = sourcePlaylist.artwork;

		            			playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
            				}
            			}
		            }

	            	// A cancel that reaches the expander during the build wins over a built
	            	// playlist.
	            	if (playlistExpander != null && playlistExpander.isCancelled())
	            	{
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, parentPlaylistID);
	            	}
	            	else if (playlist != null)
	            	{
            			// Order: status EXPANDED, AudioService notice, static playlist replaced
            			// and broadcast, then the optional save, which moves the status on to
            			// SAVED or ERROR_SAVING.
            			setStatus(PlaylistStatus.EXPANDED);
	            		AudioService.playlistExpanded(playlist);
	            		
            			if (playlist != null)
            			{
            				Intent broadcast = new Intent();
            				broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
            				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            				loadedPlaylist = playlist;
            				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            				broadcastManager.sendBroadcast(broadcast);
            			}
            			
            			if (saveAfterExpanding)
	            			savePlaylist(playlist, filePath);
	            	}
	            	else
	            	{
        				setStatus(PlaylistStatus.ERROR_EXPANDING);
        				broadcastError(null, parentPlaylistID);
	            	}
        		}
        		else
        		{
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
        		}
            }
            else if (ACTION_SAVE.equals(action))
            {
        		// Saves whatever playlist is in the static field; a null playlist or a missing
        		// path ends in ERROR_SAVING.
        		setStatus(PlaylistStatus.SAVING);
        		String filePath = intent.getStringExtra(EXTRA_FILENAME);
        		savePlaylist(loadedPlaylist, filePath);
            }
            else if (ACTION_CANCEL.equals(action))
            {
            	
            }
        }
    }
    
	/**
	 * Runs on the main thread when an intent arrives, before the intent is queued, so a CANCEL can
	 * reach work that onHandleIntent is still doing. It marks the loader cancelled, cancels the
	 * expander and calls stopSelf; the intent is still passed to the superclass.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;
		    	if (playlistLoader != null)
		    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    	if (playlistExpander != null)
                	playlistExpander.cancel();
		    	stopSelf();
			}
		
        return super.onStartCommand(intent, flags, startId);
    }
}
