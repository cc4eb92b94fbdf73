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
 * A {@link android.app.IntentService} subclass for managing playlists in
 * the background: loading saved playlists, expanding the current playlist
 * with the tracks given in resource arrays, and saving it. The outcome of each
 * operation is sent back to the caller using a local broadcast.
 * 
 * <p>
 * To monitor the operation, and to obtain the resultant playlist, a caller
 * should register a local broadcast receiver.
 * </p>
 * <dl>
 * <dt>On success the following broadcasts are sent:</dt>
 * <dd>
 * <i>com.ZenbeRel.QiroaahMummarLengkap.Audio223143.PlaylistManager.broadcast.PLAYLIST_LOADED</i>
 * after a playlist is loaded.</dd>
 * <dd><i>com.ZenbeRel.QiroaahMummarLengkap.Audio223143.PlaylistManager.broadcast.PLAYLIST_EXPANDED
 * </i>after
 * a playlist has been successfully expanded.</dd>
 * <dd>
 * <i>com.ZenbeRel.QiroaahMummarLengkap.Audio223143.PlaylistManager.broadcast.
 * PLAYLIST_SAVED</i>
 * after a playlist has successfully been saved to file.</dd>
 * <dt>On <em>errors</em>:</dt>
 * <dd>
 * <i>com.ZenbeRel.QiroaahMummarLengkap.Audio223143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED
 * </i>sent when no playlist could be loaded from the given file.</dd>
 * <dd>
 * <i>com.ZenbeRel.QiroaahMummarLengkap.Audio223143.PlaylistManager.broadcast.ERROR
 * </i>sent when
 * operations to load, expand or save the playlist have encountered errors or were cancelled.</dd>
 * </dl>
 * 
 * <h5>Loading a Playlist from File</h5>
 * <p>
 * To load a saved playlist, simply issue
 * {@link Context#startService(android.content.Intent)}, passing an {@link Intent}
 * with an action set to <i>
 * com.ZenbeRel.QiroaahMummarLengkap.Audio223143.PlaylistManager.action.LOAD</i> . Set the
 * Intent's extras to include
 * <em>com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME</em> with the filename of
 * the file from which the playlist is to be read. A saved playlist older than
 * <em>com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS</em>
 * is treated as stale and not loaded.
 * </p>
 * 
 * <h5>Expanding a Loaded Playlist</h5>
 * <p>
 * To expand the current playlist, simply issue start service,
 * passing in an {@link Intent} with the action set to <i>com.ZenbeRel.QiroaahMummarLengkap.
 * Audio223143.
 * PlaylistManager.action.EXPAND</i> . Set the Intent's extras to include int
 * extras for each of:
 * <dl>
 * <dt>FILES_RES_ID</dt>
 * <dd>com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILES_RES_ID</dd>
 * <dt>TITLES_RES_ID</dt>
 * <dd>com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TITLES_RES_ID</dd>
 * <dt>DESCRIPTIONS_RES_ID</dt>
 * <dd>com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.
 * DESCRIPTIONS_RES_ID</dd>
 * <dt>TRACK_TYPES_RES_ID</dt>
 * <dd>com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.
 * TRACK_TYPES_RES_ID</dd>
 * </dl>
 * </p>
 * <p>
 * Set the intent extra for SAVE_AFTER_EXPANDING to true, and FILENAME
 * (com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME), if you want the service
 * to immediately save the expanded playlist to the given filename.
 * </p>
 * 
 * <h5>Saving a Playlist</h5>
 * <p>
 * You can save the current playlist at any time. To do so, simply issue start service, passing in an {@link Intent} with
 * the action set to <i>com.ZenbeRel.QiroaahMummarLengkap.Audio223143.PlaylistManager.action.
 * SAVE</i> .
 * Set the Intent's extras to include <em>com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.
 * FILENAME</em> with the filename to which the playlist will be saved.
 * </p>
 * 
 * <h5>Cancelling</h5>
 * <p>
 * To cancel a loading or expansion operation, start service, passing in an {@link Intent} with
 * the action set to <i>
 * com.ZenbeRel.QiroaahMummarLengkap.Audio223143.PlaylistManager.action.CANCEL</i> .
 * The running operation is cancelled and the service stops.
 * </p>
 * 
 * <h5>Shut Down and Stopping the Service</h5>
 * <p>
 * Stopping the service cancels a running load or expansion; a running save is
 * allowed to complete.
 * </p>
 */
public class Audio223143_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names start with this prefix. Extra names use
     * "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra." instead, without the
     * Audio223143 segment.
     */
    public static String getActionPrefix() {
        return "com.ZenbeRel.QiroaahMummarLengkap.Audio223143.PlaylistManager.";
    }

    /**
     * Shared by every instance in the process. This class sets it only after a successful load or
     * expansion, and other code reads it through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These fields are volatile because onHandleIntent assigns them on the worker thread, while
     * onStartCommand and onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;
    private volatile boolean cancelRequested;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader storage;

    public Audio223143_PlaylistManager() {
        super("Audio223143_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued. CANCEL has to act here, because
     * onHandleIntent handles intents one at a time and a queued CANCEL would only be seen after
     * the operation it should stop had finished.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        String action = intent.getAction();
        if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223143.PlaylistManager.action.CANCEL".equals(action)) {
            cancelRequested = true;
            if (storage != null) {
                // mark the running file operation as cancelled
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf without a start id stops the service even with other starts pending.
            // onDestroy then cancels whatever is still running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223143.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filePathFragment = intent.getStringExtra(
                    "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME");
            // Defaults to 86400000 ms, which is 24 hours, when the caller sets no maximum age.
            long maxAgeMillis = intent.getLongExtra(
                    "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);
            // A null or empty filename is reported as ERROR with status ERROR_LOADING. The
            // FILENAME extra is left out when the name is null.
            if (filePathFragment == null || "".equals(filePathFragment)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filePathFragment, null);
                return;
            }
            Playlist playlist = loadPlaylist(filePathFragment, maxAgeMillis);
            // Any of the three cancel signals discards the result, even a playlist that was read
            // in full. currentPlaylist stays unchanged because only notifyPlaylistLoaded sets it.
            if (cancelRequested
                    || ((storage != null) && storage.isCancelled())
                    || ((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filePathFragment, null);
                return;
            }
            if (playlist != null) {
                notifyPlaylistLoaded(filePathFragment, playlist);
            } else {
                // The STATUS extra carries the status loadPlaylist left, such as NOT_FOUND or
                // STALE, so receivers can tell why nothing was loaded.
                notifyNotLoaded(filePathFragment);
            }
        } else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223143.PlaylistManager.action.EXPAND"
                .equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            String playlistId = null;
            // Read once so the whole expansion works on one playlist even if currentPlaylist is
            // replaced meanwhile. With no current playlist, the result is ERROR_EXPANDING.
            Playlist sourcePlaylist = currentPlaylist;
            Playlist newPlaylist = null;
            if (sourcePlaylist != null) {
                playlistId = sourcePlaylist.id;
                // All four resource ids are required. The 0 default names no resource, and
                // getStringArray throws Resources.NotFoundException for it.
                int filesResId = intent.getIntExtra(
                        "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra(
                        "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra(
                        "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra(
                        "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra(
                        "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME");
                // An empty filename turns saving off here. A null filename still reads the flag,
                // and savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding =
                        !"".equals(filename) ?
                        intent.getBooleanExtra(
                                "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false) :
                            false;
                // A CANCEL seen before expansion starts skips the work entirely.
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder starts from the source playlist's id and title, so the
                        // expanded playlist keeps the same id.
                        expander =
                                new Playlist.PlaylistBuilder(
                                        sourcePlaylist.id,
                                        sourcePlaylist.name);
                        if (expander != null) {
                            String[] names = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes =
                                                resources.getStringArray(trackTypesResId);
                            // Title, author, description and artwork are carried over from the source
                            // playlist; only the tracks are added.
                            expander.title = sourcePlaylist.title;
                            expander.author = sourcePlaylist.author;
                            expander.description = sourcePlaylist.description;
                            expander.artwork = sourcePlaylist.artwork;
                            newPlaylist =
                                    expander.addTracks(names, titles,
                                            descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after build, so a cancel that arrives during addTracks discards the
                // result even if it completed.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.playlistExpanded(newPlaylist);
                    notifyPlaylistExpanded(newPlaylist);
                    // The save runs only after EXPANDED is broadcast. A failed save therefore
                    // sends ERROR with status ERROR_SAVING after the success broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // There is nothing to expand. playlistId is still null, so the ERROR broadcast
                // carries no PLAYLIST_ID.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223143.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filePathFragment = intent.getStringExtra(
                    "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME");
            // Saves whatever playlist is current when this intent is handled. With none,
            // ERROR_SAVING is reported.
            savePlaylist(currentPlaylist, filePathFragment);
        } else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223143.PlaylistManager.action.CANCEL".equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    private void notifyNotLoaded(String filePathFragment) {
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction(
                "com.ZenbeRel.QiroaahMummarLengkap.Audio223143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notLoadedIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.STATUS",
                status.name());
        notLoadedIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME",
                filePathFragment);
        broadcastManager.sendBroadcast(notLoadedIntent);
    }

    private void notifyPlaylistLoaded(String filePathFragment, Playlist playlist) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(
                "com.ZenbeRel.QiroaahMummarLengkap.Audio223143.PlaylistManager.broadcast.PLAYLIST_LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The playlist becomes current before the broadcast, so a receiver calling
        // getCurrentPlaylist sees it.
        setCurrentPlaylist(playlist);
        loadedIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME",
                filePathFragment);
        loadedIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.PLAYLIST_ID",
                playlist.id);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    /**
     * Reports SAVED with PLAYLIST_SAVED. A null playlist, a null or empty filename, or an
     * IOException gives ERROR_SAVING with ERROR instead. storage is reassigned so onDestroy sees
     * this save, and the SAVING status keeps onDestroy from cancelling it.
     */
    private void savePlaylist(Playlist playlist, String filePathFragment) {
        if (playlist != null
                && filePathFragment != null
                && !"".equals(filePathFragment)) {
            setStatus(PlaylistStatus.SAVING);
            storage =
                    new Playlist.PlaylistLoader(playlist);
            if (storage == null) {
                return;
            }
            try {
                storage.save(this, filePathFragment);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filePathFragment);
                // Returning here keeps the code below for failures only.
                return;
            } catch (IOException saveException) {
                saveException.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filePathFragment, null);
    }

    private void notifyPlaylistExpanded(Playlist playlist) {
        Intent expandedIntent = new Intent();
        expandedIntent.setAction(
                "com.ZenbeRel.QiroaahMummarLengkap.Audio223143.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The playlist becomes current before the broadcast, so receivers see the expanded one.
        setCurrentPlaylist(playlist);
        expandedIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.PLAYLIST_ID",
                                        playlist.id);
        broadcastManager.sendBroadcast(expandedIntent);
    }

    private Playlist loadPlaylist(String filePathFragment,
            long manifestFileMaxAgeMillis) {
        storage = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (storage != null) {
            PlaylistStatus outcome;
            try {
                // Taken before reading, so the age is measured from when loading started.
                long started = System.currentTimeMillis();
                storage.loadHeader(this, filePathFragment);
                // A cancelled load returns null without changing the status, a failed one with
                // ERROR_LOADING.
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    // Example: started 100000000 and timestamp 10000000 give an age of 90000000
                    // ms, which is stale under the 86400000 default. A negative age, from a
                    // timestamp later than started, is also stale. A maximum of 0 or less turns
                    // the check off.
                    long playlistAgeMillis = started - storage.timestamp;
                    // a saved playlist older than the maximum age is not used
                    if (manifestFileMaxAgeMillis > 0
                            && (playlistAgeMillis < 0 || playlistAgeMillis > manifestFileMaxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        // playlist is still null here, so the caller sends PLAYLIST_NOT_LOADED
                        // with status STALE.
                        return playlist;
                    }
                    playlist = storage.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.playlistLoaded(playlist);
                } else if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                outcome = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                outcome = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(outcome);
        }
        return playlist;
    }

    private void broadcastPlaylistSaved(String filePathFragment) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(
                "com.ZenbeRel.QiroaahMummarLengkap.Audio223143.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME",
                filePathFragment);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Every status change is also written to preferences, so readStatus and the is helpers can
     * query it from any component without binding to the service.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs =
                getSharedPreferences("com.ZenbeRel.QiroaahMummarLengkap.Audio223143.PlaylistManager",
                        MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the stored status is current once setStatus
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * STATUS carries the status set just before the call. FILENAME and PLAYLIST_ID are added only
     * when non-null.
     */
    private void broadcastError(String filePathFragment, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(
                "com.ZenbeRel.QiroaahMummarLengkap.Audio223143.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.STATUS",
                status.name());
        if (filePathFragment != null) {
            errorIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME",
                    filePathFragment);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * A maximum age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any
     * age is loaded.
     */
    static Intent createLoadIntent(Context packageContext, String filename) {
        Intent intent = new Intent(
                                "com.ZenbeRel.QiroaahMummarLengkap.Audio223143.PlaylistManager.action.LOAD",
                                null,
                                packageContext,
                                Audio223143_PlaylistManager.class);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when nothing was ever stored. A stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.ZenbeRel.QiroaahMummarLengkap.Audio223143.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusName = prefs.getString("STATUS", readStatus.name());
                readStatus = PlaylistStatus.valueOf(statusName);
            }
        }
        return readStatus;
    }

    /**
     * These helpers use the stored status rather than a live one, so they reflect the last
     * setStatus made by any instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.LOADING
                || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.SAVING
                || readStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * A running save, with status SAVING, is left to finish. A running or pending load is marked
     * cancelled, and a running or pending expansion is cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING
                && storage != null
                && (storage.isLoading()
                    || storage.isSaving())) {
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
