/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file and checks its age, EXPAND rebuilds the current playlist with tracks taken from
 * string-array resources, and SAVE writes the current playlist to a file. Every status change is
 * written both to a field and to private shared preferences, so other components can poll it
 * through the static getStatus helpers. Outcomes go out as local broadcasts carrying the filename,
 * playlist id or status name. The static loadedPlaylist links the actions: LOAD and EXPAND set it,
 * and EXPAND and SAVE read it, so LOAD or setLoadedPlaylist must supply a playlist before either
 * of the others can work. CANCEL is caught in onStartCommand on the main thread, where it flags
 * the running loader and builder.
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

/**
 * <p>This class processes intents to load, expand, and save playlists.
 * It reports its results through Local Broadcasts and keeps its current
 * status in private Shared Preferences.</p>
 */
public class Audio223105_PlaylistManager extends IntentService
{
    // Action of Intent
    private static final String ACTION_PREFIX = "com.ZenbeRel.QiroaahMummarLengkap.Audio223105.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    // Broadcast specific actions
    private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
    // Broadcast and intent keys
    private static final String EXTRA_PREFIX = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    // Private shared preferences
    private static final String PREFERENCES_NAME = "com.ZenbeRel.QiroaahMummarLengkap.Audio223105.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";
    // One day.
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /** <p>Playlist most recently loaded or expanded.</p> */
    private static Playlist loadedPlaylist;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, which is why it is
     * volatile. Nothing here sets it back to false, so after a CANCEL every later LOAD or EXPAND
     * handled by this service instance reports itself cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value that setStatus last wrote to preferences. broadcastError and the
     * not-loaded broadcast read its name at send time.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds the loader from the latest load or save, so that onStartCommand and onDestroy, running
     * on the main thread, can mark it cancelled while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Holds the builder from the latest expansion, so that a CANCEL or onDestroy can cancel it
     * while it is still building.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    public Audio223105_PlaylistManager()
    {
        super("Audio223105_PlaylistManager");
    }
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }
    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }
    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }
    /**
     * Uses a max age of 0, which loadPlaylist reads as "skip the staleness check", so the file is
     * returned however old it is. An intent without this extra would get the one-day default
     * instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio223105_PlaylistManager.class);
        loadIntent.putExtra(Audio223105_PlaylistManager.EXTRA_FILENAME, filename);
        loadIntent.putExtra(Audio223105_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        SharedPreferences sharedPreferences;
        PlaylistStatus status;

        status = PlaylistStatus.UNKNOWN;
        // Reads the stored value rather than the service field, so any component can call this
        // even when the service is not running. It returns UNKNOWN when no status has been stored.
        // Values are written only by putStatus as enum names, so valueOf turns them back into
        // constants.
        sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if(sharedPreferences != null)
        {
            if(sharedPreferences.contains(PREF_KEY_STATUS))
            {
                status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return Audio223105_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistManagerStatus;

        playlistManagerStatus = Audio223105_PlaylistManager.getStatus(contextWrapper);
        return (playlistManagerStatus == PlaylistStatus.LOADING ||
                playlistManagerStatus == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistManagerStatus;

        playlistManagerStatus = Audio223105_PlaylistManager.getStatus(contextWrapper);
        return (playlistManagerStatus == PlaylistStatus.SAVING ||
                playlistManagerStatus == PlaylistStatus.EXPANDING);
    }
    @Override // android.app.Service
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override // android.app.Service
    public void onDestroy()
    {
        // While the status is SAVING the loader is left alone, so a save in progress is not marked
        // cancelled when the service is destroyed; a load in progress is.
        if(status != PlaylistStatus.SAVING)
        {
            if(playlistLoader != null)
            {
                if(playlistLoader.isLoading() || playlistLoader.isSaving())
                {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // An expansion in progress is cancelled whatever the status is.
        if(playlistExpander != null)
        {
            if(playlistExpander.isPending() || playlistExpander.isRunning())
            {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }
    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent)
    {
        String action;
        long maxStalenessMillisecs;
        Playlist playlist, expandingPlaylist;
        Resources resources;
        Intent broadcastIntent;
        boolean savePlaylistAfterExpanding;
        String filename, playlistId;
        String[] fileList, titlesArray, descriptionsArray, trackTypes;
        int resIdFileList, resIdTitles, resIdDescriptions, resIdTrackTypes;

        if(intent != null)
        {
            action = intent.getAction();
            if(ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                maxStalenessMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename fails at once with ERROR_LOADING. For a null name,
                // broadcastError leaves out the filename extra.
                if(filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    playlist = loadPlaylist(filename, maxStalenessMillisecs);
                    // This is checked after loadPlaylist returns, so a cancel that arrived during
                    // the load still discards its result. CANCELLED_LOADING then overwrites
                    // whatever status loadPlaylist wrote, such as FRESH.
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if((playlistLoader != null && playlistLoader.isCancelled()) ||
                            ((playlistExpander != null && playlistExpander.isCancelled())))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if(playlist == null)
                    {
                        // Stale, missing or unreadable; the status tells which.
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else if(playlist != null)
                    {
                        // Only a successful load replaces loadedPlaylist. The status is already
                        // FRESH at this point, set by loadPlaylist.
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if(ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever loadedPlaylist holds. When it holds nothing, the
                // request fails with ERROR_EXPANDING and the error broadcast carries neither a
                // filename nor an id.
                expandingPlaylist = loadedPlaylist;
                if(expandingPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    savePlaylistAfterExpanding = false;
                    playlistId = expandingPlaylist.id;
                    // All four ids default to 0 when their extra is missing. Each must name a
                    // string-array resource, because getStringArray throws
                    // Resources.NotFoundException for an id it cannot find, and that exception is
                    // not caught in this method.
                    resIdFileList = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so the save flag can still be set;
                    // savePlaylist then reports ERROR_SAVING. An empty filename turns saving off.
                    if(!"".equals(filename))
                    {
                        savePlaylistAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // Stays null unless the build below runs. A null Resources therefore falls
                    // through to the ERROR_EXPANDING branch.
                    playlist = null;
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandingPlaylist.id);
                        return;
                    }
                    else if(expandingPlaylist != null)
                    {
                        resources = getResources();
                        if(resources != null)
                        {
                            // Stored in the field before the arrays are read, so a CANCEL that
                            // arrives during addTracks or build can reach it.
                            playlistExpander = new Playlist.PlaylistBuilder(expandingPlaylist.id, expandingPlaylist.name);
                            if(playlistExpander != null)
                            {
                                fileList = resources.getStringArray(resIdFileList);
                                titlesArray = resources.getStringArray(resIdTitles);
                                descriptionsArray = resources.getStringArray(resIdDescriptions);
                                trackTypes = resources.getStringArray(resIdTrackTypes);
                                // The expanded playlist keeps the id, name, title, author,
                                // description and artwork of the loaded one. Only the tracks come
                                // from the resources.
                                playlistExpander.title = expandingPlaylist.title;
                                playlistExpander.author = expandingPlaylist.author;
                                playlistExpander.description = expandingPlaylist.description;
                                playlistExpander.artwork = expandingPlaylist.artwork;
                                playlist = playlistExpander.addTracks(fileList, titlesArray, descriptionsArray, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation takes priority over a built result: a builder cancelled
                    // mid-build reports CANCELLED_EXPANDING even if build returned a playlist.
                    if(playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if(playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded result, which also replaces
                        // loadedPlaylist below.
                        AudioService.playlistExpanded(playlist);
                        if(playlist != null)
                        {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs in the same worker call, so the status moves on from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING. A PLAYLIST_SAVED
                        // or ERROR broadcast follows the expanded one.
                        if(savePlaylistAfterExpanding)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if(ACTION_SAVE.equals(action))
            {
                // Writes whatever loadedPlaylist holds; savePlaylist rejects a null playlist with
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            }
            else if(ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand.
            }
        }
    }
    @Override // android.app.IntentService
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action;

        if(intent != null)
        {
            action = intent.getAction();
            // Cancel is handled here because onStartCommand runs on the main thread as soon as the
            // intent arrives, while onHandleIntent would see it only after the current work item
            // finished. The intent is still passed to super and queued, and onHandleIntent then
            // ignores it.
            if(ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if(playlistLoader != null)
                {
                    // Cancel the running load or save.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(playlistExpander != null)
                {
                    // Cancel the running expansion.
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    /**
     * The status field is synchronized with the saved value in the
     * private Shared Preferences. This helps persist statuses over restarts.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        // The field and the stored copy are updated together. commit blocks on the worker thread
        // until the write completes, so getStatus in another component sees the new value once
        // this returns.
        status = newStatus;
        putStatus(PREF_KEY_STATUS, newStatus);
    }
    /**
     * Store a status under a key in the private shared preferences.
     *
     * @param key The name of the preference to save.
     * @param value The value to save.
     */
    private void putStatus(String key, PlaylistStatus value)
    {
        SharedPreferences sharedPreferences;
        SharedPreferences.Editor editor;

        sharedPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if(sharedPreferences != null)
        {
            editor = sharedPreferences.edit();
            if(editor != null)
            {
                // The enum's name() is stored so that getStatus can turn it back into a constant
                // with valueOf.
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }
    /**
     * Load the playlist and set status.
     *
     * @param maxStaleness if the loaded file has a Last-Modified time more
     *                        recent than this value, the file will be loaded
     *                        and returned otherwise it will return null;
     *                        a value of zero or less disables this check
     * @return the loaded playlist
     */
    private Playlist loadPlaylist(String filename, long maxStaleness)
    {
        Playlist playlist;
        long now, staleness;

        playlist = null;
        // Load the file.
        playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader != null)
        {
            try
            {
                // The time is taken before the header is read. With the one-day default, a
                // timestamp 10,000 ms before now gives a staleness of 10,000, which is within
                // 86,400,000, so the file is read and marked FRESH. A timestamp 90,000,000 ms old
                // is STALE and returns null.
                now = System.currentTimeMillis();
                playlistLoader.loadHeader(this, filename);
                // A cancelled header load returns null without changing the status. The status
                // stays LOADING until the caller's cancel check overwrites it.
                if(playlistLoader.isCancelled() || playlistLoader.hasFailed())
                {
                    // Cancelled or failed; no playlist is returned.
                    if(playlistLoader.hasFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else
                {
                    staleness = now - playlistLoader.timestamp;
                    // A timestamp later than now gives a negative staleness. That counts as stale
                    // unless the check is turned off with a max age of zero or less.
                    if(maxStaleness <= 0 || (staleness >= 0 && staleness <= maxStaleness))
                    {
                        // FRESH is set and AudioService is told only after readPlaylist returns.
                        // An IOException thrown by readPlaylist lands in the catch below as
                        // ERROR_LOADING.
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.playlistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch(FileNotFoundException flfe)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    /**
     * Save the playlist and set status.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, or a null or empty filename, fails before any loader is made.
        if(playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces the field so that a CANCEL can reach the save. onDestroy, by
            // contrast, leaves loaders alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if(playlistLoader != null)
            {
                try
                {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch(IOException ioe)
                {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    // Actions: load, expand, save. Send error.
    private void broadcastError(String filename, String playlistId)
    {
        // The status name is read from the field at send time, so callers must set the error or
        // cancelled status before calling. A null filename or id leaves its extra out, which lets
        // receivers tell which one applies.
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }
}
