/*
 * An IntentService that loads, expands and saves one playlist on its worker thread and reports
 * each outcome through local broadcasts. Every step records a status both in a volatile field and
 * in private SharedPreferences under "STATUS", so the static helpers such as readStatus and
 * isLoading can check progress without a reference to the service. The current playlist lives in a
 * static field that LOAD and EXPAND replace; EXPAND and SAVE read it, so a LOAD or
 * setLoadedPlaylist call must come first. CANCEL is acted on in onStartCommand on the main thread,
 * where it flags the loader and builder so the queued work notices and reports a CANCELLED status.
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
 * class ini sebagai Asynchronous Tasks untuk mengandle playlist
 */
public class Audio223142_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance; the service stops once its queue is empty, and
     * the playlist stays available to getLoadedPlaylist and to later EXPAND or SAVE requests.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy change its state on the main thread while the
     * worker thread uses it; each load and save replaces it, so it always refers to the latest
     * loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcaster;
    /**
     * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast copy
     * it into their status extra, so the status must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never reset in this class, so it applies to every later
     * request that this instance handles.
     */
    private volatile boolean cancelled;

    public Audio223142_PlaylistManager() {
        super("Audio223142_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which loadPlaylist treats as no age limit; without the extra,
     * onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio223142_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /**
     * Returns null when cancelled, failed, stale, missing or unreadable. Each case except a
     * cancelled header sets its own status; that one leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loaded = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the header is read, so the age is measured from the
                // start of the request.
                final long now = System.currentTimeMillis();
                loader.loadHeader(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    loaded = null;
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    final long dateSaved = loader.timestamp;
                    if (maxAgeMillis > 0) {
                        // Example: with maxAgeMillis 86400000 and a header saved 90000000 ms ago,
                        // the age exceeds the limit and the result is STALE; a timestamp in the
                        // future gives a negative age, which is also treated as stale.
                        final long ageMillis = now - dateSaved;
                        if (ageMillis < 0 || ageMillis > maxAgeMillis) {
                            setStatus(PlaylistStatus.STALE);
                            return (Playlist) null;
                        }
                    }
                    loaded = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist here, before onHandleIntent stores
                    // it in loadedPlaylist or broadcasts it.
                    AudioService.playlistLoaded(loaded);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loaded;
    }
    /**
     * Reads the persisted value, so the result reflects the last setStatus from any instance, even
     * one already destroyed; UNKNOWN is returned when the key was never written, and a stored
     * string that names no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences appState = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (appState != null) {
            if (appState.contains(PLAYLISTMGR_KEY_STATUS)) {
                status = PlaylistStatus.valueOf(appState.getString(PLAYLISTMGR_KEY_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * getActionPrefix method
     * @return Actionprefix yang diambil
     */
    public static String getActionPrefix() {
        return PREFIX;
    }

    /**
     * Lets callers supply the playlist that EXPAND and SAVE work on without sending a LOAD.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
    /**
     * A null playlist, a null or empty file name, or an IOException all end in ERROR_SAVING with
     * an error broadcast; only a successful save returns early, after SAVED and its broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * commit writes synchronously, so the static query helpers see the new value as soon as this
     * returns, at the cost of blocking the calling thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PLAYLISTMGR_KEY_STATUS, newStatus);
    }
    private void broadcastSaved(String fileName) {
        final Intent statusChangedIntent = new Intent();
        statusChangedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        statusChangedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusChangedIntent.putExtra(EXTRA_FILENAME, fileName);

        broadcaster.sendBroadcast(statusChangedIntent);
    }
    private void saveStatus(String key, PlaylistStatus value) {
        final SharedPreferences appState = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (appState != null) {
            final SharedPreferences.Editor editor = appState.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }
    /**
     * Leaves out either extra when its argument is null, so receivers must check for the file name
     * and id before using them.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent statusChangedIntent = new Intent();

        statusChangedIntent.setAction(BROADCAST_ERROR);
        statusChangedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusChangedIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            statusChangedIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            statusChangedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(statusChangedIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }


    /**
     * isExpanding method
     * @param context
     * @return true jika playlists status expanding
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * isLoading method
     * @param context
     * @return true jika playlists status loading atau expanding
     */
    static boolean isLoading(ContextWrapper context) {
        // EXPANDING counts as loading here and as saving in isSaving, so both helpers return true
        // during an expansion.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * isSaving method
     * @param context
     * @return true jika playlists status saving atau expanding
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent reaches onHandleIntent, so every broadcast sent from the
        // worker thread finds this set; receivers must register with LocalBroadcastManager to get
        // them.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while the status is SAVING so a save is not interrupted; the
        // double negation means the loader is cancelled only when it is loading or saving.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (!(!loader.isLoading() && !loader.isSaving()) ) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            // Same pattern: the builder is cancelled only when it is running or pending.
            if (!(!expander.isRunning() && !expander.isPending()) ) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the file name is checked, so a bad request briefly
                // shows LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is absent; a value of 0 or less turns off
                // the age check.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
                if (playlistFileName != null && !"".equals(playlistFileName)) {
                    Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillis);
                    // A CANCEL that arrives during the load wins even if loading succeeded: the
                    // playlist is dropped and not stored, though loadPlaylist has already passed
                    // it to AudioService.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    } else if (((loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) ) {
                        if (playlist == null) {
                            // The status extra tells receivers why loading failed: STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            final Intent loadFailedIntent = new Intent();

                            loadFailedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadFailedIntent.putExtra(EXTRA_STATUS, status.name());
                            loadFailedIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                            broadcaster.sendBroadcast(loadFailedIntent);
                            return;
                        }
                        if (playlist != null) {
                            final Intent loadIntent = new Intent();

                            loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers that call getLoadedPlaylist
                            // see the new playlist.
                            loadedPlaylist = playlist;
                            loadIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                            loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(loadIntent);
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    }
                } else {
                    // Reached when the file name extra is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // A local copy, so the whole expansion works on one playlist even if
                // setLoadedPlaylist changes the static field in the meantime.
                Playlist loadedPlaylistBackup = loadedPlaylist;

                if (loadedPlaylistBackup != null) {
                    String playlistId = loadedPlaylistBackup.id;
                    // Each of the four ids must name a string array; an absent extra gives 0, for
                    // which getStringArray throws Resources.NotFoundException, and nothing here
                    // catches it.
                    final int rawFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int	descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int	trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty file name turns saving off; a null name keeps the extra's value,
                    // and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistBackup.id);
                        return;
                    } else if (loadedPlaylistBackup != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(loadedPlaylistBackup.id, loadedPlaylistBackup.name);
                            if (expander != null) {
                                final String[] filenames =
                                        resources.getStringArray(rawFilesResId);
                                final String[] titles =
                                        resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);
                                // Metadata and active-track state come from the current playlist, so
                                // the expanded playlist keeps the playing position.
                                expander.title = loadedPlaylistBackup.title;
                                expander.author = loadedPlaylistBackup.author;
                                expander.description = loadedPlaylistBackup.description;
                                expander.currentIndex = loadedPlaylistBackup.getCurrentIndex();

                                playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled builder takes precedence over a built playlist, so the result is
                    // dropped and CANCELLED_EXPANDING is reported.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        // loadedPlaylist is replaced afterwards.
                        AudioService.playlistExpanded(playlist);
                        if (playlist != null) {
                            final Intent loadIntent = new Intent();

                            loadIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, replacing the playlist that was
                            // expanded.
                            loadedPlaylist = playlist;
                            loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(loadIntent);
                        }
                        // Saving runs on the same worker thread after the expanded broadcast, and
                        // its SAVED or ERROR_SAVING status replaces EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Reached when nothing has been loaded yet; the error broadcast carries
                    // neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its inputs are valid; with no loaded
                // playlist or file name it moves straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // do nothing
            }
        }
    }

    /**
     * Runs on the main thread as soon as the intent arrives, before it is queued, so a CANCEL can
     * reach a loader or builder that the worker thread is still using. super still queues the
     * CANCEL intent, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service triggers onDestroy, which cancels again any loader or
                // builder that is still busy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // Action broadcasts
    public static final String PREFIX = "com.ZenbeRel.QiroaahMummarLengkap.Audio223142.PlaylistManager.";
    /**
     * Each action is matched by equals in onHandleIntent or onStartCommand; an intent with any
     * other action does nothing.
     */
    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    /**
     * Sent only through LocalBroadcastManager with CATEGORY_DEFAULT, so these are not delivered to
     * receivers outside the app process.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    // Extras use a prefix without the "Audio223142" part
    private static final String EXTRA_PREFIX = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.";

    // Data broadcast with actions
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    // LOAD action parameters
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    // EXPAND action parameters
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // Default maximum playlist age when loading
    private static final long MILLISECS_PER_DAY = 86400000L;

    /**
     * The same preferences file is written by saveStatus and read by readStatus, which keeps the
     * service and the static helpers in step.
     */
    private static final String PREFS_NAME = "com.ZenbeRel.QiroaahMummarLengkap.Audio223142.PlaylistManager";
    /**
     * Package-visible so other classes in the package can read the persisted status with the same
     * key.
     */
    static final String PLAYLISTMGR_KEY_STATUS = "STATUS";
}
