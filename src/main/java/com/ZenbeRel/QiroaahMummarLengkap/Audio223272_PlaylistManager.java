/*
 * An IntentService that handles playlist requests one at a time on its worker thread: LOAD reads a
 * playlist from a file, EXPAND rebuilds the current playlist from string-array resources, and SAVE
 * writes the current playlist to a file. Each step records a status both in the status field and
 * in shared preferences under "STATUS", so the static queries can read it from any context.
 * Results go out as local broadcasts, and the static currentPlaylist holds the latest loaded or
 * expanded playlist, which EXPAND and SAVE then read. CANCEL is caught in onStartCommand on the
 * main thread, which flags the active loader and builder while the worker may still be busy.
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

public class Audio223272_PlaylistManager
    extends IntentService
{
    /*
     * Allow the UI to find the current Playlist
     */
    private static Playlist currentPlaylist = null;
    /*
     * Used to send local broadcasts about the progress of each request.
     */
    private LocalBroadcastManager broadcastManager = null;
    /**
     * Last value given to setStatus. broadcastError and the not-loaded broadcast read it to report
     * why a request ended.
     */
    private volatile PlaylistStatus status         = PlaylistStatus.UNKNOWN;
    /**
     * Set only by onStartCommand on the main thread and read by the worker thread in
     * onHandleIntent, hence volatile.
     */
    private volatile boolean           cancelled = false;
    /*
     * These helpers do the actual work of loading and building the playlist.
     */
    private volatile Playlist.PlaylistLoader  loader  = null;
    /**
     * Each request replaces these on the worker thread, while onStartCommand and onDestroy read
     * them on the main thread to cancel whatever is running. Neither is cleared after a request,
     * so each keeps pointing at the last loader or builder used.
     */
    private volatile Playlist.PlaylistBuilder builder = null;

    /*
     * Sole Constructor
     */
    public Audio223272_PlaylistManager()
    {
        super("Audio223272_PlaylistManager"); // Used to name the worker thread, important only for debugging.
    }

    /**
     * Base name for every action and broadcast; for example, a load request uses getPrefix() +
     * "action.LOAD".
     */
    public static String getPrefix()
    {
        return "com.ZenbeRel.QiroaahMummarLengkap.Audio223272.PlaylistManager.";
    }

    /**
     * Reads the status that putStatus writes to the same preferences file, so it works without a
     * running service. It returns UNKNOWN when no status has been stored yet; a stored string that
     * is not a PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.ZenbeRel.QiroaahMummarLengkap.Audio223272.PlaylistManager", MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains("STATUS"))
            {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context)
    {
        // EXPANDING counts as loading here and as saving in isSaving, so both report true while an
        // expand runs.
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, because that test only runs
     * when the threshold is above 0. A LOAD intent built without this extra gets the 24-hour
     * default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent loadIntent = new Intent(Audio223272_PlaylistManager.getPrefix() + "action.LOAD", null, context, Audio223272_PlaylistManager.class);
        loadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);

        return loadIntent;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Created before any request is handled; every broadcast in this class is sent through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread, so a CANCEL takes effect even while
        // onHandleIntent is busy with an earlier request. The loader is stopped by setting its
        // state field directly, and the builder through cancel().
        if ((intent != null) && (Audio223272_PlaylistManager.getPrefix() + "action.CANCEL").equals(intent.getAction()))
        {
            /*
             * Signal that the user has cancelled loading and/or expanding.
             */
            cancelled = true;

            /*
             * Signal the PlaylistLoader to abandon loading.
             */
            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            /*
             * Signal the PlaylistBuilder to abandon building.
             */
            if (builder != null)
            {
                builder.cancel();
            }

            /*
             * Kill the service.
             */
            stopSelf();
        }

        // The CANCEL intent is still passed on and queued; onHandleIntent takes no action for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // The loader is left alone while the recorded status is SAVING, so a save in progress is
        // not abandoned when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    
        if (builder != null && (builder.isPending() || builder.isRunning()))
            builder.cancel();
    
        super.onDestroy();
    }

    /**
     * Returns null when the file is missing or unreadable, when the playlist is stale, or when the
     * load was cancelled or failed. A cancelled load leaves the status LOADING; a failed one is
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long timeStampThreshold)
    {
        // Stored in the field before loading starts, so a CANCEL arriving during loadHeader or
        // readPlaylist can reach this loader.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (loader != null)
        {
            try
            {
                long now = System.currentTimeMillis();
                loader.loadHeader(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Age is the current time minus the saved timestamp. With a threshold of
                    // 86400000 and a file saved 90000000 ms ago, 90000000 > 86400000, so the
                    // result is STALE and null is returned. A negative age, meaning a timestamp in
                    // the future, is also stale.
                    long timeStamp = now - loader.timestamp;

                    /*
                     * Is the saved playlist older than the allowed age?
                     */
                    if ((timeStampThreshold > 0) &&
                        ((timeStamp < 0) ||
                         (timeStamp > timeStampThreshold)))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }

                    // The full read happens only after the header passed the checks. AudioService
                    // is notified here, before onHandleIntent sends its broadcast.
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.playlistLoaded(playlist);
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                return playlist;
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
     * Dispatches on the intent's action. A null intent, an unknown action or CANCEL does nothing
     * here.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        /*
         * All requests are handled on a single worker thread -- they may take
         * a long time to process, but the queue is serviced once and in the
         * order they are received.
         */
        String filename = null;
        String playlistID = null;

        if (intent != null)
        {
            final String action = intent.getAction();
            if ((Audio223272_PlaylistManager.getPrefix() + "action.LOAD").equals(action))
            {
                /*
                 * Record that loading has started.
                 */
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms (24 hours) applies only when the extra is absent;
                // createLoadIntent always sets it to 0.
                long timeStampThreshold =
                        intent.getLongExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                            86400000L);

                // A null or empty filename skips the loader and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, timeStampThreshold);

                    /*
                     * If an explicit cancellation has been signaled or
                     * the loader or builder reports being cancelled.
                     */
                    if (cancelled || ((loader != null) && loader.isCancelled()) ||
                                     ((builder != null) && builder.isCancelled()))
                    {
                        // The builder field still refers to the last EXPAND's builder, if any, so
                        // its cancelled state also counts here. CANCELLED_LOADING replaces
                        // whatever status loadPlaylist set, and the error broadcast carries the
                        // filename only.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            /*
                             * Send a broadcast to the UI informing them that
                             * the playlist has been loaded.
                             */
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio223272_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast is sent, so receivers
                            // that call getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME",
                                                     filename);
                            broadcastIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.PLAYLIST_ID",
                                                     playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        /*
                         * Send a broadcast to the UI informing them that
                         * the playlist was not loaded.
                         */
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio223272_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells receivers the reason: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.STATUS",
                                                 status.name());
                        broadcastIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME",
                                                 filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    // Reached only for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ((Audio223272_PlaylistManager.getPrefix() + "action.EXPAND").equals(action))
            {
                /*
                 * Record that expanding has started.
                 */
                setStatus(PlaylistStatus.EXPANDING);

                Resources res = null;
                Playlist playlist = null;
                Playlist newPlaylist = null;

                /*
                 * Get the current Playlist
                 */
                playlist = currentPlaylist;
                // EXPAND needs a playlist from an earlier LOAD, EXPAND or setCurrentPlaylist call.
                // Without one, it reports ERROR_EXPANDING with neither filename nor id.
                if (playlist != null)
                {
                    playlistID = playlist.id;

                    /*
                     * Resource ids of the string arrays used to build
                     * the expanded playlist.
                     */
                    int fileResourceID = intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILES_RES_ID", 0);
                    // Each id defaults to 0 when its extra is missing, and each id is passed to
                    // getStringArray unchecked.
                    int titleResourceID = intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionResourceID = intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypeResourceID = intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    /*
                     * Get the optional arguments supplied to the Service.
                     */
                    filename = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME");

                    // An empty filename disables saving. "".equals(null) is false, so a null
                    // filename with the flag set still asks to save, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = ("".equals(filename) ? false :
                                                      intent.getBooleanExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    /*
                     * If an explicit cancellation has already been signaled,
                     * report it.
                     */
                    if (cancelled)
                    {
                        // A cancel flagged before building returns early, without creating a
                        // builder.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist == null)
                    {
                        newPlaylist = null;
                    }
                    else
                    {
                        res = getResources();
                        if (res != null)
                        {
                            // Stored in the field so a CANCEL can reach it during addTracks or
                            // build. Passing the old id and name keeps the expanded playlist's id
                            // equal to the current one's, and the lines below copy over the rest
                            // of the metadata.
                            builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (builder != null)
                            {
                                String[] files = res.getStringArray(fileResourceID);
                                String[] titles = res.getStringArray(titleResourceID);
                                String[] descriptions = res.getStringArray(descriptionResourceID);
                                String[] trackTypes = res.getStringArray(trackTypeResourceID);

                                builder.description = playlist.description;
                                builder.artwork = playlist.artwork;
                                builder.author = playlist.author;
                                builder.title = playlist.title;
                                /*
                                 * Build the playlist.
                                 */
                                newPlaylist = builder.addTracks(files,
                                                                titles,
                                                                descriptions,
                                                                trackTypes).build();
                            }
                        }
                    }

                    /*
                     * If the builder reports being cancelled.
                     */
                    if ((builder != null) && builder.isCancelled())
                    {
                        // The error broadcast carries the id captured before building, because
                        // newPlaylist may be null.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    else if (newPlaylist != null)
                    {
                        // AudioService is told before the UI broadcast, and currentPlaylist is
                        // replaced just before that broadcast is sent.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.playlistExpanded(newPlaylist);
                        if (newPlaylist != null)
                        {
                            /*
                             * Send a broadcast to the UI informing them that
                             * the playlist has been expanded.
                             */
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio223272_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.PLAYLIST_ID",
                                                     newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding)
                        {
                            // Runs after the EXPANDED broadcast; savePlaylist then moves the
                            // stored status to SAVING and on to SAVED or ERROR_SAVING.
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ((Audio223272_PlaylistManager.getPrefix() + "action.SAVE").equals(action))
            {
                /*
                 * Record that saving has started.
                 */
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds. A null playlist or a null or empty
                // filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME"));
            }
            else if ((Audio223272_PlaylistManager.getPrefix() + "action.CANCEL").equals(action))
            {
                /*
                 * Cancellation is handled in onStartCommand.
                 */
            }
        }
    }

    /**
     * Checks its inputs, sets SAVING, then writes the playlist through a loader that wraps it.
     * Success sets SAVED and sends PLAYLIST_SAVED; invalid input or an IOException falls through
     * to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so onStartCommand and onDestroy see this saving loader
            // rather than any earlier loading one.
            loader  = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field feeds broadcastError in this instance; the stored copy is what the static
     * getStatus reads.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(String keyString, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences("com.ZenbeRel.QiroaahMummarLengkap.Audio223272.PlaylistManager", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(keyString, status.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // already updated when the following broadcast is sent.
                editor.commit();
            }
        }
    }

    private void broadcastSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio223272_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status extra comes from the status field, so callers set the status first. The filename
     * and playlist id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistID)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio223272_PlaylistManager.getPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null)
        {
            broadcastIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
