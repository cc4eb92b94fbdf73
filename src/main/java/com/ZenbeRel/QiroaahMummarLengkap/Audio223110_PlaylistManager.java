/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome goes out as a local broadcast, and a PlaylistStatus is kept both in a field and in
 * private shared preferences, so other components can query it through the static getStatus
 * helpers. A load reads the file header and, when a positive maximum age is exceeded, stops with
 * STALE. Otherwise it reads the playlist, hands it to AudioService and stores it in the static
 * currentPlaylist. An expand rebuilds currentPlaylist with tracks from four string-array resources
 * and can go on to save it, while cancellation arrives through onStartCommand on the main thread
 * and sets flags that the worker thread checks after each step.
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

public class Audio223110_PlaylistManager extends IntentService {
  /**
   * Shared by the actions and the broadcasts, and exposed through getActionPrefix so receivers can
   * build matching filters; the extras use a different prefix without the Audio223110 segment.
   */
  private static final String ACTION_PREFIX =
      "com.ZenbeRel.QiroaahMummarLengkap.Audio223110.PlaylistManager.";
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  private static final String BROADCAST_PLAYLIST_LOADED =
      ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED =
      ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED =
      ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
  private static final String EXTRA_FILENAME =
      "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME";
  /**
   * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent,
   * onHandleIntent falls back to one day.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS =
      "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS =
      "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID =
      "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID =
      "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
      "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String PREFS_NAME =
      "com.ZenbeRel.QiroaahMummarLengkap.Audio223110.PlaylistManager";
  private static final String PREFS_KEY_STATUS = "STATUS";
  // One day.
  private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

  /**
   * Volatile because these are created on the worker thread but read and cancelled from the main
   * thread in onStartCommand and onDestroy.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder builder;
  private LocalBroadcastManager broadcaster;
  /**
   * Mirrors the last value written to preferences; broadcastError and the not-loaded broadcast
   * send it as the failure reason.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean isCancelled;
  /**
   * Static, so it outlives each service instance and can be read through getCurrentPlaylist
   * without a running service.
   */
  private static Playlist currentPlaylist;

  public Audio223110_PlaylistManager() {
    super("Audio223110_PlaylistManager");
  }

  /*
   * Returns an intent to load a playlist without expanding it and without
   * checking its age.
   */
  static Intent newLoadIntent(final Context context, final String filename) {
    final Intent intent = new Intent(ACTION_LOAD, null, context,
        Audio223110_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A zero age makes loadPlaylist skip the staleness test entirely.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  private Playlist loadPlaylist(final String filename,
      final long maxAgeMillis) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();

    if (loader != null) {
      try {
        final long now = System.currentTimeMillis();

        // Only the header is read first, so a stale file is rejected before its tracks are read.
        loader.loadHeader(this, filename);

        if (!loader.isCancelled() && !loader.hasFailed()) {
          // Example: with a maximum age of 86400000 and a timestamp 5000 ms before now, age is
          // 5000 and the playlist is read; a timestamp in the future gives a negative age and is
          // treated as STALE too.
          final long age = now - loader.timestamp;

          if (maxAgeMillis > 0) {
            if (age < 0 || age > maxAgeMillis) {
              setStatus(PlaylistStatus.STALE);
              return null;
            }
          }

          // FRESH is set and AudioService is notified before onHandleIntent checks for
          // cancellation, so a late cancel still leaves AudioService holding this playlist while
          // the final status becomes CANCELLED_LOADING.
          playlist = loader.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.playlistLoaded(playlist);
        }
        else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (final FileNotFoundException e) {
        // This catch must come before the IOException one, because FileNotFoundException is a
        // subclass and would otherwise be reported as ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (final IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Returns the status of last playlist operation.
   */
  static PlaylistStatus getStatus(final ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    // Before any operation has stored a status this returns UNKNOWN; valueOf throws
    // IllegalArgumentException if the stored text is not a constant name.
    if ((prefs != null) && prefs.contains(PREFS_KEY_STATUS)) {
      final String str = prefs.getString(PREFS_KEY_STATUS,
          PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(str);
    }

    return status;
  }

  /**
   * Returns playlist action prefix.
   */
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * Sets the current playlist.
   */
  static void setCurrentPlaylist(final Playlist playlist) {
    // Lets other code supply the playlist that EXPAND rebuilds and SAVE writes.
    currentPlaylist = playlist;
  }

  private void savePlaylist(final Playlist playlist,
      final String filename) {
    // A null playlist, or a null or empty filename, skips the save and falls through to
    // ERROR_SAVING with an error broadcast.
    if ((playlist != null) && (filename != null) && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // The loader is replaced by one wrapping this playlist; while the status is SAVING,
      // onDestroy leaves it uncancelled.
      loader = new Playlist.PlaylistLoader(playlist);

      if (loader == null) {
        return;
      }

      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      }
      catch (final IOException e) {
        e.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Both copies are updated together; commit writes synchronously, so getStatus on another thread
   * sees the new value once this returns.
   */
  private void setStatus(final PlaylistStatus status) {
    this.status = status;
    saveStatus(PREFS_KEY_STATUS, status);
  }

  private void broadcastPlaylistSaved(final String filename) {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Saves key-value pair it in a shared preference.
   */
  private void saveStatus(final String key, final PlaylistStatus value) {
    final SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
        Context.MODE_PRIVATE);

    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();

      if (editor != null) {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }

  private void broadcastError(final String filename, final String playlistId) {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Callers must set the status before calling this, because the current status is what the
    // receiver gets as the reason.
    intent.putExtra(EXTRA_STATUS, status.name());

    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }

    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }

    broadcaster.sendBroadcast(intent);
  }

  /**
   * Returns the current playlist
   *
   * @return the current playlist
   */
  static Playlist getCurrentPlaylist() {
    // Null until a load succeeds or setCurrentPlaylist is called.
    return currentPlaylist;
  }

  /**
   * Returns true if playlist is being expanded, false otherwise.
   */
  static boolean isExpanding(final ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * Returns true if playlist is being loaded or expanded, false otherwise.
   */
  static boolean isLoadingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    // EXPANDING counts as loading here and as saving in isSavingOrExpanding.
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  /**
   * Returns true if playlist is being saved or expanded, false otherwise.
   */
  static boolean isSavingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Broadcasts sent through this reach only receivers registered in the same process.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader that is loading, or saving under a status other than SAVING, is marked cancelled so
    // the worker thread's checks can stop early.
    if (status != PlaylistStatus.SAVING && loader != null
        && (loader.isLoading() || loader.isSaving())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if (builder != null && (builder.isPending() || builder.isRunning())) {
      builder.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        // LOADING is recorded before the filename is validated, so isLoadingOrExpanding is true
        // for the whole load.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeMillis = intent.getLongExtra(
            EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLIS);
        final Playlist playlist;

        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        playlist = loadPlaylist(filename, maxAgeMillis);

        // Cancellation is reported if the service flag is set, if the loader was cancelled, or if
        // a builder left from an earlier expand in this instance is cancelled; the middle clause
        // reduces to loader != null && loader.isCancelled().
        if (isCancelled
            || (!(loader == null || !loader.isCancelled()) || (builder != null && builder
            .isCancelled()))) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }

        if (playlist != null) {
          // Intent to broadcast the result.
          final Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Replaced only on success, so a failed load keeps the previous playlist.
          currentPlaylist = playlist;
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcaster.sendBroadcast(broadcastIntent);
        }
        else {
          final Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
          broadcastIntent.putExtra(EXTRA_STATUS, status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcaster.sendBroadcast(broadcastIntent);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // Expanding needs a playlist from an earlier successful load or from setCurrentPlaylist.
        if (currentPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        Playlist newPlaylist = null;
        final String playlistId = currentPlaylist.id;
        // All four ids must be supplied: getStringArray throws Resources.NotFoundException for an
        // id that is not a string array, such as the default 0, and nothing here catches it.
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(
            EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(
            EXTRA_TRACK_TYPES_RES_ID, 0);
        // A missing filename is null, not empty, so save can still be true; savePlaylist then ends
        // with ERROR_SAVING.
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Will the playlist be saved after it's expanded?
        final boolean save = !("".equals(filename)) &&
            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        if (isCancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, currentPlaylist.id);
          return;
        }
        else if (currentPlaylist != null) {
          final Resources resources = getResources();

          if (resources != null) {
            // The new builder starts from the current id and name, and the metadata fields are
            // copied across below, so only the track list comes from the resources.
            builder = new Playlist.PlaylistBuilder(currentPlaylist.id,
                currentPlaylist.name);

            if (builder != null) {
              final String[] files = resources.getStringArray(filesResId);
              final String[] titles = resources.getStringArray(titlesResId);
              final String[] descriptions = resources.getStringArray(descriptionsResId);
              final String[] trackTypes = resources.getStringArray(trackTypesResId);
              builder.description = currentPlaylist.description;
              builder.artwork = currentPlaylist.artwork;
              builder.author = currentPlaylist.author;
              builder.title = currentPlaylist.title;
              newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes)
                  .build();
            }
          }
        }

        // The builder may have been cancelled from onStartCommand while build was running.
        if ((builder != null) && builder.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }

        if (newPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService gets the expanded playlist; currentPlaylist is replaced
          // only below.
          AudioService.playlistExpanded(newPlaylist);

          if (newPlaylist != null) {
            // Intent to broadcast the result.
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = newPlaylist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                newPlaylist.id);
            broadcaster.sendBroadcast(broadcastIntent);
          }

          // The status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING, after the
          // expanded broadcast has been sent.
          if (save) {
            savePlaylist(newPlaylist, filename);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        // Set here as well, so that an invalid filename or a null playlist still passes through
        // SAVING before savePlaylist records ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist,
            intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action)) {
        // Nothing to do.
      }
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags,
      final int startId) {
    if (intent != null) {
      final String action = intent.getAction();

      // This runs on the main thread before the intent is queued, so a cancel takes effect during
      // the current job; the queued cancel intent itself does nothing in onHandleIntent.
      if (ACTION_CANCEL.equals(action)) {
        isCancelled = true;

        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (builder != null) {
          builder.cancel();
        }

        // Stopping the service leads to onDestroy, which repeats the loader and builder
        // cancellation checks.
        stopSelf();
      }
    }

    // The superclass queues every intent, the cancel included, for onHandleIntent on the worker
    // thread.
    return super.onStartCommand(intent, flags, startId);
  }
}
