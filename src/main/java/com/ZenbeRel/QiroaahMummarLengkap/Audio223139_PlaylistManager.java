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
 * Audio223139 app playlist manager: a service that loads, saves, and expands playlists on a
 * background thread.
 *
 * <ul>
 *     <li>When load playlist requested, tries to load the playlist from the named file.
 *     <li>When expansion requested, expands the current playlist using the file names, titles,
 *     descriptions and track types held in string-array resources.
 *     <li>When save playlist requested, writes the current playlist to the specified file.
 * </ul>
 */
public class Audio223139_PlaylistManager extends IntentService {

     /**
      * The system creates the service through this no-argument constructor.
      */
     public Audio223139_PlaylistManager() {

          // The name given to the superclass names the IntentService worker thread.
          super("Audio223139_PlaylistManager");
     }

     /*
      * Action to load playlist.
      *
      * Extra data:
      *
      *   EXTRA_FILENAME         name of playlist file to load
      *   EXTRA_MAX_AGE_MILLISECS
      *
      * Broadcasts:
      *
      *   BROADCAST_PLAYLIST_LOADED
      */
     private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

     /**
      * Factory to create intent to load a playlist from a file.
      *
      * @param context context
      * @param filename name of file containing playlist
      * @return intent to load playlist
      */
     static Intent createLoadIntent(Context context, String filename) {

          Intent intent = new Intent(ACTION_LOAD, null, context, Audio223139_PlaylistManager.class);
          intent.putExtra(EXTRA_FILENAME, filename);
          // A max age of 0 turns the age check off, so a playlist loaded this way never goes
          // stale. Without this extra the handler uses its 24-hour default.
          intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

          return intent;
     }

     /*
      * Action to expand playlist.
      *
      * Extra data:
      *
      *   EXTRA_FILES_RES_ID             R array ID for file names
      *   EXTRA_TITLES_RES_ID            R array ID for titles
      *   EXTRA_DESCRIPTIONS_RES_ID      R array ID for descriptions
      *   EXTRA_TRACK_TYPES_RES_ID       R array ID for track types
      *   EXTRA_SAVE_AFTER_EXPANDING     whether to save playlist to file after expanding
      *   EXTRA_FILENAME                 filename to save playlist to after expanding (if previous
      *                                  flag is set)
      *
      * Broadcasts:
      *
      *   BROADCAST_PLAYLIST_EXPANDED
      */
     private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

     /*
      * Action to save the current playlist.
      *
      * Extra data:
      *
      *   EXTRA_FILENAME      name of file in which to save playlist
      *
      * Broadcasts:
      *
      *   BROADCAST_PLAYLIST_SAVED
      */
     private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

     /*
      * Action to cancel loading or expanding of playlist.
      */
     private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

     /**
      * Action to broadcast when save playlist file succeeded.
      *
      * Extra data:
      *
      *   EXTRA_FILENAME
      */
     public static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";

     /**
      * Action to broadcast when playlist loaded.
      *
      * Extra data:
      *
      *   EXTRA_FILENAME
      *   EXTRA_PLAYLIST_ID
      */
     public static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";

     /**
      * Action to broadcast when playlist was not loaded.
      *
      * Extra data:
      *
      *   EXTRA_STATUS
      *   EXTRA_FILENAME
      */
     public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

     /**
      * Action to broadcast when playlist expanded.
      *
      * Extra data:
      *
      *   EXTRA_PLAYLIST_ID
      */
     public static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

     /**
      * Action to broadcast when error occurs.
      *
      * Extra data:
      *
      *   EXTRA_FILENAME
      *   EXTRA_PLAYLIST_ID
      *   EXTRA_STATUS
      */
     public static final String BROADCAST_ERROR =
             getActionPrefix() + "broadcast.ERROR";

     /**
      * Extra data key for the filename associated with the intent.  Used for playlist load and
      * save.
      */
     private static final String EXTRA_FILENAME =
             "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME";

     /**
      * Extra data key for expanding the playlist. Specifies whether or not to save the playlist to
      * file after a successful expansion.
      */
     private static final String EXTRA_SAVE_AFTER_EXPANDING =
             "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

     /*
      * Extra data key for expanding the playlist. Specifies the ID for the resource holding the
      * ordered list of file names.
      */
     private static final String EXTRA_FILES_RES_ID =
             "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILES_RES_ID";

     /*
      * Extra data key for expanding the playlist. Specifies the ID for the resource holding the
      * ordered list of playlist titles.
      */
     private static final String EXTRA_TITLES_RES_ID =
             "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TITLES_RES_ID";

     /*
      * Extra data key for expanding the playlist. Specifies the ID for the resource holding the
      * ordered list of playlist descriptions.
      */
     private static final String EXTRA_DESCRIPTIONS_RES_ID =
             "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

     /*
      * Extra data key for expanding the playlist. Specifies the ID for the resource holding the
      * ordered list of track types.
      */
     private static final String EXTRA_TRACK_TYPES_RES_ID =
             "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";

     /*
      * Extra data key for broadcast. Specifies the status of the playlist.
      */
     private static final String EXTRA_STATUS =
             "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.STATUS";

     /*
      * Extra data key for broadcast. Specifies the ID of the playlist acted upon.
      */
     private static final String EXTRA_PLAYLIST_ID =
             "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.PLAYLIST_ID";

     /*
      * Extra data key for loading. Specifies the maximum age of the play list in milliseconds.
      */
     private static final String EXTRA_MAX_AGE_MILLISECS =
             "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";

     /**
      * Prefix for intent actions and broadcasts.
      */
     public static String getActionPrefix() {

          // Only actions and broadcasts use this prefix; the extra keys do not. Senders and
          // receivers must agree on this string.
          return "com.ZenbeRel.QiroaahMummarLengkap.Audio223139.PlaylistManager.";
     }

     /*
      * Playlist store used for loading and saving.
      */
     private volatile Playlist.PlaylistLoader store = null;

     /*
      * Expander used for expanding the current playlist.
      */
     private volatile Playlist.PlaylistBuilder expander = null;

     /*
      * The current in-memory playlist. This is set after loading and expanding.
      */
     private static Playlist currentPlaylist = null;

     /**
      * Current playlist instance.
      *
      * @return playlist
      */
     static Playlist getCurrentPlaylist() {

          return currentPlaylist;
     }

     /**
      * Sets the current playlist.
      *
      * @param playlist playlist
      */
     static void setCurrentPlaylist(Playlist playlist) {

          currentPlaylist = playlist;
     }

     /**
      * Persisted copy of the status of the manager.
      */
     static PlaylistStatus getStatus(ContextWrapper wrapper) {

          PlaylistStatus status = PlaylistStatus.UNKNOWN;

          // This must be the same preferences file that saveStatus writes, or the status is never
          // read back.
          SharedPreferences prefs = wrapper.getSharedPreferences(
                  "com.ZenbeRel.QiroaahMummarLengkap.Audio223139.PlaylistManager",
                  Context.MODE_PRIVATE);

          // Returns UNKNOWN when no status has been stored yet. The stored string must name a
          // PlaylistStatus constant, because valueOf throws IllegalArgumentException otherwise.
          return ((prefs != null) && prefs.contains("STATUS")) ?
                  PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()))
                  : status;
     }

     /**
      * Utility status checker: whether or not expanding is under way.
      *
      * @param wrapper A context.
      * @return Whether or not expanding is under way.
      */
     static boolean isExpanding(ContextWrapper wrapper) {

          return getStatus(wrapper) == PlaylistStatus.EXPANDING;
     }

     /**
      * Utility status checker: whether or not loading or expanding is under way.
      *
      * @param wrapper A context.
      * @return Whether or not loading or expanding is under way.
      */
     static boolean isLoading(ContextWrapper wrapper) {

          PlaylistStatus status = getStatus(wrapper);

          // Expanding counts as loading here.
          return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
     }

     /**
      * Utility status checker: whether or not saving or expanding is under way.
      *
      * @param wrapper A context.
      * @return Whether or not saving or expanding is under way.
      */
     static boolean isSaving(ContextWrapper wrapper) {

          PlaylistStatus status = getStatus(wrapper);

          // Expanding also counts as saving, since an expand may end with a save.
          return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
     }

     /*
      * Provides the status of the manager.
      */
     private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

     /*
      * Sends a broadcast when play list stuff happens.
      */
     private LocalBroadcastManager broadcaster;

     /*
      * True if activity has been cancelled by the user.
      */
     private volatile boolean cancelled = false;

     /*
      * Create broadcaster.
      */
     @Override
     public void onCreate() {

          super.onCreate();

          // Created in onCreate, so it exists before any intent reaches onHandleIntent.
          broadcaster = LocalBroadcastManager.getInstance(this);
     }

     /*
      * Stop tasks when service is destroyed.
      */
     @Override
     public void onDestroy() {

          // A save in progress is not cancelled on destroy; only a pending or running load store
          // is marked cancelled.
          if ((status != PlaylistStatus.SAVING) && (store != null)
                  && (store.isLoading() || store.isSaving())) {
               store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
          }

          if ((expander != null) && (expander.isPending() || expander.isRunning())) {
               expander.cancel();
          }

          super.onDestroy();
     }

     /*
      * Start service command. Callers should use the factory methods to create intents for the
      * respective commands, e.g. create a LOAD command using createLoadIntent.
      */
     @Override
     public int onStartCommand(Intent intent, int flags, int startId) {

          // This runs on the main thread, before the intent is queued. Cancel is acted on here
          // because onHandleIntent takes intents one at a time, so a queued cancel would only be
          // seen after the running load or expand ends.
          if (intent != null) {
               String action = intent.getAction();

               if (ACTION_CANCEL.equals(action)) {
                    // Nothing clears this flag, so it stays set for the rest of this service
                    // instance.
                    cancelled = true;

                    if (store != null) {
                         store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                    }

                    if (expander != null) {
                         expander.cancel();
                    }

                    stopSelf();
               }
          }

          // The cancel intent is still queued, and onHandleIntent ignores it.
          return super.onStartCommand(intent, flags, startId);
     }

     /**
      * Processes intents sent to start the service.
      *
      * @param intent Incoming command (intent).
      */
     @Override
     protected void onHandleIntent(Intent intent) {

          if (intent != null) {
               String action = intent.getAction();

               if (ACTION_LOAD.equals(action)) {
                    Playlist playlist;

                    // Set status to loading; will broadcast this information at end of processing.
                    setStatus(PlaylistStatus.LOADING);

                    // Load extras and validate mandatory information.
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // If the extra is absent, the default is 86400000 ms, which is 24 hours. A
                    // value of 0 turns the age check off.
                    long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                            86400000L);

                    // Status is set before broadcastError because the broadcast carries the
                    // current status.
                    if ((filename == null) || "".equals(filename)) {
                         setStatus(PlaylistStatus.ERROR_LOADING);
                         broadcastError(filename, null);
                         return;
                    }

                    // Load playlist from file.
                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Terminate processing if cancelled.
                    if (cancelled ||
                            ((store != null)
                                    && store.isCancelled()) ||
                            ((expander != null)
                                    && expander.isCancelled())
                            ) {
                         // Cancellation wins over a loaded playlist: the playlist is neither made
                         // current nor reported as loaded.
                         setStatus(PlaylistStatus.CANCELLED_LOADING);
                         broadcastError(filename, null);

                         return;
                    }

                    // Broadcast result of load playlist file.
                    if (playlist != null) {
                         // broadcastPlaylistLoaded also makes this playlist the current one.
                         broadcastPlaylistLoaded(playlist, filename);

                         return;
                    }

                    // The playlist was not loaded: broadcast the status.
                    Intent resultIntent = new Intent();

                    resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // This is the status loadPlaylist left behind, such as STALE or NOT_FOUND, so
                    // receivers can tell why nothing was loaded.
                    resultIntent.putExtra(EXTRA_STATUS, status.name());
                    resultIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcaster.sendBroadcast(resultIntent);
               }

               else if (ACTION_EXPAND.equals(action)) {
                    Playlist result = null;
                    Resources resources;

                    // Set status to expanding; will broadcast this at end of processing.
                    setStatus(PlaylistStatus.EXPANDING);

                    // This expands whichever playlist is current when the intent is handled, not
                    // when it was sent.
                    Playlist playlist = currentPlaylist;

                    // Nothing to expand.
                    if (playlist == null) {
                         setStatus(PlaylistStatus.ERROR_EXPANDING);
                         broadcastError(null, null);
                         return;
                    }

                    String playlistId = playlist.id;
                    // All four resource IDs must be supplied. With the default of 0,
                    // getStringArray throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename does not, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                            (!"".equals(filename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));


                    // Report cancellation and stop.
                    if (cancelled) {
                         setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                         broadcastError(null, playlistId);
                         return;
                    }

                    // Expand playlist if one was retrieved.
                    else if ((playlist != null) &&
                            ((resources = getResources()) != null) &&
                            ((expander = new Playlist.PlaylistBuilder(playlist.id,
                                    playlist.name)) != null)) {
                         String[] fileNames = resources.getStringArray(filesResId);
                         String[] titles = resources.getStringArray(titlesResId);
                         String[] descriptions =
                                 resources.getStringArray(descriptionsResId);
                         String[] trackTypes = resources.getStringArray(trackTypesResId);

                         // These settings are copied from the current playlist onto the expander
                         // before expand is called.
                         expander.folder = playlist.folder;
                         expander.author = playlist.author;
                         expander.description = playlist.description;
                         expander.artwork = playlist.artwork;

                         result = expander.addTracks(fileNames, titles, descriptions, trackTypes)
                                 .build();
                    }

                    // Terminate processing if cancelled.
                    if ((expander != null) && expander.isCancelled()) {
                         setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                         broadcastError(null, playlistId);

                         return;
                    }

                    // Broadcast various states.
                    if (result != null) {
                         // EXPANDED is set before the broadcast. A save that follows moves the
                         // status on to SAVING, then to SAVED or ERROR_SAVING.
                         setStatus(PlaylistStatus.EXPANDED);

                         // Notify the audio service of the expanded playlist.
                         AudioService.playlistExpanded(result);

                         // This makes the expanded result the current playlist, so both the save
                         // below and later SAVE requests use it.
                         broadcastPlaylistExpanded(result);

                         if (saveAfterExpanding) {
                              savePlaylist(result, filename);
                         }
                    }
                    else {
                         setStatus(PlaylistStatus.ERROR_EXPANDING);
                         broadcastError(null, playlistId);
                    }
               }

               else if (ACTION_SAVE.equals(action)) {
                    // This saves whichever playlist is current. If nothing has been loaded or
                    // expanded yet, savePlaylist reports ERROR_SAVING.
                    setStatus(PlaylistStatus.SAVING);

                    // Save playlist to the file system.
                    savePlaylist(currentPlaylist,
                            intent.getStringExtra(EXTRA_FILENAME));
               }

               else if (ACTION_CANCEL.equals(action)) {
                    // Cancellation is handled in onStartCommand.
               }
          }
     }

     /*
      * Sets the status of the service and saves it to a permanent store.
      */
     private void setStatus(PlaylistStatus status_in) {

          // Store status.
          status = status_in;

          // The status is persisted so other components can read it through the static helpers
          // without a reference to this service.
          saveStatus("STATUS", status);
     }

     /*
      * Loads playlist from file.
      */
     private Playlist loadPlaylist(String filename_in, long maxAgeMillisecs) {

          Playlist playlist = null;

          // Kept in a field so onStartCommand and onDestroy can mark it cancelled from the main
          // thread.
          store = new Playlist.PlaylistLoader();

          if (store != null) {

               try {
                    // The time is taken before the file is read, so load time does not add to the
                    // age.
                    long timenow = System.currentTimeMillis();

                    // Load and process file contents to create list of files to play.
                    store.loadHeader(this, filename_in);

                    // Terminate processing if cancelled or failed.
                    if (store.isCancelled() || store.hasFailed()) {
                         // A cancel leaves the status unchanged here; the caller checks for
                         // cancellation itself.
                         if (store.hasFailed()) {
                              setStatus(PlaylistStatus.ERROR_LOADING);
                         }
                         return null;
                    }

                    // Calculate playlist age.
                    long currentAgeMillisecs = (timenow - store.timestamp);

                    // Don't expand stale play lists.  Consider playlist fresh if maximum
                    // age is set to zero, which means playlist never goes stale.
                    if ((maxAgeMillisecs > 0) && ((currentAgeMillisecs < 0) ||
                            (currentAgeMillisecs > maxAgeMillisecs))) {

                         // Too old
                         setStatus(PlaylistStatus.STALE);
                         // For example, with a max age of 86400000 and a file stored 90000000 ms
                         // ago, the age exceeds the limit and the result is STALE. A negative age,
                         // meaning a timestamp in the future, is also treated as stale.
                         return null;
                    }

                    // Get the playlist from the store.
                    playlist = store.readPlaylist(this);

                    // Playlist is less than maximum allowed age, which means it's fresh.
                    setStatus(PlaylistStatus.FRESH);

                    // Notify the audio service of the loaded playlist.
                    AudioService.playlistLoaded(playlist);
               }
               catch (FileNotFoundException fnfe) {
                    // A missing file gives NOT_FOUND rather than ERROR_LOADING. This catch must
                    // stay ahead of the IOException catch, since IOException is its superclass.
                    setStatus(PlaylistStatus.NOT_FOUND);
                    return null;
               }
               catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
               }

          }

          return playlist;
     }

     /*
      * Saves the playlist to the named file.
      */
     private void savePlaylist(Playlist playlist_in, String filename_in) {

          // Terminate if playlist or file name is missing.
          if ((playlist_in == null) || (filename_in == null) || "".equals(filename_in)) {
               // A null playlist, or a null or empty name, is rejected before any store is
               // created.
               setStatus(PlaylistStatus.ERROR_SAVING);
               broadcastError(filename_in, null);

               return;
          }

          // Set status.
          setStatus(PlaylistStatus.SAVING);

          // Save to file.
          if ((store = new Playlist.PlaylistLoader(playlist_in)) != null) {

               try {
                    store.save(this, filename_in);
                    // SAVED is set before the broadcast, so getStatus already returns SAVED when
                    // the broadcast goes out.
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast saved result.
                    broadcastPlaylistSaved(filename_in);
               }
               catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename_in, null);
               }

          }
     }

     /*
      * Save a playlist status in the app preferences.
      */
     private void saveStatus(String key, PlaylistStatus status) {

          SharedPreferences prefs = getSharedPreferences(
                  "com.ZenbeRel.QiroaahMummarLengkap.Audio223139.PlaylistManager",
                  Context.MODE_PRIVATE);
          if (prefs != null) {
               SharedPreferences.Editor editor = prefs.edit();
               if (editor != null) {
                    editor.putString(key, status.name());
                    // commit writes synchronously on this worker thread, so the status is stored
                    // before any broadcast that follows.
                    editor.commit();
               }
          }
     }

     /*
      * Broadcast when a playlist is loaded from file.
      */
     private void broadcastPlaylistLoaded(Playlist playlist_in,
                                          String filename_in) {

          // Broadcast the result.
          Intent intent = new Intent();

          intent.setAction(BROADCAST_PLAYLIST_LOADED);
          intent.addCategory(Intent.CATEGORY_DEFAULT);

          // Set current playlist.
          setCurrentPlaylist(playlist_in);

          // The playlist is already current at this point, so anything acting on this intent gets
          // it from getCurrentPlaylist.
          intent.putExtra(EXTRA_FILENAME, filename_in);
          intent.putExtra(EXTRA_PLAYLIST_ID, playlist_in.id);

          broadcaster.sendBroadcast(intent);
     }

     /*
      * Broadcast when a playlist has been expanded.
      */
     private void broadcastPlaylistExpanded(Playlist playlist_in) {

          // Broadcast the result.
          Intent intent = new Intent();

          intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
          intent.addCategory(Intent.CATEGORY_DEFAULT);

          // Set current playlist.
          setCurrentPlaylist(playlist_in);

          // The expanded playlist is already current at this point, so getCurrentPlaylist returns
          // it to anything acting on this intent.
          intent.putExtra(EXTRA_PLAYLIST_ID, playlist_in.id);

          broadcaster.sendBroadcast(intent);
     }

     /*
      * Broadcast when a playlist has been saved to file.
      */
     private void broadcastPlaylistSaved(String filename_in) {

          // Broadcast the result.
          Intent intent = new Intent();

          intent.setAction(BROADCAST_PLAYLIST_SAVED);
          intent.addCategory(Intent.CATEGORY_DEFAULT);

          intent.putExtra(EXTRA_FILENAME, filename_in);

          broadcaster.sendBroadcast(intent);
     }

     /*
      * Broadcast when there's an error with a playlist.
      */
     private void broadcastError(String filename,
                                 String playlistId) {

          Intent intent = new Intent();

          intent.setAction(BROADCAST_ERROR);
          intent.addCategory(Intent.CATEGORY_DEFAULT);

          // This always carries the status set just before the call. Filename and playlist ID are
          // added only when not null, so receivers must treat them as optional.
          intent.putExtra(EXTRA_STATUS, status.name());
          if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
          if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

          broadcaster.sendBroadcast(intent);
     }

}
