/*
 * A background service that runs playlist load, expand and save requests one at a time on its
 * worker thread; a cancel request is handled at once in onStartCommand on the main thread. Each
 * step records a PlaylistStatus both in the status field and in private SharedPreferences, which
 * other components read through readStatus and the is... helpers. Results go out as local
 * broadcasts carrying a filename, a playlist id or a status name. The static currentPlaylist is
 * shared state: a successful load or expand sets it, and expand and save read it, so those two
 * need a playlist that was loaded or set earlier. The loader and expander in use are kept in
 * volatile fields so that the cancel and destroy paths can stop them from the other thread.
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

public class Audio223154_PlaylistManager extends IntentService {

    /**
     * All action and broadcast strings begin with the value returned by getActionPrefix(); the
     * EXTRA keys below use a different prefix without the class segment.
     */
    private static final String ACTION_LOAD = "com.ZenbeRel.QiroaahMummarLengkap.Audio223154.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ZenbeRel.QiroaahMummarLengkap.Audio223154.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ZenbeRel.QiroaahMummarLengkap.Audio223154.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ZenbeRel.QiroaahMummarLengkap.Audio223154.PlaylistManager.action.CANCEL";

    /**
     * Name of the private preferences file; the status is stored under PREF_STATUS as the enum
     * constant's name().
     */
    private static final String PREFS = "com.ZenbeRel.QiroaahMummarLengkap.Audio223154.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String EXTRA_FILENAME = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.ZenbeRel.QiroaahMummarLengkap.Audio223154.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ZenbeRel.QiroaahMummarLengkap.Audio223154.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ZenbeRel.QiroaahMummarLengkap.Audio223154.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ZenbeRel.QiroaahMummarLengkap.Audio223154.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.ZenbeRel.QiroaahMummarLengkap.Audio223154.PlaylistManager.broadcast.ERROR";

    /**
     * Static, so it outlives any one service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are written on the worker thread and read in onStartCommand and onDestroy on
     * the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Audio223154_PlaylistManager() {
        super("Audio223154_PlaylistManager");
    }

    static Intent newLoadIntent(Context c, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, c, Audio223154_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A zero age turns off the expiry check in loadPlaylist, which only compares timestamps
        // when expiryInMillis > 0.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // load any old version
        return i;
    }

    public static String getActionPrefix() {
        return "com.ZenbeRel.QiroaahMummarLengkap.Audio223154.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; valueOf works because every stored value
     * comes from status.name() in saveStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel request is acted on at once instead of waiting in the work queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // cancelled is never reset in this class, so it stays true for the rest of this
            // service instance's life.
            cancelled = true;
            if (playlistLoader != null) {
                // The loader is stopped by setting its state directly, while the expander has its
                // own cancel() method.
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }

        // The cancel intent is still queued by the superclass, but its branch in onHandleIntent
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Stop any file access still in progress, unless a save has been requested.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a saved playlist older than one day (86400000 ms = 24 h)
                // counts as stale; newLoadIntent always passes 0 instead.
                final long expiryInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                //If we have valid arguments
                if (filename != null && !"".equals(filename)) {
                    // Any of three signals counts as a cancellation: the service flag, a cancelled
                    // loader, or a cancelled expander.
                    Playlist playlist = loadPlaylist(filename, expiryInMillis);
                    //Only report the result if nothing was cancelled while loading
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        //If successfully loaded and built the playlist, broadcast that the playlist was loaded/built
                        if (playlist != null) {
                            // Status is already FRESH here, set by loadPlaylist; this call also
                            // makes the playlist the current one.
                            broadcastPlaylistLoaded(playlist, filename);
                        }
                        //else broadcast that the playlist was not loaded/built
                        else {
                            // The status sent with this broadcast carries the reason, e.g. STALE
                            // for an outdated header or NOT_FOUND for a missing file.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } //cancelled during load
                } else {
                    // Reached for a null or empty filename, before any loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            } //start loading process
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot, so that every later step uses one playlist even if the static
                // field is replaced meanwhile.
                final Playlist copyOfCurrentPlaylist = currentPlaylist;
                if (copyOfCurrentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                final String playlistId = copyOfCurrentPlaylist.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename always disables saving; a null filename passes through, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = "".equals(saveFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, copyOfCurrentPlaylist.id);
                    return;
                } else if (copyOfCurrentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder copies the header fields of the current playlist and then
                        // adds tracks from four parallel string-array resources.
                        playlistExpander = new Playlist.PlaylistBuilder(copyOfCurrentPlaylist.id, copyOfCurrentPlaylist.name);
                        if (playlistExpander != null) {
                            playlistExpander.title = copyOfCurrentPlaylist.title;
                            playlistExpander.author = copyOfCurrentPlaylist.author;
                            playlistExpander.folder = copyOfCurrentPlaylist.folder;
                            playlistExpander.artwork = copyOfCurrentPlaylist.artwork;
                            expandedPlaylist = playlistExpander.addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId), resources
                                .getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId)).build();
                        }
                    }
                }

                // Cancellation is checked first, so a build that ran to completion while being
                // cancelled is still reported as CANCELLED_EXPANDING.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the broadcast, and broadcastPlaylistExpanded
                    // then replaces currentPlaylist with the expanded one.
                    AudioService.playlistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        broadcastPlaylistExpanded(expandedPlaylist);
                    }
                    if (saveAfterExpanding) {
                        // A save here overwrites the EXPANDED status with SAVING, then SAVED or
                        // ERROR_SAVING.
                        savePlaylist(expandedPlaylist, saveFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
            } //start the expanding process
            else if (ACTION_SAVE.equals(action)) {
                // Setting SAVING first makes onDestroy leave the loader running, so a save is not
                // cut short.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If no playlist is current, savePlaylist falls through to ERROR_SAVING and an
                // error broadcast.
                savePlaylist(currentPlaylist, filename);
            } //start the saving process
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Success returns early; every other path, whether invalid arguments or an IOException, ends
     * in ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so that onDestroy or a cancel request can reach it during the
            // write.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * Reads only the header first and checks its age before the full read; e.g. with expiry
     * 86400000 and start time minus timestamp = 90000000, the status becomes STALE and null is
     * returned.
     */
    private Playlist loadPlaylist(String filename, long expiryInMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long loadStartTime = System.currentTimeMillis();
                playlistLoader.loadHeader(this, filename);
                if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
                    long timeDifference = loadStartTime - playlistLoader.timestamp;
                    // A negative difference, meaning a header timestamp later than now, is also
                    // treated as stale.
                    if (expiryInMillis > 0 && (timeDifference < 0 || timeDifference > expiryInMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        //this can take some time
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.playlistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Keeps the in-memory field and the stored preference in step; sendErrorBroadcast and
     * onDestroy read the field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(name, status.name());
                // commit() writes synchronously on the worker thread, so the stored status is
                // updated before the next step runs.
                spe.commit();
            }
        }
    }

    /**
     * The status name tells receivers which step failed and how; filename and playlist id are
     * added only when known.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        final Intent intent = new Intent();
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

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before broadcasting so that a receiver calling getCurrentPlaylist gets the loaded
        // playlist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the loaded broadcast, this one carries the status so receivers can tell why
        // nothing was loaded.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before broadcasting so that receivers see the expanded playlist as current.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
}
