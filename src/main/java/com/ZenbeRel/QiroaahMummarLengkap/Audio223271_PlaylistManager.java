/*
 * Runs as an IntentService that loads a playlist from a local file, expands the current playlist
 * from string-array resources, and saves it, handling one intent at a time on a worker thread.
 * Each step records its status in a volatile field and in shared preferences, so the static
 * queries can read it from any context without holding the service. Results go out as local
 * broadcasts: loaded, not loaded, expanded, saved, or an error carrying the status name. The
 * static currentPlaylist links the steps: a successful load or expand sets it, while expand and
 * save read it, so expanding needs an earlier load or setCurrentPlaylist. Cancel is caught in
 * onStartCommand on the main thread, which sets flags the worker checks between steps.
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

public class Audio223271_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance; written by a successful load or expand and
     * by setCurrentPlaylist, and read by expand and save.
     */
    private static Playlist   currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    // High-level information this class maintains as it runs
    private volatile Playlist.PlaylistLoader   loader;
    /**
     * The loader and expander are volatile because onStartCommand and onDestroy read and cancel
     * them on the main thread while onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder  expander;
    /**
     * Mirrors the value persisted under SHARED_STATUS_KEY; broadcastError reads this field to fill
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus            status = PlaylistStatus.UNKNOWN;
    /**
     * Set to true only by a CANCEL intent; nothing shown clears it, so it stays set for the rest
     * of this service instance.
     */
    private volatile boolean                   cancelled;

    // Actions on the PlaylistManager
    private static final String ACTION_LOAD   = "com.ZenbeRel.QiroaahMummarLengkap.Audio223271.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE   = "com.ZenbeRel.QiroaahMummarLengkap.Audio223271.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.ZenbeRel.QiroaahMummarLengkap.Audio223271.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.ZenbeRel.QiroaahMummarLengkap.Audio223271.PlaylistManager.action.CANCEL";

    // Broadcasts sent by PlaylistManager
    private static final String BROADCAST_ERROR = "com.ZenbeRel.QiroaahMummarLengkap.Audio223271.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED   = "com.ZenbeRel.QiroaahMummarLengkap.Audio223271.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
                                 "com.ZenbeRel.QiroaahMummarLengkap.Audio223271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ZenbeRel.QiroaahMummarLengkap.Audio223271.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED    = "com.ZenbeRel.QiroaahMummarLengkap.Audio223271.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_PACKAGE_NAME = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager";
    public  static final String EXTRA_FILENAME     = EXTRA_PACKAGE_NAME + ".extra.FILENAME";
    public  static final String EXTRA_PLAYLIST_ID  = EXTRA_PACKAGE_NAME + ".extra.PLAYLIST_ID";
    public  static final String EXTRA_STATUS       = EXTRA_PACKAGE_NAME + ".extra.STATUS";
    public  static final String EXTRA_FILES_RES_ID         = EXTRA_PACKAGE_NAME + ".extra.FILES_RES_ID";
    public  static final String EXTRA_TITLES_RES_ID        = EXTRA_PACKAGE_NAME + ".extra.TITLES_RES_ID";
    public  static final String EXTRA_DESCRIPTIONS_RES_ID  = EXTRA_PACKAGE_NAME + ".extra.DESCRIPTIONS_RES_ID";
    public  static final String EXTRA_TRACK_TYPES_RES_ID   = EXTRA_PACKAGE_NAME + ".extra.TRACK_TYPES_RES_ID";
    public  static final String EXTRA_MAX_AGE_MILLISECS    = EXTRA_PACKAGE_NAME + ".extra.MAX_AGE_MILLISECS";
    public  static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PACKAGE_NAME + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * Ends with a dot so extras can be appended; SHARED_PREF_NAME is this string with that last
     * character removed.
     */
    public static final String PACKAGE_PREFIX =
        "com.ZenbeRel.QiroaahMummarLengkap.Audio223271.PlaylistManager.";

    // One day milliseconds
    private static final long DAY_MS = 86400000;

    // Keeps track of the status of this class in shared preferences,
    // so this class and the elements that interact with it will not
    // get tangled up.
    private static final String SHARED_PREF_NAME = PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length()-1);
    /**
     * Holds the PlaylistStatus constant's name; getStatus turns it back into the enum with
     * valueOf.
     */
    private static final String SHARED_STATUS_KEY = "STATUS";

    public Audio223271_PlaylistManager() {
        // The string names the worker thread that IntentService runs onHandleIntent on.
        super("Audio223271_PlaylistManager");
    }

    // Build an intent that loads the playlist in 'filename' regardless of its age.
    static Intent newLoadIntent(Context context, String filename) {
        // An explicit intent aimed at this service, so startService delivers it to onHandleIntent
        // as a LOAD.
        Intent       loadIntent = new Intent(ACTION_LOAD, null, context, Audio223271_PlaylistManager.class);

        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A zero limit makes loadPlaylist skip the age check (maxAgeMillisecs <= 0), whereas a
        // LOAD intent without this extra gets DAY_MS.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return(loadIntent);
    }

    // Load the playlist stored in the local file 'filename'. If 'maxAgeMillisecs' is positive and
    // the stored copy is older than that (or its age can't be trusted), mark it stale and return null.
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        long            contentAgeMillisecs = 0;
        Playlist        playlist = null;

        // Kept in the field rather than a local so a CANCEL or onDestroy on the main thread can
        // mark this loader cancelled while it reads.
        loader = new Playlist.PlaylistLoader();
        if ( loader != null ) {
            try {
                // Taken before the header read, so time spent reading does not count toward the
                // content's age.
                long nowMillisecs = System.currentTimeMillis();

                loader.loadHeader(this, filename);

                // A cancelled read sets no status and returns null, so the caller's LOADING status
                // is left in place. A failed read is ERROR_LOADING.
                if ( !(loader.isCancelled() || loader.hasFailed()) ) {
                    // Example: a header stamped 30 minutes ago gives 1,800,000 ms, within DAY_MS,
                    // so the playlist is read and marked FRESH; a stamp in the future gives a
                    // negative age, which counts as stale whenever a positive limit is set.
                    contentAgeMillisecs = nowMillisecs - loader.timestamp;
                    if ( maxAgeMillisecs <=0 || (contentAgeMillisecs >= 0 && contentAgeMillisecs <= maxAgeMillisecs) ) {
                        playlist = loader.readPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent broadcasts
                        // that it loaded.
                        AudioService.playlistLoaded(playlist);
                    } else {
                        // The playlist is too old!
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if ( loader.hasFailed() ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // This catch must come before IOException, its superclass, or a missing file would
                // be reported as ERROR_LOADING instead of NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return(playlist);
    }

    // Return the status of the PlaylistManager.
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // Stays UNKNOWN when no status has ever been written to the preferences.
        PlaylistStatus      status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        if ( prefs != null && prefs.contains(SHARED_STATUS_KEY) ) {
            // valueOf throws IllegalArgumentException if the stored string names no PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(prefs.getString(SHARED_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return(status);
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    // Sets the current, active playlist
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Save the playlist 'playlist' to the local file 'filename'.
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename, or no playlist, for example a SAVE sent before any load, ends
        // as ERROR_SAVING with an error broadcast that may carry no filename.
        if ( playlist == null || filename == null || "".equals(filename) ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING is set before the loader is replaced, so an onDestroy arriving now leaves the
            // save running; a CANCEL through onStartCommand still marks the loader cancelled.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if ( loader == null ) {
                return;
            }
            try {
                loader.save(this, filename);
                // SAVED is only set when save returns without throwing.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ex) {
                ex.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first so a broadcastError in the same step reports the new status; the
        // stored copy is for the static readers.
        status = newStatus;
        putStatus(SHARED_STATUS_KEY, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent       responseIntent = new Intent();

        responseIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        responseIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(responseIntent);
    }

    // Store a status under the given key in our shared preferences.
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        if ( prefs != null ) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously, so getStatus called from another thread sees the
                // new value once setStatus has returned.
                edit.commit();
            }
        }
    }

    // Tell broadcast listeners that we encountered an error while interacting with the playlist.
    private void broadcastError(String filename, String playlistId) {
        Intent       responseIntent = new Intent();

        responseIntent.setAction(BROADCAST_ERROR);
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        responseIntent.putExtra(EXTRA_STATUS, status.name());
        if ( filename != null ) {
            responseIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if ( playlistId != null ) {
            responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(responseIntent);
    }

    static Playlist getCurrentPlaylist() {
        return(currentPlaylist);
    }

    /**
     * These static checks read the persisted status, not the field, so they work from any
     * ContextWrapper without a reference to the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return(getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast goes through this manager; Android calls onCreate before onStartCommand
        // and so before any intent reaches onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // interrupt loading and expanding tasks cleanly if possible
        if ( status != PlaylistStatus.SAVING ) {
            // An IntentService is destroyed once its queue is empty or after stopSelf; marking a
            // busy loader cancelled lets an unfinished read stop, while a save in progress is left
            // alone.
            if ( loader != null && (loader.isLoading() || loader.isSaving()) ) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ( expander != null && (expander.isRunning() || expander.isPending()) ) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ( ACTION_LOAD.equals(action) ) {
                long maxAgeMillisecs = DAY_MS;

                // LOADING is persisted before any work, so isLoadingOrExpanding is true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);

                // Extract the needed parameters passed to this service from intent.

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the sender gave no max age; newLoadIntent always
                // sends 0.
                maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_MS);

                if ( filename == null || "".equals(filename) ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // The expander field may still hold the builder from an earlier EXPAND, so a
                    // cancel during that expand also turns this load into CANCELLED_LOADING,
                    // replacing whatever status loadPlaylist set, even FRESH.
                    if ( cancelled ||
                        (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
                        // We reach here if the user hit the cancel loading button
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if ( playlist != null ) {
                            if ( playlist != null ) {
                                Intent resultIntent = new Intent();

                                resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast goes out, so a
                                // receiver calling getCurrentPlaylist gets the new playlist.
                                currentPlaylist = playlist;
                                resultIntent.putExtra(EXTRA_FILENAME, filename);
                                resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(resultIntent);
                            }
                        } else {
                            Intent resultIntent = new Intent();

                            resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                            resultIntent.putExtra(EXTRA_STATUS, status.name());
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                    }
                }
            } else if ( ACTION_EXPAND.equals(action) ) {
                // Expansion works on whatever currentPlaylist holds when this intent is handled,
                // not on a playlist passed in the intent.
                setStatus(PlaylistStatus.EXPANDING);

                // Get the ID of the playlist being expanded.

                Playlist basePlaylist = currentPlaylist;
                // Without an earlier successful load or setCurrentPlaylist there is nothing to
                // expand, and the error broadcast carries neither filename nor id.
                if ( basePlaylist == null ) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = basePlaylist.id;

                // Get the resource IDs of string arrays with the track information. We'll use these
                // to get the actual resources with the string arrays.

                int   filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int   titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int   descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int   trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                // Save after expanding only if the flag is set and the filename isn't empty

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; a null filename follows the flag, and if the
                // flag is set savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = "".equals(filename) ? false :
                                                 intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist = null;
                // A cancel seen here ends the expand before any resources are read.
                if ( cancelled ) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                } else {
                    if ( basePlaylist != null ) {
                        Resources resources = getResources();

                        if ( resources != null ) {
                            // The builder takes the base playlist's id and name, so the expanded
                            // playlist keeps the id receivers already know.
                            expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
                            if ( expander != null ) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copy the base playlist's settings onto the builder.

                                expander.title = basePlaylist.title;
                                expander.author = basePlaylist.author;
                                expander.description = basePlaylist.description;
                                expander.artwork = basePlaylist.artwork;


                                // Build the resource string arrays into a playlist

                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // A CANCEL that reached the builder during addTracks or build makes this
                // CANCELLED_EXPANDING even when a playlist was returned.
                if ( expander != null && expander.isCancelled() ) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if ( playlist != null ) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which currentPlaylist also
                        // becomes below.
                        AudioService.playlistExpanded(playlist);

                        if ( playlist != null ) {
                            Intent        resultIntent = new Intent();

                            resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // From here a later SAVE intent writes the expanded playlist, not the
                            // one that was loaded.
                            currentPlaylist = playlist;
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }

                        if ( saveAfterExpanding ) {
                            // Runs after the expanded broadcast, so the status goes from EXPANDED
                            // to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if ( ACTION_SAVE.equals(action) ) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when currentPlaylist is null or
                // the filename is missing or empty.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if ( ACTION_CANCEL.equals(action) ) {
                // Cancelling is handled in onStartCommand
            }
        }
   }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent joins the worker's queue, so a
        // CANCEL takes effect while a long load or expand is still running.
        if ( intent != null ) {
            final String        action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // Cancel any loading or expanding in progress and stop the service.

                cancelled = true;
                if ( loader != null ) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if ( expander != null ) {
                    expander.cancel();
                }
                // stopSelf makes the system stop the service, which leads to onDestroy and its own
                // cancellation pass.
                stopSelf();
            }
        }

        // super queues the intent for onHandleIntent, where a CANCEL does nothing further.
        return super.onStartCommand(intent, flags, startId);
    }
}
