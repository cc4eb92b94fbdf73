/*
 * Runs as an IntentService that loads, expands and saves a Playlist on its worker thread and
 * reports each outcome by local broadcast. Every phase change goes through setStatus, which writes
 * both a volatile field and a private preference file, so the static readStatus helpers can query
 * progress from elsewhere. A load reads the file header first and reads the body only if it is not
 * stale. An expand rebuilds the static loadedPlaylist with tracks from four string-array resources
 * and may save the result. Cancel intents are acted on in onStartCommand, which sets flags that
 * the worker checks after each step.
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

public class Audio223106_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names use this prefix, but the extras use their own literal prefix, so
     * senders and receivers must use these exact constants.
     */
    private static final String PREFIX = "com.ZenbeRel.QiroaahMummarLengkap.Audio223106.PlaylistManager.";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    /**
     * Key in the preference file under which setStatus stores the enum name and from which
     * readStatus parses it back with valueOf.
     */
    private static final String STATUS_KEY = "STATUS";
    private static final String EXTRA_STATUS = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager"
            + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.PLAYLIST_ID";

    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread in onHandleIntent,
     * hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and each save; onStartCommand and onDestroy cancel the current one by
     * writing its state directly.
     */
    private volatile Playlist.PlaylistLoader fileHandler;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance; a successful load or expand sets it, and
     * expand and save both read it.
     */
    private static Playlist loadedPlaylist;

    public Audio223106_PlaylistManager()
    {
        super("Audio223106_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist tests age only when
     * maxAgeMillis is above 0.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(Audio223106_PlaylistManager.ACTION_LOAD, null, context,
                Audio223106_PlaylistManager.class);
        intent.putExtra(Audio223106_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio223106_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the header first to get its timestamp, then compares age = now - timestamp with
     * maxAgeMillis. With a max age of 86400000 and a header written 90000000 ms ago, the age is
     * over the limit, so the status becomes STALE and the body is never read. A negative age,
     * meaning a timestamp in the future, is also STALE. It returns a playlist only on the FRESH
     * path and null in every other case.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        fileHandler = new Playlist.PlaylistLoader();
        if (fileHandler != null) {
            try {
                // The time is taken before the header is read, so reading time does not add to the
                // computed age.
                long curTime = System.currentTimeMillis();
                fileHandler.loadHeader(this, filename);
                // If the loader was cancelled, status is left as it was and null is returned. If
                // it failed, the status becomes ERROR_LOADING and null is returned.
                if (!fileHandler.isCancelled() && !fileHandler.hasFailed()) {
                    long playlistAge = curTime - fileHandler.timestamp;
                    if (maxAgeMillis > 0
                            && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileHandler.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the playlist here, before onHandleIntent
                        // sends the loaded broadcast.
                        AudioService.playlistLoaded(playlist);
                    }
                } else if (fileHandler.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Static, and reads the same preference file that saveStatus writes, so any context can query
     * it without a running service instance. With no stored key it returns UNKNOWN. A stored
     * string that names no constant would make valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.ZenbeRel.QiroaahMummarLengkap.Audio223106.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    public static String getPrefix() {
		return PREFIX;
	}
    
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers report the last status that was recorded. It stays in the preference file
     * until the next setStatus, whether or not a worker is still running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader that is still loading or saving is cancelled unless the status is SAVING, so
     * service teardown does not interrupt a save. A pending or running builder is always
     * cancelled.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING
                && fileHandler != null
                && (fileHandler.isLoading() || fileHandler.isSaving())) {
            fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService calls this on one worker thread, one intent at a time, in the order the
     * intents were started.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            Intent broadcast;
            Resources res;
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is saved before the filename is checked, so isLoadingOrExpanding returns
                // true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the default is 86400000 ms, or 24 hours;
                // createLoadIntent always passes 0 instead.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked after loadPlaylist returns and replaces whatever
                    // status it set. playlistBuilder here is whichever builder the last expand
                    // created on this instance.
                    if (cancelled
                            || (fileHandler != null && fileHandler.isCancelled())
                            || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // The not-loaded broadcast carries the status that loadPlaylist left, such
                        // as STALE or NOT_FOUND, so receivers can tell why.
                        if (playlist == null) {
                            broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            if (playlist != null) {
                                broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static field is set before the broadcast is sent, so a
                                // receiver that calls getLoadedPlaylist sees the new playlist.
                                loadedPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the static loadedPlaylist, so a prior load or a call to
                // setLoadedPlaylist is required; otherwise the status becomes ERROR_EXPANDING.
                Playlist unexpandedPlaylist = loadedPlaylist;
                if (unexpandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String unexpandedId = unexpandedPlaylist.id;
                    // A missing extra leaves 0, which is not a valid resource id, so callers must
                    // pass all four array ids.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test when the flag is true; savePlaylist then
                    // rejects it with ERROR_SAVING and an error broadcast.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    // A cancel that arrives before building starts skips the build entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        res = this.getResources();
                        if (res != null) {
                            // The builder is stored in the field so that onStartCommand or
                            // onDestroy can cancel it while addTracks runs. The builder takes the
                            // id and name, plus description, author, title and artwork, from the
                            // unexpanded playlist, and the tracks come from the four arrays.
                            playlistBuilder = new Playlist.PlaylistBuilder(unexpandedPlaylist.id,
                                    unexpandedPlaylist.name);
                            if (playlistBuilder != null) {
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] trackTypes = res.getStringArray(trackTypesId);
                                playlistBuilder.description = unexpandedPlaylist.description;
                                playlistBuilder.author = unexpandedPlaylist.author;
                                playlistBuilder.title = unexpandedPlaylist.title;
                                playlistBuilder.artwork = unexpandedPlaylist.artwork;
                                playlist = playlistBuilder.addTracks(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // Checked again after build because a cancel from the main thread can arrive
                    // while tracks are being added.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedId);
                    } else {
                        if (playlist != null) {
                            // EXPANDED is recorded first; a save that follows then moves the
                            // status on to SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);

                            // This is given the built playlist, which loadedPlaylist also
                            // becomes.
                            AudioService.playlistExpanded(playlist);

                            if (playlist != null) {
                                broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replacing the static playlist means a later ACTION_SAVE writes
                                // the expanded version.
                                loadedPlaylist = playlist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, unexpandedId);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist either sets SAVING again or changes the status to ERROR_SAVING if
                // its inputs are rejected.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }

    }

    /**
     * Runs on the main thread before super queues the intent, so a cancel takes effect while an
     * earlier intent is still being handled. The cancel intent is still passed to super and later
     * reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileHandler != null) {
                    fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING. Otherwise a new loader wraps
     * the playlist and writes it. Success gives SAVED and the saved broadcast; an IOException
     * gives ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            fileHandler = new Playlist.PlaylistLoader(playlist);
            if (fileHandler == null) {
            } else {
               
                try {
                    fileHandler.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field is set before the status is persisted, so a broadcastError that follows reads the
     * same value that readStatus will return.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        saveStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, which blocks the worker thread but ensures the value is on
     * disk before the next step runs.
     */
    private void saveStatus(String entry, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                "com.ZenbeRel.QiroaahMummarLengkap.Audio223106.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(entry, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The status extra is read from the field, so callers call setStatus first; the filename and
     * playlist id are added only when they are non-null.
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
}
