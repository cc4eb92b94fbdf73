/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * loaded playlist with tracks from string-array resources, and saving it. Each step is recorded as
 * a PlaylistStatus, both in a field and in private SharedPreferences, so other components can poll
 * it through getStatus. Results go out as local broadcasts. onHandleIntent dispatches on the
 * intent action, and loadPlaylist and savePlaylist do the file work through PlaylistLoader. The
 * static loadedPlaylist links the steps: expand and save read it, and it is filled by a successful
 * load, by an expansion or by setLoadedPlaylist.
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

public class Audio223097_PlaylistManager extends IntentService {
    /**
     * With its trailing dot removed, this prefix is also the SharedPreferences file name that
     * getStatus and writePreference share.
     */
    private static final String PACKAGE_PREFIX = 
            "com.ZenbeRel.QiroaahMummarLengkap.Audio223097.PlaylistManager.";
    /**
     * Extra keys use this prefix, not PACKAGE_PREFIX, so receivers must read extras with these
     * exact keys.
     */
    private static final String EXTRA_PREFIX = 
            "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.";
    /**
     * Key in the preferences file under which the current status name is stored.
     */
    private static final String STATUS = "STATUS";
    
    private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
    
    private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";
    
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    
    /**
     * Last value passed to setStatus. It is volatile because onStartCommand and onDestroy run on
     * the main thread while onHandleIntent runs on the worker thread. The error and not-loaded
     * broadcasts report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * The builder of the most recent expand and the loader of the most recent load or save. Both
     * are kept in fields so that main-thread callbacks can cancel them while they are working.
     */
    private volatile PlaylistBuilder expander;
    private volatile PlaylistLoader fileHandler;
    private LocalBroadcastManager broadcaster;
    /**
     * Set only by a cancel intent in onStartCommand. The load and expand branches check it.
     */
    private volatile boolean cancelled;
    
    /**
     * Static, so it outlives a single service instance and is shared with callers. It is written
     * by the loaded and expanded broadcasts and by setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    
    
    /**
     * Creates an intent that loads the given playlist file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, 
                Audio223097_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so any readable file is
        // accepted. Without this extra, the load branch would default to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns playlist status or PlaylistStatus.UNKNOWN if the current status 
     *   can not be determined.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        
        // Reads the same preferences file that writePreference writes, so it sees whatever status
        // the worker last committed.
        SharedPreferences preferences = contextWrapper
                .getSharedPreferences(PACKAGE_PREFIX.substring(0, 
                        PACKAGE_PREFIX.length() - 1), MODE_PRIVATE);
        
        if (preferences != null && preferences.contains(STATUS)) {
            // valueOf throws IllegalArgumentException for a string that is not a constant name.
            // writePreference always stores status.name(), so values written by this class parse.
            playlistStatus = PlaylistStatus.valueOf(preferences.getString(STATUS, 
                    playlistStatus.name()));
        }
        
        return playlistStatus;
    }
    
    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }
    
    static void setLoadedPlaylist(Playlist playlist) {
      loadedPlaylist = playlist;
    }
    
    static Playlist getLoadedPlaylist() {
      return loadedPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Returns true if playlist is loading or expanding, otherwise returns false.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = 
                getStatus(contextWrapper);
        // EXPANDING counts as both loading and busy, so isLoading and isBusy can be true together.
        return (playlistStatus == PlaylistStatus.LOADING || 
                playlistStatus == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Returns true if playlist is saving or expanding, otherwise returns false.
     */
    static boolean isBusy(ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = 
                getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING || 
                playlistStatus == PlaylistStatus.EXPANDING);
    }
    
    
    /**
     * Creates an Audio223097_PlaylistManager service.
     */
    public Audio223097_PlaylistManager() {
        super("Audio223097_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A loader is marked cancelled unless the service status is SAVING, so a write in progress
        // is not flagged on destroy.
        if (this.status != PlaylistStatus.SAVING && fileHandler != null && 
                (fileHandler.isLoading() || fileHandler.isSaving())) {
            fileHandler.state = LoaderState.CANCELLED;
        }
        
        if (expander != null && 
                (expander.isRunning() || expander.isPending())) {
            expander.cancel();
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
                // The default of 86400000 ms (one day) applies only when the extra is absent.
                final long maxAgeMS = 
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                        86400000L);
                
                // An empty or missing filename fails at once. broadcastError leaves out a null
                // filename, so the broadcast then carries only the status.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                final Playlist playlist = loadPlaylist(filename, maxAgeMS);
                
                // Cancellation is checked after loading and overrides the result, even if a
                // playlist was read. expander can still hold the builder from an earlier expand,
                // and its cancelled state also counts here.
                if (cancelled || (fileHandler != null && 
                        fileHandler.isCancelled()) || (expander != null && 
                        expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                // A null playlist means stale, not found, failed or cancelled in the loader. The
                // status set by loadPlaylist tells receivers which.
                if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                 
                final Playlist currentPlaylist = 
                        Audio223097_PlaylistManager.getLoadedPlaylist();

                String currentPlaylistId = null;
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                String filename;
                boolean saveAfterExpanding;
                
                Playlist newPlaylist = null;
                
                if (currentPlaylist != null) {
                    currentPlaylistId = currentPlaylist.id;
                    
                    // All four resource IDs default to 0. getStringArray throws
                    // Resources.NotFoundException for an ID that does not exist, so callers must
                    // supply every array.
                    filesResId = 
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = 
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = 
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = 
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs a non-empty filename and the flag. A null filename passes this
                    // test, but savePlaylist then rejects it with ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(filename) && 
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
                            false));
                    
                    // A cancel that arrived before this point stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder is stored in the field before it does any work, so
                            // onStartCommand or onDestroy can cancel it while it builds.
                            expander = new PlaylistBuilder(currentPlaylist.id, 
                                    currentPlaylist.name);
                            if (expander != null) {
                                final String[] files = 
                                        resources.getStringArray(filesResId);
                                final String[] titles = 
                                        resources.getStringArray(titlesResId);
                                final String[] descriptions = 
                                        resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = 
                                        resources.getStringArray(trackTypesResId);
                            
                                // The builder starts from the current playlist's metadata, and the
                                // resource arrays are then handed to populate.
                                expander.author = currentPlaylist.author;
                                expander.title = currentPlaylist.title;
                                expander.description = currentPlaylist.description;
                                expander.artwork = currentPlaylist.artwork;
                                
                                newPlaylist = expander.addTracks(files, titles, 
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // A cancelled builder wins over a built playlist, so a result produced after
                    // cancellation is dropped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (newPlaylist != null) {
                        // The order matters. The status becomes EXPANDED, AudioService is told,
                        // and the broadcast replaces loadedPlaylist. Only then is the save run,
                        // which moves the status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService
                            .playlistExpanded(newPlaylist);
                        
                        if (newPlaylist != null) {
                            broadcastPlaylistExpanded(newPlaylist);
                        }
                        
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    // With no loaded playlist there is nothing to expand, and the id is still
                    // null, so the error broadcast carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
    
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                // Saves whatever is in the static loadedPlaylist. If it is null, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(Audio223097_PlaylistManager.getLoadedPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
            
        }
    }
    
    /**
     * Cancels any running operation when a cancel intent arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each start request arrives, before the intent
        // is queued. A cancel therefore reaches an operation that onHandleIntent is still running.
        // The cancel intent is still passed to super, and onHandleIntent does nothing with it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileHandler != null) {
                fileHandler.state = LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        // Every path except a successful save ends in ERROR_SAVING: a null playlist, a null or
        // empty filename, or an IOException.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            
            fileHandler = new PlaylistLoader(playlist);
            if (fileHandler == null) {
                return;
            }
            try {
                fileHandler.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns the playlist only when the header is read without cancel or failure and is fresh.
     * Otherwise it returns null, and the status it sets (STALE, NOT_FOUND, ERROR_LOADING, or
     * LOADING when cancelled) gives the reason.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {
        Playlist playlist = null;
        fileHandler = new PlaylistLoader();
        
        if (fileHandler != null) {
            try {
                // The time is taken before the header is read, so reading time does not add to the
                // computed age.
                final long currentTimestamp = System.currentTimeMillis();
                fileHandler.loadHeader(this, filename);
                
                if (!fileHandler.isCancelled() && !fileHandler.hasFailed()) {
                    long timestampDifference = currentTimestamp - 
                            fileHandler.timestamp;
    
                    // Example: with maxAgeMS 86400000 and a header written 90000000 ms ago, the
                    // difference exceeds the limit, so the result is STALE and the body is not
                    // read. A header time in the future gives a negative difference and is also
                    // stale.
                    if (maxAgeMS > 0L && (timestampDifference < 0L || 
                            timestampDifference > maxAgeMS)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileHandler.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        
                        AudioService.playlistLoaded(playlist);
                    }
                } else if (fileHandler.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                
                return playlist;
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    private void setStatus(PlaylistStatus argStatus) {
        // The field and the preference are both updated, so the broadcasts and getStatus see the
        // same value.
        this.status = argStatus;
        writePreference(STATUS, argStatus);
    }
    
    private void writePreference(String key, PlaylistStatus status) {
        final SharedPreferences pPreferences = getSharedPreferences(
                PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1), MODE_PRIVATE);
        
        if (pPreferences != null) {
            final SharedPreferences.Editor pEditor = pPreferences.edit();
            
            if (pEditor != null) {
                pEditor.putString(key, status.name());
                // commit writes synchronously, so the new status is visible to getStatus once
                // setStatus returns.
                pEditor.commit();
            }
        }
    }
    
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // The playlist is stored before the broadcast is sent, so receivers calling
        // getLoadedPlaylist see the new one.
        loadedPlaylist = playlist;

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        
        broadcaster.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers why nothing was loaded, for example STALE or NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        loadedPlaylist = playlist;
        
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        
        broadcaster.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }
    
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Filename and playlist id are added only when they are not null, so receivers must allow
        // for either to be absent.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }
}
