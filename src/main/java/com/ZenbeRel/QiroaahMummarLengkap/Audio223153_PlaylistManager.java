/*
 * Loads, expands and saves playlists on the IntentService worker thread, driven by intents whose
 * actions start with getActionPrefix(). Each step records a PlaylistStatus both in the status
 * field and in private SharedPreferences under "STATUS", which the static readStatus, isLoading,
 * isSaving and isExpanding helpers query from other components. Outcomes go out as local
 * broadcasts carrying the status name, filename or playlist id. The static loadedPlaylist is the
 * shared hand-off: LOAD sets it, EXPAND reads it and replaces it with the expanded result, and
 * SAVE writes it out, so EXPAND and SAVE report an error unless a playlist was loaded or set
 * first. CANCEL is acted on in onStartCommand on the main thread, flagging the loader and builder
 * that the worker thread checks.
 */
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

public class Audio223153_PlaylistManager extends IntentService
{
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread; volatile makes the write visible across them.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each EXPAND and read from the main thread by onStartCommand and onDestroy so a
	 * running build can be cancelled.
	 */
	private volatile PlaylistBuilder expander;
	/**
	 * Replaced by each load or save; the main thread marks it CANCELLED through its state field.
	 */
	private volatile PlaylistLoader loader;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives a single service instance and is shared with getLoadedPlaylist and
	 * setLoadedPlaylist callers.
	 */
	private static Playlist loadedPlaylist;
	
	public Audio223153_PlaylistManager()
	{
		super("Audio223153_PlaylistManager");
	}
	
	/**
	 * Every action and broadcast name is this prefix plus a suffix such as "action.LOAD" or
	 * "broadcast.ERROR".
	 */
	public static String getActionPrefix()
	{
		return "com.ZenbeRel.QiroaahMummarLengkap.Audio223153.PlaylistManager.";
	}
	
	/**
	* 加载播放列表文件。
	* 
	* @param filename
	*            Name of playlist file
	* @param maxAgeMillis
	*            Max age (in milliseconds) of file that may be loaded.
	* @return A Playlist object or null if fails.
	*/
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist pl = null;
		loader = new PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long now = System.currentTimeMillis(); // now
				long age;
				// Only the header is read first, so the file's timestamp can be checked before the
				// rest of the playlist is read.
				loader.loadHeader(this, filename);
				if (loader.isCancelled() == false && loader.hasFailed() == false)
				{
					// Example: with maxAgeMillis 86400000 (one day) and a timestamp 90000000 ms
					// old, age exceeds the limit and the result is STALE with null; a timestamp in
					// the future gives a negative age and is also STALE. A maxAgeMillis of 0 skips
					// this check.
					age = now - loader.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
						return pl;
					}
					// FRESH is only set after a successful read. If readPlaylist throws
					// IOException, the status ends as ERROR_LOADING. If the loader reports
					// cancelled, null is returned and the status stays as the caller set it. If it
					// reports failed, null is returned and the status is ERROR_LOADING.
					pl = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist here, before onHandleIntent stores
					// it in loadedPlaylist and broadcasts PLAYLIST_LOADED.
					AudioService.playlistLoaded(pl);
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnf)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}
	
	/**
	 * broadcastError and the PLAYLIST_NOT_LOADED broadcast read the status field, so setStatus
	 * must be called before them.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	/**
	* Broadcast intent
	* 
	* @param filename
	*            filename of playlist saved
	*/
	private void broadcastPlaylistSaved(final String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(Audio223153_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	* 保存播放列表为文件
	* 
	* @param pl
	*            播放列表
	* @param filename
	*            输出文件名
	*/
	private void savePlaylist(Playlist pl, String filename)
	{
		// An empty or null filename is rejected here; broadcastError then omits the filename extra
		// when it is null.
		if (pl == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader also means onDestroy and CANCEL act on this saving loader from now
			// on.
			loader = new PlaylistLoader(pl);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	* 保存状态到 preferences
	* 
	* @param key
	*            preference key
	* @param status
	*            status to store
	*/
	private void saveStatus(String key, PlaylistStatus status)
	{
		// commit() writes synchronously, so the new status is stored before any broadcast that
		// follows and readStatus in another component sees it. The enum's name is stored so
		// readStatus can restore it with valueOf.
		final SharedPreferences prefs = getSharedPreferences("com.ZenbeRel.QiroaahMummarLengkap.Audio223153.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	* Gets the last stored status of the PlaylistManager.
	* 
	* @param context
	* @return the stored status, or UNKNOWN if none is stored
	*/
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.ZenbeRel.QiroaahMummarLengkap.Audio223153.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				// Values come from saveStatus as enum names; with no "STATUS" key the result stays
				// UNKNOWN.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static boolean isExpanding(final ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, since an expansion works on the
	 * loaded playlist and may end with a save.
	 */
	static boolean isLoading(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(final Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
	/**
	* 创建加载播放列表文件的意图。
	* 
	* @param context
	*            上下文
	* @param filename
	*            文件名
	* @return 意图
	*/
	static Intent createLoadIntent(final Context context, final String filename)
	{
		// A max age of 0 disables the age check in loadPlaylist, whereas a LOAD intent without
		// this extra gets the one-day default in onHandleIntent.
		final Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio223153_PlaylistManager.class);
		loadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", filename);
		loadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast helper uses broadcastManager, and IntentService runs onCreate before any
		// onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// While status is SAVING the loader is left alone so a save in progress is not marked
		// cancelled; otherwise a loading or saving loader is marked CANCELLED and a pending or
		// running builder is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null)
		{
			if (loader.isLoading() || loader.isSaving())
			{
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action))
			{
				// LOADING is recorded before any work so isLoading reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				// get file name
				final String filename = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME");
				
				// get max age of playlist
				long maxAgeMillisecs = intent.getLongExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Intent broadcastIntent;
				Playlist pl = null;
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					pl = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (pl == null)
					{
						broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status name tells receivers why nothing loaded, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else
					{
						if (pl != null)
						{
							broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so a receiver calling getLoadedPlaylist
							// gets this playlist.
							loadedPlaylist = pl;
							broadcastIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.PLAYLIST_ID", pl.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the shared static once so the rest of the expansion works on one playlist
				// even if another call replaces loadedPlaylist.
				final Playlist pl = loadedPlaylist;
				Playlist expandedPl = null;
				if (pl != null)
				{
					final String sourcePlaylistId = pl.id;
					// We are creating a new Playlist from the specified resource ids.
					int filesResId = intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME");
					
					// we can save (overwrite or create) file after expanding
					final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// Checked before any resources are read, so an expansion cancelled beforehand
					// does no work.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					}
					else if (pl != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							// Kept in the expander field so CANCEL and onDestroy can cancel the
							// build while addTracks and build run.
							expander = new PlaylistBuilder(pl.id, pl.name);
							if (expander != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								final PlaylistBuilder builder = expander;
								// Id, name, title, author, description and artwork come from the
								// playlist. Tracks come only from the four arrays.
								builder.title = pl.title;
								builder.author = pl.author;
								builder.description = pl.description;
								builder.artwork = pl.artwork;
								expandedPl = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled builder outranks any result, so a playlist built after cancel is
					// dropped.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
					else if (expandedPl != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is passed the expanded playlist, which becomes
						// loadedPlaylist below.
						AudioService.playlistExpanded(expandedPl);
						if (expandedPl != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the shared playlist, so a later SAVE writes the expanded
							// playlist, not the one that was loaded.
							loadedPlaylist = expandedPl;
							broadcastIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.PLAYLIST_ID", expandedPl.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding)
						{
							// Runs after EXPANDED is recorded and broadcast, so the stored status
							// then moves on to SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(expandedPl, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action))
			{
				// savePlaylist sets SAVING again for valid input, or ERROR_SAVING when there is no
				// loaded playlist or no filename.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME");
				savePlaylist(loadedPlaylist, filename);
			}
			else
			{
				// CANCEL is handled in onStartCommand
				(getActionPrefix() + "action.CANCEL").equals(action);
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a CANCEL
			// reaches the worker's current job through these flags instead of waiting behind it in
			// the queue.
			final boolean isCancel = (getActionPrefix() + "action.CANCEL").equals(action);
			if (isCancel)
			{
				// stop any on-going loading or expansion
				cancelled = true;
				if (loader != null)
				{
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here and reaches onHandleIntent, which does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	* 广播错误信息
	* 
	* @param filename
	* @param playlistId
	*/
	private void broadcastError(final String filename, final String playlistId)
	{
		// The status extra comes from the current field, so callers record the failure status
		// before calling this.
		final Intent intent = new Intent();
		intent.setAction(Audio223153_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
