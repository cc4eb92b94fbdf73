/*
 * Runs playlist work on a background IntentService thread, one intent at a time: LOAD reads a
 * playlist file, EXPAND rebuilds the loaded playlist with tracks from string-array resources, and
 * SAVE writes the loaded playlist to a file. Each step records a PlaylistStatus both in a field
 * and in a private SharedPreferences entry under "STATUS", so other components can query progress
 * through the static helpers without binding to the service. Results go out as local broadcasts,
 * and the playlist itself is handed over through the static loadedPlaylist field. CANCEL is
 * handled in onStartCommand so it can stop work already running.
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

public class Audio223107_PlaylistManager
extends IntentService {
    /**
     * Static, so it outlives each service instance and is shared with callers; it is replaced only
     * after a successful load or expand, and EXPAND and SAVE both read it.
     */
    private static Playlist loadedPlaylist;
    /**
     * The worker thread writes these fields in onHandleIntent, and the main thread reads them in
     * onStartCommand and onDestroy; volatile makes those writes visible across the two threads.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Never reset, so once a CANCEL arrives, every later LOAD or EXPAND handled by this instance
     * ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    public Audio223107_PlaylistManager() {
        super("Audio223107_PlaylistManager");
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * commit() writes synchronously, so the status is stored before any broadcast that follows;
     * getStatus reads the same preferences file name from any context.
     */
    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.ZenbeRel.QiroaahMummarLengkap.Audio223107.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; Enum.valueOf throws if the stored string
     * matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.ZenbeRel.QiroaahMummarLengkap.Audio223107.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Updates the field used for broadcast STATUS extras and the persisted copy that the static
     * queries read.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        this.saveStatus("STATUS", playlistStatus);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audio223107_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio223107_PlaylistManager.getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio223107_PlaylistManager.getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, so a LOAD built here reads the
     * file whatever its timestamp; an intent without this extra would use the one-day default
     * instead.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223107.PlaylistManager.action.LOAD", null, context, Audio223107_PlaylistManager.class);
        long maxAgeMillis = 0L;
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left running while the status is SAVING, so a save in progress is not cut
        // short when the service is destroyed.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    public static String getActionPrefix() {
        return "com.ZenbeRel.QiroaahMummarLengkap.Audio223107.PlaylistManager.";
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL can flag the loader and
     * expander that the worker thread is busy with; otherwise it would only be seen after the
     * current intent finished. The CANCEL intent is still queued by super and then ignored in
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.ZenbeRel.QiroaahMummarLengkap.Audio223107.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223107.PlaylistManager.action.LOAD".equals(action)) {
                Intent resultIntent;
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true as soon as handling starts.
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null filename produces an ERROR broadcast with no FILENAME extra, because
                // broadcastError skips null values.
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                // Checked even when a playlist was read, so a cancel that arrives during the read
                // still ends as CANCELLED_LOADING; an expander cancelled by an earlier EXPAND in
                // this instance also counts.
                if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        resultIntent = new Intent();
                        resultIntent.setAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223107.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        resultIntent.addCategory("android.intent.category.DEFAULT");
                        // The static field is set before sending, so receivers of PLAYLIST_LOADED
                        // can fetch the playlist through getLoadedPlaylist.
                        Audio223107_PlaylistManager.setLoadedPlaylist(playlist);
                        resultIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", filename);
                        resultIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(resultIntent);
                    }
                    return;
                }
                // The status sent here is STALE, NOT_FOUND or ERROR_LOADING.
                resultIntent = new Intent();
                resultIntent.setAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                resultIntent.addCategory("android.intent.category.DEFAULT");
                resultIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.STATUS", this.status.name());
                resultIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(resultIntent);
                return;
            }
            if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223107.PlaylistManager.action.EXPAND".equals(action)) {
                int saveAfterExpanding;
                Playlist playlist;
                this.setStatus(PlaylistStatus.EXPANDING);
                // Copied once into a local, so the whole branch works on one playlist even if the
                // static field is replaced meanwhile.
                Playlist current = loadedPlaylist;
                if (current == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                String playlistId = current.id;
                // Each of the four ids defaults to 0 and is passed straight to getStringArray, so
                // callers must supply all of them.
                int filesResId = intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME");
                // A null filename passes this test; with the flag set, savePlaylist then rejects
                // it and sets ERROR_SAVING after the playlist has already been expanded.
                if (!"".equals(filename) && intent.getBooleanExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                    saveAfterExpanding = 1;
                } else {
                    saveAfterExpanding = 0;
                }
                // Cancellation is tested before any resources are read, so a CANCEL queued earlier
                // skips the build entirely.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, current.id);
                    playlist = null;
                    return;
                } else if (current != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        // Kept in a field so onStartCommand and onDestroy can cancel it while
                        // addTracks runs.
                        this.expander = new Playlist.PlaylistBuilder(current.id, current.name);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The rebuilt playlist keeps the id, name, description, title, author
                            // and artwork of the loaded one; only the tracks come from the
                            // resources.
                            this.expander.description = current.description;
                            this.expander.title = current.title;
                            this.expander.author = current.author;
                            this.expander.artwork = current.artwork;
                            playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }
                // Checked again after the build, because a cancel can arrive while tracks are
                // being added.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    // EXPANDED is stored before AudioService and broadcast receivers are told; an
                    // optional save then moves the status to SAVING and on to SAVED or
                    // ERROR_SAVING.
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist.
                    AudioService.playlistExpanded(playlist);
                    if (playlist != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223107.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        resultIntent.addCategory("android.intent.category.DEFAULT");
                        Audio223107_PlaylistManager.setLoadedPlaylist(playlist);
                        resultIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(resultIntent);
                    }
                    if (saveAfterExpanding != 0) {
                        this.savePlaylist(playlist, filename);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
                return;
            }
            if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223107.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever playlist is held statically; if none is loaded, savePlaylist
                // reports ERROR_SAVING. The SAVING status also keeps onDestroy from cancelling the
                // loader.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(loadedPlaylist, intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME"));
                return;
            }
            if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223107.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Reads only the header first, so an out-of-date file is rejected without reading its body.
     * Returns null when the file is stale, missing, cancelled, failed or unreadable; the cause is
     * then left in status for the caller's broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            playlist = null;
            try {
                // Captured before the header is read, so the age is measured from when loading
                // began.
                long now = System.currentTimeMillis();
                this.loader.loadHeader(this, filename);
                // A cancelled read returns null without changing the status; a failed one sets
                // ERROR_LOADING.
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long age = now - this.loader.timestamp;
                    // with a positive max age, playlists that are too old or dated in the future are stale
                    if (!(maxAgeMillis <= 0L || age >= 0L && age <= maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        // If readPlaylist throws, FRESH is never set and the IOException handler
                        // stores ERROR_LOADING instead.
                        playlist = this.loader.readPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent runs its
                        // cancellation check.
                        AudioService.playlistLoaded(playlist);
                    }
                } else if (this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return playlist;
        }
        return null;
    }

    /**
     * Wraps the playlist in a new loader stored in the field, so a CANCEL from onStartCommand can
     * mark it cancelled during the write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            // Only a normal return from save reaches SAVED; an IOException falls through to the
            // ERROR_SAVING lines after the catch.
            this.loader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(filename);
            return;
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223107.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The STATUS extra always comes from the current field, so callers set the status before
     * calling this; FILENAME and PLAYLIST_ID are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223107.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
}
