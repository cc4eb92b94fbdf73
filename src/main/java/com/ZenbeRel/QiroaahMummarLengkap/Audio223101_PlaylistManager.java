/*
 * Runs playlist work queued as intents on a background thread: ACTION_LOAD reads a saved playlist
 * file, ACTION_EXPAND rebuilds the current playlist with tracks from four string-array resources,
 * and ACTION_SAVE writes the current playlist to a file. Each step records a PlaylistStatus in a
 * field and in SharedPreferences, so the static is...() checks can read progress from any context,
 * and each outcome goes out as a local broadcast. Expand and save read the static current
 * playlist, so a load or setCurrentPlaylist must come first. ACTION_CANCEL is acted on in
 * onStartCommand, not in the queue.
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

public class Audio223101_PlaylistManager extends IntentService
{	
	/**
	 * Name of the preferences file whose STATUS entry mirrors the status field; getStatus reads
	 * it, so it outlives this service instance.
	 */
	public static final String PREFS_NAME = "com.ZenbeRel.QiroaahMummarLengkap.Audio223101.PlaylistManager";
	private static final String PACKAGE_PREFIX = "com.ZenbeRel.QiroaahMummarLengkap.Audio223101.PlaylistManager";
	private static final String PREFERENCE_KEY_STATUS = "STATUS";
	private static final String ACTION_PREFIX = PACKAGE_PREFIX + ".";

	/* Broadcast Actions */
	
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	/* Broadcast Extras */

	public static final String EXTRA_PREFIX = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra";	
	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";

	/* Intent Actions */
	
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * The volatile fields are written on the worker thread in onHandleIntent and read or changed
	 * on the main thread in onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Only set to true, by ACTION_CANCEL; nothing here resets it, so a later load or expand
	 * handled by the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so it survives between service instances; broadcastLoaded, broadcastExpanded and
	 * setCurrentPlaylist replace it, and expand and save read it.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader storageLoader;
	
	public Audio223101_PlaylistManager()
	{
		super("Audio223101_PlaylistManager");
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any saved file is accepted
	 * however old.
	 */
	static Intent createLoadIntent(Context context, String storageFilename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio223101_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, storageFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Reads the persisted status, so the result is the last value any instance wrote, even after
	 * the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}
	
	/* 
	 * Returns a playlist from given storage filename if it is not older than maxAgeMilliSecs old.
	 * Returns null and sets status = STALE if playlist is older than maxAgeMilliSecs.
	 * Returns null and sets status = NOT_FOUND if file doesn't exist.
	 * Returns null and sets status = ERROR_LOADING if reading file has an unexpected exception.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		storageLoader = new Playlist.PlaylistLoader();
		if (storageLoader == null) return null;

		try 
		{
			Playlist playlist = null;
			final long now = System.currentTimeMillis();
			storageLoader.loadHeader(this, filename);
			// A cancelled open returns null without changing status, so status stays LOADING. A
			// failed one returns null with ERROR_LOADING.
			if (storageLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (storageLoader.isCancelled() || storageLoader.hasFailed()) return playlist;
			// Example: with maxAgeMilliSecs 86400000 and a header timestamp two days old, age is
			// 172800000, which exceeds the limit, so STALE. A timestamp in the future gives a
			// negative age and is also STALE.
			final long ageMilliSecs = now - storageLoader.timestamp;
			if ((maxAgeMilliSecs > 0) && ((ageMilliSecs < 0) || (ageMilliSecs > maxAgeMilliSecs)))
			{
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			// The playlist is handed to AudioService here, before onHandleIntent checks for
			// cancellation, but currentPlaylist is only replaced later by broadcastLoaded.
			playlist = storageLoader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.playlistLoaded(playlist);
			return playlist;
		} catch (final FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);	
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		/* Stop the storage loader if we aren't saving, and stop any running playlist builder. */
		if (status != PlaylistStatus.SAVING)
		{
			if (storageLoader != null)
			{
				if (storageLoader.isLoading() || storageLoader.isSaving())
					storageLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
			
		// A builder that is still pending or running is cancelled so the expand branch discards
		// its result.
		if (playlistBuilder != null)
		{
			if (playlistBuilder.isPending() || playlistBuilder.isRunning())
				playlistBuilder.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			// LOADING is persisted before the filename is checked, so status readers see the
			// request as soon as it is handled.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra the limit is one day in milliseconds; createLoadIntent always
			// passes 0 instead.
			final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			
			if ((filename == null) || ("".equals(filename)))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			/* 
			 * Try to load passed in playlist. Sets status = STALE, NOT_FOUND, or ERROR_LOADING 
			 * if unsuccessful. Status is set to FRESH if successful.
			 */
			final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

			/* 
			 * If we've been cancelled, then set status to CANCELLED_LOADING
			 * and do a no-op. (That is, we throw away the loaded playlist and broadcast error.)
			 */
			if (cancelled 
				|| ((storageLoader != null) && (storageLoader.isCancelled())) 
				|| ((playlistBuilder != null) && (playlistBuilder.isCancelled()))
				)
			{
				/* Since we were cancelled reset status and broadcast an error. */
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				// Even a load that succeeded ends here as CANCELLED_LOADING, and currentPlaylist
				// is left unchanged because broadcastLoaded is not called.
				broadcastError(filename, null);
			} 
			else 
			{
				if (playlist != null)
				{
					/* Broadcast Loaded if playlist was successfully loaded. */
					broadcastLoaded(filename, playlist);
				}
				else
				{
					/* Broadcast Not Loaded if playlist was not successfully loaded. */
					broadcastNotLoaded(filename);
				}
			}
		} 
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// Copied once into a local so a concurrent setCurrentPlaylist cannot change the source
			// partway through the expansion.
			final Playlist sourcePlaylist = currentPlaylist;
			if (sourcePlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = sourcePlaylist.id;
			// Each id defaults to 0 when its extra is absent, so all four must be supplied for
			// getStringArray to find the arrays.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off. A null filename keeps the flag, and savePlaylist
			// then rejects it with ERROR_SAVING and an error broadcast.
			final boolean saveAfterExpanding 
				= ("".equals(saveFilename))
					? false
					: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist expandedPlaylist = null;
			
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			else 
			{
				/* Get resources and expand playlist if necessary. */
				final Resources res = getResources();
				if (res != null)
				{
					// The builder takes the source id and name; the copied metadata and the four
					// parallel arrays from the resources make up the new playlist.
					playlistBuilder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
					if (playlistBuilder != null)
					{
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						/* We set new playlist properties from the current playlist before building it. */
						playlistBuilder.description = sourcePlaylist.description;
						playlistBuilder.artwork = sourcePlaylist.artwork;
						playlistBuilder.author = sourcePlaylist.author;
						playlistBuilder.title = sourcePlaylist.title;
						expandedPlaylist 
							= playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			/* 
			 * If we've been cancelled, then set status to CANCELLED_EXPANDING
			 * and do a no-op. (That is, we throw away the expanded playlist).
			 */			
			if ((playlistBuilder != null) && playlistBuilder.isCancelled())
			{
				/* Since we were cancelled, reset status and broadcast an error. */
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} 
			else 
			{
				if (expandedPlaylist != null)
				{
					// Order matters: broadcastExpanded sets currentPlaylist, and a save afterwards
					// overwrites EXPANDED with SAVED or ERROR_SAVING, so the final persisted
					// status reflects the save.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.playlistExpanded(expandedPlaylist);
					broadcastExpanded(expandedPlaylist);
					if (saveAfterExpanding) savePlaylist(expandedPlaylist, saveFilename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
		} 
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever currentPlaylist holds now; if it is null, savePlaylist records
			// ERROR_SAVING and broadcasts an error.
			savePlaylist(currentPlaylist, saveFilename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			/* Cancellation is handled in onStartCommand. */
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a load or expand
	 * already running on the worker thread. stopSelf stops the service, so intents still queued
	 * are not handled; the cancel intent itself is still queued and ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (storageLoader != null)
					storageLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistBuilder != null)
					playlistBuilder.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns UNKNOWN when no status has been stored. Only setStatus writes the entry, always with
	 * a constant's name, which valueOf turns back into the enum.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{			
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREFERENCE_KEY_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Callers must set this before sending ACTION_EXPAND or ACTION_SAVE unless a load has already
	 * succeeded.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{		
		currentPlaylist = playlist;
	}

	/* 
	 * Saves playlist to file and updates playlist status on save.
	 * Saving is complete either when broadcastSaved or broadcastError status is received.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) || (filename == null) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replacing storageLoader lets a cancel reach the save; onDestroy leaves it running
		// because status is SAVING.
		storageLoader = new Playlist.PlaylistLoader(playlist);
		if (storageLoader == null) return;
		
		try
		{
			storageLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The extra carries the current status name, which tells receivers which operation failed and
	 * why; filename and playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);		
	}

	private void broadcastExpanded(Playlist playlist)
	{
		if (playlist == null) return;
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending so receivers that call getCurrentPlaylist get the expanded playlist.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastLoaded(String filename, Playlist playlist)
	{
		if (playlist == null) return;
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending so receivers that call getCurrentPlaylist get the loaded playlist.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Distinguishes STALE, NOT_FOUND and ERROR_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);		
	}
	
	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The field feeds broadcast extras and the onDestroy check; the preferences copy feeds the
	 * static getters.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(PREFERENCE_KEY_STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor prefsEditor = prefs.edit();
		if (prefsEditor != null)
		{			
			prefsEditor.putString(key, status.name());
			// commit writes synchronously, so a getStatus call right after sees the new value.
			prefsEditor.commit();
		}
	}
}
