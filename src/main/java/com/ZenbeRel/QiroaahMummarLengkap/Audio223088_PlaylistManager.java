/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * records each status change in private shared preferences, and reports results with local
 * broadcasts. A load reads a playlist header, rejects a stale one by age, and on success makes it
 * the static current playlist. An expand rebuilds the current playlist from four string-array
 * resources and can then save it. A save writes the current playlist to a file. A cancel intent is
 * acted on when it arrives rather than queued: it flags the running loader or builder, which the
 * worker checks after its step, and other components read progress through the static status
 * queries.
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

public class Audio223088_PlaylistManager extends IntentService {

    private static final String
            PKG_NAME = "com.ZenbeRel.QiroaahMummarLengkap.Audio223088";

    // extras are keyed without the "Audio223088" part
    private static final String NAME = "com.ZenbeRel.QiroaahMummarLengkap";
    static final String ACTION_LOAD = PKG_NAME + ".PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = PKG_NAME + ".PlaylistManager.action.SAVE";
    static final String ACTION_EXPAND = PKG_NAME + ".PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = PKG_NAME + ".PlaylistManager.action.CANCEL";

    /**
     * Name of the preferences file holding the status; SP_STATUS is the only key this class writes
     * to it.
     */
    private static final String SP_PLAYLIST_MANAGER = PKG_NAME + ".PlaylistManager";
    private static final String SP_STATUS = "STATUS";

    static final String
            EXTRA_FILENAME = NAME + ".PlaylistManager.extra.FILENAME",
            EXTRA_FILES_RES_ID = NAME + ".PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = NAME + ".PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    static final String
            EXTRA_TRACK_TYPES_RES_ID = NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING =
                    NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            EXTRA_MAX_AGE_MILLISECS = NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS",
            EXTRA_STATUS = NAME + ".PlaylistManager.extra.STATUS",
            EXTRA_PLAYLIST_ID = NAME + ".PlaylistManager.extra.PLAYLIST_ID";
    private static final String
            BROADCAST_PLAYLIST_LOADED =
            PKG_NAME + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String
            BROADCAST_PLAYLIST_EXPANDED =
            PKG_NAME + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String
            BROADCAST_PLAYLIST_SAVED =
            PKG_NAME + ".PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String
            BROADCAST_PLAYLIST_NOT_LOADED = PKG_NAME + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_ERROR = PKG_NAME + ".PlaylistManager.broadcast.ERROR";

    private LocalBroadcastManager mBroadcaster;

    /**
     * Static so the playlist outlives this service instance, which an IntentService stops once its
     * queue is empty; a later expand or save intent finds the playlist loaded earlier.
     */
    private static Playlist mCurrentPlaylist;

    /**
     * These fields are volatile because onStartCommand writes cancellation from the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader mLoader;
    private volatile Playlist.PlaylistBuilder mExpander;
    private volatile boolean mCancelled;

    /**
     * In-memory copy of the latest status; broadcasts send its name, while the stored copy serves
     * the static queries.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;

    /**
     * Returns UNKNOWN until some status has been stored; a stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SP_PLAYLIST_MANAGER, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(SP_STATUS)) {
            ret = PlaylistStatus.valueOf(prefs.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return ret;
    }

    public Audio223088_PlaylistManager() {
        super("Audio223088_PlaylistManager");
    }

    public static String getPreferencesName() {
        return SP_PLAYLIST_MANAGER + ".";
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, so only a load or a save started outside SAVING
        // status is flagged as cancelled.
        if (mStatus != PlaylistStatus.SAVING && mLoader != null && (mLoader.isLoading() || mLoader.isSaving())) {
            mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (mExpander != null && (mExpander.isPending() || mExpander.isRunning())) {
            mExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String
                        filename = intent.getStringExtra(EXTRA_FILENAME),
                        playlistId;
                // Default is 86400000 ms, that is 24 h; createLoadIntent passes 0, which turns the
                // age check in loadPlaylist off.
                long maxAge =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A missing or empty name fails before any file access; with a null name the error
                // broadcast has no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, playlistId = null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                // Cancellation wins even when a playlist was read, so a cancelled load never
                // publishes its result.
                if (mCancelled || (mLoader != null && mLoader.isCancelled()) || (mExpander != null && mExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, playlistId = null);
                } else if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    // The status here is NOT_FOUND, STALE or ERROR_LOADING. The broadcast
                    // carries that status.
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                String playlistId = null;
                Playlist playlist = null;
                // Works on a local copy of the static reference, so later changes to
                // mCurrentPlaylist don't affect this build.
                Playlist playlistToExpand = mCurrentPlaylist;

                if (playlistToExpand != null) {
                    playlistId = playlistToExpand.id;

                    int
                            filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                            titlesResId =
                                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                            descriptionsResId =
                                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                            trackTypesResId =
                                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Stored as 1 only when the flag is set and the name is not empty; a null name
                    // passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                    int saveAfterExpanding =
                            !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                    false) ? 1 : 0;

                    // A cancel that arrived before the build starts stops the job without reading
                    // any resources.
                    if (mCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // Kept in the field so a cancel from onStartCommand can reach the
                            // builder while addTracks runs.
                            mExpander =
                                    new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);

                            if (mExpander != null) {
                                String
                                        fileStrings[] = resources.getStringArray(filesResId),
                                        titleStrings[] = resources.getStringArray(titlesResId),
                                        descriptionStrings[] =
                                                resources.getStringArray(descriptionsResId),
                                        trackTypeStrings[] =
                                                resources.getStringArray(trackTypesResId);

                                // The expanded playlist keeps the title, author, description
                                // and artwork of the playlist it came from.
                                mExpander.title = playlistToExpand.title;
                                mExpander.author = playlistToExpand.author;
                                mExpander.description = playlistToExpand.description;
                                mExpander.artwork = playlistToExpand.artwork;
                                playlist =
                                        mExpander.addTracks(fileStrings, titleStrings, descriptionStrings, trackTypeStrings).build();
                            }
                        }
                    }

                    // A cancel during the build takes precedence over a built playlist.
                    if (mExpander != null && mExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the new playlist before receivers are told, and
                        // broadcastPlaylistExpanded also makes it the current playlist before any
                        // save.
                        AudioService.playlistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);

                        if (saveAfterExpanding == 1) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist to expand, so the error carries neither filename nor
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current; a null playlist or name ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(mCurrentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // Handled here because the IntentService would otherwise queue the cancel behind the
            // job it is meant to stop; stopSelf then ends the service once the queue is done.
            if (ACTION_CANCEL.equals(action)) {
                mCancelled = true;

                if (mLoader != null) {
                    mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (mExpander != null) {
                    mExpander.cancel();
                }

                stopSelf();
            }
        }

        // Every intent, cancel included, is still passed on and queued for onHandleIntent, where a
        // cancel does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist ret = null;
        mLoader = new Playlist.PlaylistLoader();

        if (mLoader != null) {
            try {
                // The clock is read before the header is loaded, so the time spent reading does
                // not count toward the age.
                long now = System.currentTimeMillis();
                mLoader.loadHeader(this, filename);
                // A cancelled or failed loader leaves the result null; a failure sets ERROR_LOADING.
                if (!mLoader.isCancelled() &&
                        !mLoader.hasFailed()) {
                    long age = now - mLoader.timestamp;

                    // A zero or negative maxAge skips the check. Example: maxAge 86400000 and a
                    // timestamp 25 h old give age 90000000 > maxAge, so the status is STALE and
                    // null is returned. A timestamp in the future gives a negative age and is also
                    // stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only this branch returns a playlist; every other path leaves ret null
                        // with a status that explains why.
                        ret = mLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.playlistLoaded(ret);
                    }
                } else if (mLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // The missing-file exception is caught first, so it maps to NOT_FOUND instead of
                // falling into the general IOException case.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return ret;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // A loader built around the playlist, stored in mLoader so a cancel or onDestroy can
            // reach it.
            mLoader = new Playlist.PlaylistLoader(playlist);

            if (mLoader == null) {
                return;
            }

            try {
                mLoader.save(this, filename);
                // The early return after the broadcast keeps a successful save from reaching the
                // error lines below.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached for a null playlist, a null or empty name, or an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Builds an explicit intent for this service; the max age of 0 means the loaded file is never
     * judged stale.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent ret = new Intent(ACTION_LOAD, null, context, Audio223088_PlaylistManager.class);
        ret.putExtra(EXTRA_FILENAME, filename);
        ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return ret;
    }

    /**
     * Updates the field and the stored copy together, so the broadcast that usually follows
     * carries the same status that the static queries read.
     */
    private void setStatus(PlaylistStatus status) {
        mStatus = status;
        putStoredStatus(SP_STATUS, status);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is set before sending, so receivers that call
            // getCurrentPlaylist see the new one.
            mCurrentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            mBroadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
        intent.putExtra(EXTRA_STATUS, mStatus.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        mBroadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            mCurrentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            mBroadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        mBroadcaster.sendBroadcast(intent);
    }

    /**
     * The filename and playlist-id extras are added only when non-null, so receivers must handle
     * their absence.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, mStatus.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        mBroadcaster.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the new status is stored before this method returns.
     */
    private void putStoredStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(SP_PLAYLIST_MANAGER, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return mCurrentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        mCurrentPlaylist = playlist;
    }

    /**
     * These checks read the stored status, so they work from any component holding a
     * ContextWrapper, without reaching this service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStoredStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

}
