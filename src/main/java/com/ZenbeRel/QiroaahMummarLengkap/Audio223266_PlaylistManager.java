/*
 * Runs playlist jobs on an IntentService worker thread: LOAD reads a saved playlist file, EXPAND
 * builds a full playlist from string-array resources, and SAVE writes a playlist to a file. The
 * current playlist lives in a static field, so an EXPAND or SAVE works on whatever the last LOAD
 * or EXPAND left there. Each step records its status in a private SharedPreferences file, which
 * the static helpers read back for other components. Results go out as local broadcasts. A CANCEL
 * intent is handled at once in onStartCommand on the main thread, where it flags the running
 * loader or builder, and the worker checks those flags after each job.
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

public class Audio223266_PlaylistManager extends IntentService
{
   public Audio223266_PlaylistManager()
   {
      super("Audio223266_PlaylistManager");
   }

   /**
    * Builds an explicit LOAD intent whose max age is 0, so loadPlaylistFile skips the age check
    * and reads the file whatever its timestamp.
    */
   static Intent createLoadIntent(Context context, String filename)
   {
      Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223266.PlaylistManager.action.LOAD", null,
         context, Audio223266_PlaylistManager.class);
      intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
      return intent;
   }

   /**
    * Static, so the current playlist outlives each service instance and is shared with callers of
    * getCurrentPlaylist and setCurrentPlaylist.
    */
   private static Playlist currentPlaylist;
   /**
    * Holds the last value passed to setStatus. broadcastError copies it into its intent, so
    * setStatus must come first.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Set only in onStartCommand and never cleared, so once a CANCEL arrives, every later LOAD or
    * EXPAND handled by this instance ends as cancelled.
    */
   private volatile boolean cancelled;

   /**
    * Volatile because the worker thread replaces it while onStartCommand and onDestroy on the main
    * thread may mark it cancelled.
    */
   private volatile Playlist.PlaylistLoader loader;

   private volatile Playlist.PlaylistBuilder expander;

   private LocalBroadcastManager broadcaster;

   /**
    * Returns null when the file is stale, missing, unreadable, cancelled or failed. On cancel the
    * status is left at LOADING, and a failure sets ERROR_LOADING. The time is read before open, so
    * the time spent opening doesn't count toward the age.
    */
   private Playlist loadPlaylistFile(String filename, long maxPlaylistAge)
   {
      Playlist playlist = null;
      loader = new Playlist.PlaylistLoader();

      if (loader != null)
      {
         try
         {
            long now = System.currentTimeMillis();
            loader.loadHeader(this, filename);

            if (!loader.isCancelled() &&
                !loader.hasFailed())
            {
               // Example: header timestamp 1000 and now 5000 give an age of 4000, which is STALE
               // with a max of 3000. A negative age means the header time is later than now, and
               // that is also treated as stale.
               long age = now - loader.timestamp;

               if (maxPlaylistAge > 0 &&
                   (age < 0 || age > maxPlaylistAge))
               {
                  setStatus(PlaylistStatus.STALE);
               }
               else
               {
                  playlist = loader.readPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  // The audio service is told before onHandleIntent publishes the playlist and
                  // sends its broadcast.
                  AudioService.playlistLoaded(playlist);
               }
            }
            else if (loader.hasFailed())
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         }
         catch (FileNotFoundException e)
         {
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   private void savePlaylist(Playlist playlist, String filename)
   {
      // A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
      // broadcast.
      if (playlist != null &&
          filename != null &&
          !"".equals(filename))
      {
         setStatus(PlaylistStatus.SAVING);
         // Replacing the shared loader lets a CANCEL intent reach this save as well.
         loader = new Playlist.PlaylistLoader(playlist);

         if (loader == null)
         {
            return;
         }

         try
         {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            // The return keeps a successful save from reaching the error steps below.
            return;
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
      }

      // Reached for bad input or an IOException from save.
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }

   private void setStatus(PlaylistStatus status)
   {
      this.status = status;
      // The value is stored as the enum name, which getStatus later turns back into the enum.
      putStatus("STATUS", status);
   }

   /**
    * Reads the persisted status rather than the instance field, so it works from any component and
    * after the service is gone. With no STATUS key it returns UNKNOWN.
    */
   static PlaylistStatus getStatus(ContextWrapper context)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = context.getSharedPreferences("com.ZenbeRel.QiroaahMummarLengkap.Audio223266.PlaylistManager",
                                                             MODE_PRIVATE);

      if (prefs != null &&
          prefs.contains("STATUS"))
      {
         status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                                                         PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }

   private void broadcastPlaylistSaved(String filename)
   {
      Intent intent = new Intent();
      intent.setAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223266.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", filename);
      broadcaster.sendBroadcast(intent);
   }

   private void putStatus(String key, PlaylistStatus status)
   {
      SharedPreferences prefs = getSharedPreferences("com.ZenbeRel.QiroaahMummarLengkap.Audio223266.PlaylistManager",
                                                     MODE_PRIVATE);

      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();

         if (editor != null)
         {
            editor.putString(key, status.name());
            // commit writes synchronously. This is reached only from job paths on the worker
            // thread.
            editor.commit();
         }
      }
   }

   private void broadcastError(String filename, String playlistId)
   {
      Intent intent = new Intent();
      intent.setAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223266.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.STATUS", status.name());

      if (filename != null)
         intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", filename);

      if (playlistId != null)
         intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.PLAYLIST_ID", playlistId);

      broadcaster.sendBroadcast(intent);
   }

   /**
    * Returns null until a LOAD or EXPAND has succeeded or setCurrentPlaylist has been called.
    */
   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   static boolean isExpanding(ContextWrapper context)
   {
      return getStatus((context)) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus stat = getStatus((context));
      return stat == PlaylistStatus.LOADING ||
             stat == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus stat = getStatus((context));
      return stat == PlaylistStatus.SAVING ||
             stat == PlaylistStatus.EXPANDING;
   }

   /**
    * Matches the start of the action and broadcast names, but not the extra keys, which use a
    * different prefix.
    */
   public static String getPrefix()
   {
      return "com.ZenbeRel.QiroaahMummarLengkap.Audio223266.PlaylistManager.";
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      // onCreate runs before any onHandleIntent, so every broadcast helper can rely on broadcaster
      // being set.
      broadcaster = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // During a save the loader is left alone so the write can finish. A load in progress is
      // marked cancelled, and the builder is cancelled if it is running or pending.
      if (status != PlaylistStatus.SAVING)
      {
         if (loader != null &&
             (loader.isLoading() ||
              loader.isSaving()))
         {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
      }

      if (expander != null &&
          (expander.isRunning() ||
           expander.isPending()))
      {
         expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();

         if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223266.PlaylistManager.action.LOAD".equals(action))
         {
            // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);
            final String filename =
               intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME");
            // The default applies only when the extra is absent. createLoadIntent always puts 0,
            // which turns off the age check.
            final long maxPlaylistAge =
               intent.getLongExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                   86400000L);

            if (filename != null &&
                !"".equals(filename))
            {
               Playlist loadedPlaylist =
                  loadPlaylistFile(filename,
                                   maxPlaylistAge);

               // Cancellation can come from the flag, the loader or the builder, since
               // onStartCommand may set any of these while the load runs.
               if (!cancelled &&
                   (loader == null || !loader.isCancelled()) &&
                   (expander == null || !expander.isCancelled()))
               {
                  if (loadedPlaylist != null)
                  {
                     if (loadedPlaylist != null)
                     {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223266.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so a receiver calling
                        // getCurrentPlaylist sees the new playlist.
                        currentPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.PLAYLIST_ID",
                                             loadedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                     }
                  }
                  else
                  {
                     // STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223266.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     broadcastIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.STATUS", status.name());
                     broadcastIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", filename);
                     broadcaster.sendBroadcast(broadcastIntent);
                  }
               }
               else
               {
                  // In this path loadPlaylistFile left the status at LOADING, and it is replaced
                  // here before the error broadcast reads it.
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         }
         else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223266.PlaylistManager.action.EXPAND".equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works from the playlist left by an earlier LOAD or EXPAND. If there is none,
            // it ends in ERROR_EXPANDING with no playlist id.
            final Playlist unexpandedPlaylist = currentPlaylist;

            if (unexpandedPlaylist != null)
            {
               String playlistID = unexpandedPlaylist.id;
               final int filesResId =
                  intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILES_RES_ID", 0);
               final int titlesResId =
                  intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
               final int descriptionsResId =
                  intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               final int trackTypesResId =
                  intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               final String filename =
                  intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME");
               // A null filename passes this test. savePlaylist then rejects it and the result is
               // ERROR_SAVING.
               final boolean savePlaylist =
                  !"".equals(filename) &&
                  intent.getBooleanExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                         false);
               Playlist expandedPlaylist = null;

               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, unexpandedPlaylist.id);
                  return;
               }
               else if (unexpandedPlaylist != null)
               {
                  Resources res = getResources();

                  if (res != null)
                  {
                     // The builder is kept in the shared field so CANCEL or onDestroy can stop it
                     // while tracks are added. Id and name go to the constructor, and the other
                     // metadata is copied below.
                     expander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.name);

                     if (expander != null)
                     {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        expander.description = unexpandedPlaylist.description;
                        expander.artwork = unexpandedPlaylist.artwork;
                        expander.author = unexpandedPlaylist.author;
                        expander.title = unexpandedPlaylist.title;
                        expandedPlaylist =
                           expander.addTracks(files,
                                              titles,
                                              descriptions,
                                              trackTypes).build();
                     }
                  }
               }

               // Checked before anything is published, so a cancelled build neither replaces
               // currentPlaylist nor sends PLAYLIST_EXPANDED.
               if (expander != null && expander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistID);
                  return;
               }

               if (expandedPlaylist != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);
                  AudioService.playlistExpanded(expandedPlaylist);
                  Intent broadcastIntent;

                  if (expandedPlaylist != null)
                  {
                     broadcastIntent = new Intent();
                     broadcastIntent.setAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223266.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // The expanded playlist replaces the unexpanded one before the broadcast, as
                     // in LOAD.
                     currentPlaylist = expandedPlaylist;
                     broadcastIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.PLAYLIST_ID",
                                          expandedPlaylist.id);
                     broadcaster.sendBroadcast(broadcastIntent);
                  }

                  // Saving comes after the expand broadcast, so the status moves from EXPANDED to
                  // SAVING and then to SAVED or ERROR_SAVING.
                  if (savePlaylist)
                     savePlaylist(expandedPlaylist, filename);
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistID);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223266.PlaylistManager.action.SAVE".equals(action))
         {
            // SAVING is set before savePlaylist reads its inputs, so onDestroy already leaves the
            // loader alone.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            String filename =
               intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME");
            // Whatever currentPlaylist holds is saved. If it is null, the result is ERROR_SAVING.
            savePlaylist(playlist, filename);
         }
         else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223266.PlaylistManager.action.CANCEL".equals(action))
         {
            // cancelling is handled in onStartCommand
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // This runs on the main thread before the intent is queued, so a CANCEL takes effect while
      // the worker is still busy with an earlier job.
      if (intent != null)
      {
         final String action = intent.getAction();

         if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223266.PlaylistManager.action.CANCEL".equals(action))
         {
            cancelled = true;

            if (loader != null)
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            if (expander != null)
               expander.cancel();

            stopSelf();
         }
      }

      // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with it.
      return super.onStartCommand(intent, flags, startId);
   }
}
