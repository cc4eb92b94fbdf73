/*
 * Runs playlist work on an IntentService worker thread: a LOAD intent reads a playlist file,
 * checks the age of its header and keeps the result as the shared current playlist; EXPAND
 * rebuilds that current playlist with tracks from four string-array resources and can then save
 * it; SAVE writes the current playlist to a file. Each step records a PlaylistStatus both in a
 * field and in SharedPreferences, so static helpers such as getStatus and isLoadingOrExpanding can
 * answer from any component without a service instance. Results go out as local broadcasts whose
 * action names start with getPrefix(), and error broadcasts carry the status name. A CANCEL intent
 * is caught in onStartCommand on the main thread before it is queued, marking the loader and
 * builder cancelled so the worker reports a CANCELLED status.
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

public class Audio223091_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by the static accessors; set after a successful load or expand
     * and read by EXPAND and SAVE, so those need a prior load or a setCurrentPlaylist call.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the worker thread and read from onDestroy on the main thread, hence volatile;
     * broadcastError and the not-loaded broadcast copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced at each load and save; onStartCommand and onDestroy set its state to CANCELLED from
     * the main thread while the worker may still be using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Only onStartCommand writes this, setting it to true; LOAD checks it after its work and
     * EXPAND checks it before building.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Prefix for action and broadcast names, ending in a dot; getPrefix hands it to receivers so
     * they can build matching filters.
     */
    private static final String PACKAGE_NAME = "com.ZenbeRel.QiroaahMummarLengkap.Audio223091.PlaylistManager.";
    /**
     * Preferences file that holds the last status under KEY_STATUS.
     */
    private static final String PREFS_NAME = "com.ZenbeRel.QiroaahMummarLengkap.Audio223091.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD =
            PACKAGE_NAME + "action.LOAD";
    private static final String ACTION_EXPAND =
            PACKAGE_NAME + "action.EXPAND";
    private static final String ACTION_SAVE =
            PACKAGE_NAME + "action.SAVE";
    private static final String ACTION_CANCEL =
            PACKAGE_NAME + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
            PACKAGE_NAME + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            PACKAGE_NAME + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            PACKAGE_NAME + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            PACKAGE_NAME + "broadcast.ERROR";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PACKAGE_NAME + "broadcast.PLAYLIST_NOT_LOADED";

    // Extras use a prefix without the "Audio223091." part.
    private static final String EXTRA_PREFIX =
            "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public Audio223091_PlaylistManager() {
        super("Audio223091_PlaylistManager");
    }

    /**
     * Sets the maximum age to 0, which turns off the age check in loadPlaylist, so a load from
     * this intent reads the file whatever its timestamp; without the extra, onHandleIntent would
     * fall back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio223091_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the header loads, isn't cancelled and is fresh enough; every
     * other path returns null. Example: with maxAge 86400000 and a header timestamp 172800000 ms
     * before now, age is 172800000 > maxAge, so the status is STALE and null is returned; a
     * timestamp later than now gives a negative age and is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            try {
                // The time is taken before loadHeader, so time spent reading the header doesn't
                // add to the computed age.
                long now = System.currentTimeMillis();
                this.loader.loadHeader(this, filename);
                // On cancel no status is set here and null is returned; onHandleIntent decides
                // what to report. A failed header load sets ERROR_LOADING.
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    if (maxAgeMilliSecs > 0L && (age < 0L || age > maxAgeMilliSecs)) {
                        PlaylistStatus loadStatus = PlaylistStatus.STALE;
                        setStatus(loadStatus);
                    } else {
                        playlist = this.loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Notifies AudioService as soon as the playlist is read, before
                        // onHandleIntent publishes it as the current playlist.
                        AudioService.playlistLoaded(playlist);
                    }
                } else if (!this.loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // The file wasn't found.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // FileNotFoundException is caught first because it is a subclass of IOException;
                // any other read error ends up here as ERROR_LOADING.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status that other components see, giving UNKNOWN when nothing is stored yet; a
     * stored name that matches no PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            String statusName = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    public static String getPrefix() {
        return PACKAGE_NAME;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio223091_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING before touching
     * storage; otherwise goes from SAVING to SAVED with a PLAYLIST_SAVED broadcast, or to
     * ERROR_SAVING with an error broadcast when the write throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Check the parameters.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before writing, so onDestroy leaves the loader alone while the file is
        // being written.
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        // Keep the status in memory and in the preferences, so other components can read it.
        this.status = status;
        // commit writes synchronously, so the stored status is in place before any broadcast that
        // follows a setStatus call reaches receivers that call getStatus.
        saveStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Takes the status from the field, so callers must set the status first; filename and
     * playlistId are added only when non-null, so receivers must allow either to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audio223091_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * The status comes from preferences, so this reflects the last stored step, even one written
     * by an earlier instance of the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate because every broadcast helper uses it, and onHandleIntent only runs
        // after onCreate.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If we're not saving the playlist, cancel any ongoing loading or expanding.
        if (this.status != PlaylistStatus.SAVING) {
            // A save in progress is left to finish: a loader that is loading or saving is marked
            // cancelled only when the status isn't SAVING. The builder is cancelled in either
            // case.
            if (this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        String action = intent.getAction();
        Playlist playlist = null;
        // The status goes to LOADING first, so isLoadingOrExpanding answers true while the file is
        // read.
        if (ACTION_LOAD.equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Default maximum age is one day.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
            // A missing or empty filename fails at once; the one-day default age applies only when
            // the intent carries no MAX_AGE extra.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            } else {
                playlist = loadPlaylist(filename, maxAge);
            }
            // Cancellation wins over any result: even a playlist that did load is reported as
            // CANCELLED_LOADING and never becomes current.
            if (cancelled || (this.loader != null && this.loader.isCancelled()) ||
                    (this.expander != null && this.expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            else if (playlist == null) {
                // Broadcast a message indicating the playlist was not loaded.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Here status holds the reason set by loadPlaylist, such as STALE, NOT_FOUND or
                // ERROR_LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } else {
                // Broadcast a message indicating the playlist has been loaded.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Stored before the broadcast, so receivers that call getCurrentPlaylist get the
                // new playlist.
                Audio223091_PlaylistManager.currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Needs a current playlist from an earlier load or setCurrentPlaylist; without one,
            // EXPAND fails as ERROR_EXPANDING with neither a filename nor an id.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist current = getCurrentPlaylist();
            if (current == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = current.id;

            // Each id defaults to 0, which names no resource, so all four must be supplied or
            // getStringArray throws Resources.NotFoundException.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Example: a null filename makes !"".equals(null) true, so doSave follows the extra
            // and savePlaylist later fails with ERROR_SAVING; an empty filename turns doSave off.
            boolean doSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Resources resources = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, current.id);
                return;
            } else {
                resources = getResources();
            }
            if (resources != null) {
                // The builder keeps the current id and name and copies author, title, description
                // and artwork; the tracks come from the four arrays through addTracks.
                this.expander = new Playlist.PlaylistBuilder(current.id, current.name);
                if (this.expander != null) {
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                    Playlist.PlaylistBuilder builder = this.expander;
                    builder.author = current.author;
                    builder.title = current.title;
                    builder.description = current.description;
                    builder.artwork = current.artwork;
                    playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                }
            }
            // A cancel during the build takes priority over a playlist that was built.
            if (this.expander != null && this.expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.playlistExpanded(playlist);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (playlist != null) {
                // Broadcast a message indicating the playlist has been expanded.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Replaces the current playlist before broadcasting, so receivers and any later
                // SAVE or EXPAND work on the expanded playlist.
                setCurrentPlaylist(playlist);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            // Saving runs in the same worker call after the EXPANDED broadcast, so the status
            // moves from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
            if (doSave) {
                savePlaylist(playlist, filename);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever playlist is current; with none, savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            playlist = getCurrentPlaylist();
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Nothing to do here; cancellation is handled in onStartCommand().
        }
    }

    @Override
    public int onStartCommand (Intent intent,
                               int flags,
                               int startId)
    {
        // Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which
        // waits behind queued work, so a cancel can reach a load or expand already in progress.
        // The CANCEL intent still goes to super and is queued, and onHandleIntent then does
        // nothing with it.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        int result = super.onStartCommand (intent, flags, startId);
        return result;
    }
}
