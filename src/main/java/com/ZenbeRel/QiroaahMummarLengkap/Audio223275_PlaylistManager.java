/*
 * Runs playlist work on a background queue: an IntentService worker handles load, expand and save
 * requests one at a time, while a cancel request is caught in onStartCommand on the main thread so
 * it can flag the running job at once. Each step records a PlaylistStatus both in a field and in
 * shared preferences, so static helpers can report progress to any component holding a
 * ContextWrapper. A loaded or expanded playlist is kept in a static field that later expand and
 * save requests read. Results go out as local broadcasts carrying the filename, playlist id or
 * status name.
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
import com.ZenbeRel.QiroaahMummarLengkap.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents queue up and run serially on one worker thread, so a load, an expand and a save never
 * overlap; the volatile fields are the ones the main thread also touches when a cancel arrives.
 */
public class Audio223275_PlaylistManager extends IntentService
{
    /**
     * Set in onCreate; every broadcast sent through it stays inside this app's process.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Last status set, mirrored to shared preferences by setStatus and read by onDestroy and the
     * broadcast methods.
     */
    private volatile PlaylistStatus  status = PlaylistStatus.UNKNOWN;
    /**
     * The loader and builder of the job in progress are kept here so the main thread can mark them
     * cancelled from onStartCommand or onDestroy.
     */
    private volatile PlaylistLoader  loader;
    private volatile PlaylistBuilder expander;
    /**
     * Set by a cancel intent and not reset anywhere in this class, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean         cancelled;

    /**
     * Static so it outlives each service instance, which IntentService stops once its queue
     * drains; expand and save requests work on whatever it holds.
     */
    private static Playlist currentPlaylist;

    /**
     * 86,400,000 ms, the staleness limit a load uses when its intent carries no max-age extra.
     */
    private static final long MS_PER_DAY = 24 * 60 * 60 * 1000L;

    private static final String ACTION_PREFIX = "com.ZenbeRel.QiroaahMummarLengkap.Audio223275.PlaylistManager.";

           /**
            * Request actions handled by onHandleIntent; cancel is acted on earlier, in
            * onStartCommand.
            */
           static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
           static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

           /**
            * Broadcast actions; the error broadcast carries the status name so receivers can tell
            * which stage failed.
            */
           static final String                  ACTION_PLAYLIST_ERROR   = ACTION_PREFIX + "broadcast.ERROR";
    private static final String                  ACTION_PLAYLIST_LOADED  = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED               = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
           static final String ACTION_PLAYLIST_EXPANDED                  = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED                    = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String SHARED_PREFS_NAME           = "com.ZenbeRel.QiroaahMummarLengkap.Audio223275.PlaylistManager";
    /**
     * Key under which the status enum's name is stored.
     */
    private static final String SHARED_PREFS_KEY_TITLE      = "STATUS";

    private static final String EXTRA_FILENAME           = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS  = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID       = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID      = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID  = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID                    = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS             = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.STATUS";

    public Audio223275_PlaylistManager()
    {
        super(Audio223275_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds a load request with max age 0, which turns the staleness check off so the file loads
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD,
                                   null,
                                   context,
                                   Audio223275_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, cancelled, failed or stale. On cancel the
     * status is left as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        loader = new PlaylistLoader();
        if (loader == null)
        {
            return null;
        }

        Playlist playlist = null;

        try
        {
            // Age is measured from the moment just before the header is read.
            long startTime = System.currentTimeMillis();
            // Only the header is read first, so a stale file is rejected before readPlaylist is
            // called.
            loader.loadHeader(this, filename);
            // Status stays LOADING here; onHandleIntent then sees the cancelled loader and sets
            // CANCELLED_LOADING.
            if (loader.isCancelled())
            {
                // Cancelled: no playlist to return
            }
            else if (loader.hasFailed())
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            else
            {
                // With the 86,400,000 ms default, a file saved 25 hours earlier is 90,000,000 ms
                // old and counts as STALE; a timestamp later than startTime gives a negative age,
                // also STALE. A max age of 0 or less skips this test.
                long age = startTime - loader.timestamp;
                if ((maxAgeMilliSecs > 0)
                 && ((age < 0) || (age > maxAgeMilliSecs)))
                {
                    setStatus(PlaylistStatus.STALE);
                }
                else
                {
                    playlist = loader.readPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                    // AudioService hears of the playlist before onHandleIntent stores it as
                    // current and broadcasts.
                    AudioService.playlistLoaded(playlist);
                }
            }
        }
        catch (FileNotFoundException e)
        {
            // A missing file gets its own status, apart from a read error, so receivers of the
            // not-loaded broadcast can tell the two apart.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the persisted status so callers outside this service can query it; before any status
     * has been written it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences pref = context.getSharedPreferences(SHARED_PREFS_NAME,
                                                              MODE_PRIVATE);
        if ((pref != null) && pref.contains(SHARED_PREFS_KEY_TITLE))
        {
            String savedStatusName = pref.getString(SHARED_PREFS_KEY_TITLE,
                                                    PlaylistStatus.UNKNOWN.name());
            // valueOf needs the stored text to match an enum name exactly, which is the form
            // setStatus writes.
            returnStatus = PlaylistStatus.valueOf(savedStatusName);
        }

        return returnStatus;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code provide the playlist that later expand and save requests use.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // No playlist, or a missing or empty filename, fails at once with an error broadcast,
        // before the status moves to SAVING.
        if ((playlist == null)
         || (filename == null)
         || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // A loader wrapping the playlist does the write; keeping it in the field lets a cancel
        // reach it.
        loader = new PlaylistLoader(playlist);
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

    /**
     * Every status change goes through here so the field and the stored copy stay in step.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(SHARED_PREFS_KEY_TITLE, status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus value)
    {
        SharedPreferences pref = getSharedPreferences(SHARED_PREFS_NAME,
                                                      MODE_PRIVATE);
        if (pref == null)
        {
            return;
        }
        SharedPreferences.Editor editor = pref.edit();
        if (editor == null)
        {
            return;
        }
        editor.putString(key, value.name());
        // commit writes synchronously, unlike apply, so status readers in other components see
        // each step as soon as this returns.
        editor.commit();
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // status is read at send time, so callers set the failing status before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These checks read shared preferences, not the field, so they work from any component without
     * a running service instance.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // If saving then we want to wait for this to complete and not cancel it
        if (status != PlaylistStatus.SAVING)
        {
            // A load or save is cancelled by setting the loader's state directly, the same way
            // onStartCommand does.
            if ((loader != null)
             && (loader.isLoading() || loader.isSaving()))
            {
                loader.state = LoaderState.CANCELLED;
            }
        }
        // The builder is cancelled whatever the status, whether it is pending or running.
        if ((expander != null)
         && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
            // LOADING is stored first so isLoadingOrExpanding is true while the file is read.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra means the one-day limit; createLoadIntent sends 0, which disables
            // the check.
            final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MS_PER_DAY);
            if ((filename == null) || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

            // The cancelled flag also covers a cancel that arrived before this load created its
            // loader.
            if (cancelled
             || ((loader != null) && loader.isCancelled())
             || ((expander != null) && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else if (playlist != null)
            {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before the broadcast so receivers that call getCurrentPlaylist get the
                // new playlist.
                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                broadcaster.sendBroadcast(broadcastIntent); // Notify everyone that the playlist has loaded
            }
            else
            {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
                // ERROR_LOADING, so receivers know why nothing loaded.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                broadcaster.sendBroadcast(broadcastIntent); // Notify everyone that the playlist has not loaded
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;

            // Expansion rebuilds the current playlist, so it fails with an error broadcast when
            // none is set.
            Playlist oldPlaylist = currentPlaylist;
            if (oldPlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String oldPlaylistId = oldPlaylist.id;

            // All four resource ids must be supplied by the caller; 0 names no resource.
            int     filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                                                    // No default
                                                    0);
            int     titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                                                     // No default
                                                     0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                                                     // No default
                                                     0);
            int   trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                                                     // No default
                                                     0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty filename turns saving off here; a missing one still allows it, and
            // savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename)
                                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                                                      false);
            // Catches a cancel that arrived before the builder exists.
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylist.id);
                return;
            }
            else if (oldPlaylist != null)
            {
                // Expand playlist
                Resources resources = getResources();
                if (resources != null)
                {
                    // The builder keeps the old playlist's id and name, so receivers matching on
                    // playlist id see the same playlist, now expanded.
                    expander = new PlaylistBuilder(oldPlaylist.id,
                                                   oldPlaylist.name);
                    if (expander != null)
                    {
                        String[] files  = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypeNames = resources.getStringArray(trackTypesResId);

                        // The metadata is copied from the old playlist so the expanded one keeps
                        // its id, title, description, author and cover.
                        PlaylistBuilder builder = expander;
                        builder.description = oldPlaylist.description;
                        builder.author = oldPlaylist.author;
                        builder.title = oldPlaylist.title;
                        builder.artwork = oldPlaylist.artwork;
                        playlist = builder.addTracks(files, titles, descriptions, trackTypeNames)
                                          .build();
                    }
                }
            }

            // Checked after build because a cancel from the main thread can arrive while tracks
            // are being added.
            if ((expander != null) && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylistId);
            }
            else if (playlist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);

                // As with loading, AudioService is told before the playlist becomes current and
                // the broadcast goes out.
                AudioService.playlistExpanded(playlist);

                if (playlist != null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcaster.sendBroadcast(broadcastIntent); // Notify everyone that the playlist has been expanded
                }

                // Saving runs in this same worker call after the expanded broadcast, moving status
                // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding)
                {
                    savePlaylist(playlist, filename);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, oldPlaylistId);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            // savePlaylist stores SAVING again, or ERROR_SAVING when there is no current playlist
            // or filename.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // Cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while a
        // long job holds the worker; the cancel intent is still queued and does nothing when it
        // reaches onHandleIntent.
        if ((intent != null)
         && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
            {
                loader.state = LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            // Stopping leads to onDestroy, which cancels the same loader and builder again if they
            // are still running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
