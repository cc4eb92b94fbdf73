/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. The playlist that was loaded or expanded is
 * kept in a static field, so a save or expand handled later works on it, even in a new service
 * instance. A save therefore needs an earlier successful load or expand. Each step records its
 * status both in memory and in SharedPreferences, and the static helpers read that status back
 * without a running service. A cancel intent is acted on in onStartCommand on the main thread,
 * which flags the active loader or builder so the worker stops early.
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

public class Audio223094_PlaylistManager extends IntentService {
	private static final String NAME = "PlaylistManager";
	/**
	 * Name of the preferences file that holds the last status, stored under the key "STATUS".
	 */
	private static final String PREFS = "com.ZenbeRel.QiroaahMummarLengkap.Audio223094." + NAME;
	private static final String EXTRA = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.";

	public static final String BROADCAST = "com.ZenbeRel.QiroaahMummarLengkap.Audio223094.PlaylistManager.broadcast.";
	public static final String BROADCAST_ERROR = BROADCAST + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST + "PLAYLIST_EXPANDED";
	public static final String EXTRA_STATUS = EXTRA +  "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA +  "PLAYLIST_ID";

	private static final String ACTION_LOAD = "com.ZenbeRel.QiroaahMummarLengkap.Audio223094.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.ZenbeRel.QiroaahMummarLengkap.Audio223094.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.ZenbeRel.QiroaahMummarLengkap.Audio223094.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.ZenbeRel.QiroaahMummarLengkap.Audio223094.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = EXTRA + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA + "MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = EXTRA +  "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA +  "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA +  "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA +  "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA +  "SAVE_AFTER_EXPANDING";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, so it is volatile to
	 * make the write visible.
	 */
	private volatile boolean cancelled;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Static so it outlives the service, which stops once its queue drains. Save and expand
	 * requests in later instances read it, and so do getCurrentPlaylist callers.
	 */
	private static Playlist currentPlaylist;

	public static String getActionPrefix() {
		return "com.ZenbeRel.QiroaahMummarLengkap.Audio223094." + NAME + ".";
	}
	
	public Audio223094_PlaylistManager()
	{
		super("Audio223094_" + NAME);
	}

	// ---------------------------------------------------------------------
	// Static intent builders
	// ---------------------------------------------------------------------

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio223094_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A value of 0 turns off the age check in loadPlaylist, which tests maxAgeMillis > 0. An
		// intent without this extra gets one day instead (24*60*60*1000 = 86,400,000 ms).
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l); // handleLoad param								
		return intent;
	}
	
	// ---------------------------------------------------------------------
	// IntentService implementation
	// ---------------------------------------------------------------------

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancellation has to happen here because onHandleIntent runs serially and would only reach
	 * the cancel intent after the current work ends. The cancel intent is still queued by super,
	 * but onHandleIntent has no branch for it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// A running save is not cancelled, so the file is written in full, while a load or expand
		// still running is cancelled.
		if ((status != PlaylistStatus.SAVING)
				&& (loader != null)
				&& (loader.isLoading() || loader.isSaving()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null)
				&& (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
				handleLoad(
						intent.getStringExtra(EXTRA_FILENAME),
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000));
			else if (ACTION_EXPAND.equals(action))
				handleExpand(
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0),
							intent.getStringExtra(EXTRA_FILENAME),
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			else if (ACTION_SAVE.equals(action))
				handleSave(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
	}

	// ---------------------------------------------------------------------
	// Work
	// ---------------------------------------------------------------------

	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		// Reads only the header first, so cancellation, failure and age are checked before the
		// body is read. Returns null for cancel, failure, a stale or missing file, or an I/O
		// error, and the status records which one.
		Playlist result = null;
		// Stored in the field before use so onStartCommand and onDestroy can cancel it mid-load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long now = System.currentTimeMillis();

				loader.loadHeader(this, filename);

				if ((loader.isCancelled()) || (loader.hasFailed()))
				{
					// bail
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else
				{
					// discard too old playlist
					long age = now - loader.timestamp;
					// With maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old, the age
					// exceeds the limit and the result is STALE. A negative age, meaning a
					// timestamp in the future, is also treated as stale.
					if ((maxAgeMillis > 0l) && ((age < 0l) || (age > maxAgeMillis)))
					{ 
						setStatus(PlaylistStatus.STALE);
						return result;
					}
					else
					{
						// AudioService is told about the playlist before handleLoad broadcasts the
						// result.
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.playlistLoaded(result);
					}
				}
			}
			catch (FileNotFoundException ex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void handleLoad(String filename, long maxAgeMillis)
	{
		// Written first so isLoadingOrExpanding reports true while the work runs.
		setStatus(PlaylistStatus.LOADING);
		
		Playlist playlist = null;

		if (filename == null
				|| "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_LOADING);	
			broadcastError(filename, null);
		}
		else
		{
			playlist = loadPlaylist(filename, maxAgeMillis);

			// Cancellation wins even when a playlist was loaded. The expander field may still hold
			// a builder from an earlier expand in this instance.
			if (cancelled
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);	
				broadcastError(filename, null);
			}
			else if (playlist != null)
			{
				if (playlist != null)
				{
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_LOADED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Replaced only on success, so a failed or cancelled load keeps the previous
					// playlist.
					currentPlaylist = playlist;
					
					intent.putExtra(EXTRA_FILENAME, filename);
					intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					
					broadcastManager.sendBroadcast(intent);
				}
			}
			else
			{
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status name (STALE, NOT_FOUND or ERROR_LOADING) lets receivers tell why
				// nothing was loaded.
				intent.putExtra(EXTRA_STATUS, this.status.name());
				intent.putExtra(EXTRA_FILENAME, filename);
				
				broadcastManager.sendBroadcast(intent);
			}
		}
	}

	/**
	 * Builds a new playlist from four string-array resources. It copies the id, name, description,
	 * author, artwork and title of the current playlist, so a load must have succeeded first.
	 */
	private void handleExpand(int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId,
			String filename, boolean saveAfterExpanding)
	{
		setStatus(PlaylistStatus.EXPANDING);
			
		String id = null;

		Playlist playlist = null;			
		
		Playlist currentPlaylist = getCurrentPlaylist();
		
		if (currentPlaylist == null)
		{
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		}
		
		if (currentPlaylist != null && currentPlaylist != null)
			id = currentPlaylist.id;
		
		// Only an empty filename disables the save here. A null filename keeps it enabled, and
		// savePlaylist then reports ERROR_SAVING.
		saveAfterExpanding = saveAfterExpanding 
								&& !"".equals(filename);
			
		if (cancelled)
		{
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);	
			broadcastError(null, currentPlaylist.id);
			return;
		}
		else if (currentPlaylist != null)
		{
			// build the expanded playlist from the resource arrays
			
			Resources resources = getResources();
			if (resources != null)
			{
				// Stored in the field before the build so a cancel intent can stop it while tracks
				// are added.
				expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
				if (expander != null)
				{
					String[] files = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(descriptionsResId);
					String[] trackTypes = resources.getStringArray(trackTypesResId);
						
					expander.description = currentPlaylist.description;
					expander.author = currentPlaylist.author;
					expander.artwork = currentPlaylist.artwork;
					expander.title = currentPlaylist.title;
					playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
				}
			}
		}

		// Checked after the build so a cancel that arrived during addTracks is reported as
		// CANCELLED_EXPANDING rather than as success.
		if (expander != null && expander.isCancelled())
		{
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);	
			broadcastError(null, id);
		}
		else if (playlist != null)
		{
			setStatus(PlaylistStatus.EXPANDED);
			
			// The expanded playlist replaces currentPlaylist and is broadcast before any save.
			// This way receivers learn of the expansion even if the save then fails.
			AudioService.playlistExpanded(playlist);
			
			if (playlist != null)
			{
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				
				Audio223094_PlaylistManager.currentPlaylist = playlist;
				
				intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				
				broadcastManager.sendBroadcast(intent);
			}			

			if (saveAfterExpanding)
				savePlaylist(playlist, filename);
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, id);
		}
	}
	
 	private void handleSave(Playlist playlist, String filename)
	{
		setStatus(PlaylistStatus.SAVING);
		savePlaylist(playlist, filename);
	}

	/**
	 * Any missing input or IOException falls through to ERROR_SAVING with an error broadcast. Only
	 * the success path returns early after broadcasting SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so onDestroy sees it. onDestroy leaves it running while the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try 
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				}
				catch (IOException e) 
				{
					e.printStackTrace();
				}										
			}
		} 				

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The memory copy fills broadcast extras. The persisted copy is what getStatus reads from
	 * other components.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the next step runs.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String id)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is always included. The filename and playlist id are added only when
		// they are non-null.
		intent.putExtra(EXTRA_STATUS, this.status.name());

		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (id != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the persisted status, so it works without the service running. Returns UNKNOWN when no
	 * status has ever been written.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null
				&& prefs.contains("STATUS"))
		{
			String sStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(sStatus);
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * True while a load or expand request is still marked as running in the stored status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * True while a save or expand request is still marked as running in the stored status.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
}
