/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, picking the job
 * from the intent action. Each step records a PlaylistStatus in a volatile field and in private
 * SharedPreferences, so other components can poll getStatus, isLoading, isSaving or isExpanding.
 * Each outcome is announced as a local broadcast. The static currentPlaylist is set by a
 * successful load or expand and is the input to EXPAND and SAVE, so one of those, or
 * setCurrentPlaylist, must come first. A CANCEL intent is caught in onStartCommand on the main
 * thread and flags the loader or builder in use, and the worker checks those flags after each
 * stage.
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

public class Audio223092_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.ZenbeRel.QiroaahMummarLengkap.Audio223092.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.";
    private static final String PREFS_NAME = "com.ZenbeRel.QiroaahMummarLengkap.Audio223092.PlaylistManager";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Broadcast actions go out through LocalBroadcastManager, so only receivers registered with
     * that manager in this process get them. Extras use EXTRA_PREFIX, not ACTION_PREFIX, so
     * receivers must read them through these constants.
     */
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Key in the PREFS_NAME preferences file whose value is the name of a PlaylistStatus constant.
     */
    private static final String STATUS = "STATUS";
    /**
     * Static, so it is shared by every instance and outlives a destroyed service while the process
     * lives.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    // Could be accessed, or written to, by multiple threads at
    // the same time, so mark as volatile
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread by
     * onHandleIntent.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by every load and save, so a cancel reaches only the loader created most recently.
     */
    private volatile Playlist.PlaylistLoader helper;
    /**
     * Kept in a field so onStartCommand and onDestroy can cancel a build that is in progress.
     */
    private volatile Playlist.PlaylistBuilder expander;

    public Audio223092_PlaylistManager() {
        super("Audio223092_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the stale check in loadPlaylist, so these intents read the file
     * however old its header timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio223092_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable or stale, or when the helper was cancelled
     * or failed. The status is then NOT_FOUND, ERROR_LOADING or STALE; after a cancel it is left
     * unchanged. A maxAgeMillis of 0 or less turns off the age check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist returnValue = null;

        helper = new Playlist.PlaylistLoader();

        if (helper != null) {
            try {
                // The time is taken before the header is read, so the time spent reading is not
                // counted in the age.
                long now = System.currentTimeMillis();
                helper.loadHeader(this, filename);

                if (!helper.isCancelled() && !helper.hasFailed()) {
                    // Example: with maxAgeMillis 86400000 and a timestamp 172800000 ms before now,
                    // age exceeds the limit and the result is STALE with no playlist; a timestamp
                    // later than now gives a negative age, which is also STALE.
                    long age = now - helper.timestamp;

                    if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
                        // If max age reached, indicate stale status
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Load the playlist off file
                        returnValue = helper.readPlaylist(this);
                        // Indicate success
                        setStatus(PlaylistStatus.FRESH);
                        // Remember playlist
                        AudioService.playlistLoaded(returnValue);
                    }
                } else if (helper.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return returnValue;
    }

    /**
     * Success ends at the early return after the SAVED broadcast. A null playlist, a null or empty
     * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast carrying
     * the filename as given.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Stored in helper so a cancel or onDestroy can reach the loader that is saving.
            helper = new Playlist.PlaylistLoader(playlist);

            if (helper == null) {
                return;
            }

            try {
                helper.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns UNKNOWN when no status was ever written. A stored string that is not a constant name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if ((preferences != null) && preferences.contains(STATUS)) {
            returnValue = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return returnValue;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Writes the in-memory field and then the persisted copy. The static query methods read only
     * the persisted copy.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, this.status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, blocking the worker thread until the value is stored, so a
     * query made after setStatus returns sees the new status.
     */
    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which operation failed and how.
     * Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());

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

    static void setCurrentPlaylist(Playlist playlist){
    	currentPlaylist = playlist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled, so every broadcast helper can use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left running while the status is SAVING, so a file write is not cut off.
        // Otherwise a loader that is loading or saving is marked CANCELLED.
        if (this.status != PlaylistStatus.SAVING) {
            if ((this.helper != null) && (this.helper.isLoading() || this.helper.isSaving())) {
                this.helper.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	// Used only when a LOAD intent lacks the max-age extra; createLoadIntent always supplies
    	// 0.
    	long maxAgeMillis = 86400000L; // Milliseconds == 1 day

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set before any work so isLoading reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);

                // The playlist source file
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The max age, in milliseconds, for playlist to be loaded before a refresh from source file is indicated
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);

                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Handle canceled operation
                    if (this.cancelled || ((this.helper != null) && this.helper.isCancelled()) || ((this.expander != null) && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // On success the playlist becomes current and the LOADED broadcast carries its
                    // filename and id.
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Remember the playlist
                            Audio223092_PlaylistManager.setCurrentPlaylist(playlist);

                            // Filename for subsequent save operations, if need be
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                            // Remember playlist ID so we know which one is current
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                    } else {
                        // A null result means STALE, NOT_FOUND or ERROR_LOADING, or a status left
                        // unchanged, and the status extra tells receivers which one.
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename is reported as a load error without touching any
                    // file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = getCurrentPlaylist();
                String playlistId = null;

                if (playlist != null) {
                    playlistId = playlist.id;
                    Playlist playlistExpanded = null;
                    // Each id must name a string-array resource, because getStringArray throws
                    // Resources.NotFoundException for an id it cannot find.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after the expand needs the flag set and a filename that is not empty.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Handle canceled operation
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        // Expand the playlist
                        Resources resources = this.getResources();

                        if (resources != null) {
                            this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);

                            if (this.expander != null) {
                                String[] fileNames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Artwork and metadata are carried over from the current playlist,
                                // because the builder starts from only its id and title.
                                this.expander.artwork = playlist.artwork;
                                this.expander.author = playlist.author;
                                this.expander.description = playlist.description;
                                this.expander.title = playlist.title;

                                // The four arrays are passed in file, title, description,
                                // track-type order.
                                playlistExpanded = this.expander.addTracks(fileNames, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Handle canceled operation
                    if ((this.expander != null) && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // Success sets EXPANDED, notifies AudioService, makes the expanded playlist
                    // current and broadcasts its id. Only then does the optional save run, which
                    // sets its own SAVING or ERROR_SAVING status and sends its own broadcast.
                    if (playlistExpanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.playlistExpanded(playlistExpanded);

                        if (playlistExpanded != null) {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Remember the playlist
                            Audio223092_PlaylistManager.setCurrentPlaylist(playlistExpanded);

                            // Remember playlist ID so we know which one is current
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (save) {
                            savePlaylist(playlistExpanded, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    // No current playlist: playlistId is still null, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves the shared static playlist, whichever load or expand set it last.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = this.currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Save the current playlist
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
        // worker is busy with an earlier intent. The flag is not reset anywhere in this class, so
        // any LOAD or EXPAND this instance still handles afterwards reports as cancelled.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;

            // Cancel the task
            if (this.helper != null) {
                this.helper.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (this.expander != null) {
                this.expander.cancel();
            }

            this.stopSelf();
        }

        // The CANCEL intent is still queued here, and onHandleIntent then does nothing with it.
        return super.onStartCommand(intent, flags, id);
    }

}
