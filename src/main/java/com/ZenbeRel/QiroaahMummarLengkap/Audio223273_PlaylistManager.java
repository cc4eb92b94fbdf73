/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load checks the age of a saved playlist's
 * header before reading the whole playlist. An expand rebuilds the current playlist with tracks
 * from four string-array resources and may then save it, and a save writes the current playlist to
 * a file. The static currentPlaylist links the steps: load and expand set it, and expand and save
 * read it. Each status change is committed to private SharedPreferences for the static query
 * helpers, and a cancel intent flags the worker from the main thread through volatile fields.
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

public class Audio223273_PlaylistManager extends IntentService
{
   /**
    * Name of the private SharedPreferences file that holds the persisted status name under
    * STATUS_KEY.
    */
   private static final String PREFS_KEY = "com.ZenbeRel.QiroaahMummarLengkap.Audio223273.PlaylistManager"; 

   public static final String ACTION_PREFIX = "com.ZenbeRel.QiroaahMummarLengkap.Audio223273.PlaylistManager.";
   public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
   public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
   public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
   /**
    * ACTION_CANCEL is acted on in onStartCommand, not onHandleIntent, so it takes effect while
    * another request is still being worked on; onHandleIntent later dequeues it and does nothing
    * with it.
    */
   public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

   /**
    * BROADCAST_ERROR always carries EXTRA_STATUS with the failure status, plus the filename or
    * playlist id when one is known; BROADCAST_PLAYLIST_NOT_LOADED carries the status and the
    * filename.
    */
   public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
   public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
   public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
   public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
   public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

   // Extras use a shorter prefix than the actions and broadcasts
   private static final String EXTRA_PREFIX = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.";

   public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
   public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
   public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
   /**
    * Maximum data age for a load, in milliseconds; zero or a negative value accepts data of any
    * age, and a missing extra falls back to DEFAULT_MAX_AGE_MILLISECS.
    */
   public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
   /**
    * The four resource-id extras name string arrays read by an expand, and each defaults to 0 when
    * absent.
    */
   public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
   public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
   public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
   /**
    * Honoured only when EXTRA_FILENAME is not the empty string.
    */
   public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

   public static final String STATUS_KEY = "STATUS";

   /**
    * Used when a load intent has no max-age extra: 24 h × 60 min × 60 s × 1000 ms = 86400000 ms,
    * one day.
    */
   private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

   public static String getActionPrefix()
   {
      return ACTION_PREFIX;
   }

   /**
    * Reads the persisted status instead of a service field, so callers outside the service see the
    * last status any instance committed; with no stored key it returns UNKNOWN.
    */
   static PlaylistStatus getStatus(ContextWrapper context)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = context.getSharedPreferences(Audio223273_PlaylistManager.PREFS_KEY, ContextWrapper.MODE_PRIVATE);
      if (prefs != null)
      {
         if (prefs.contains(Audio223273_PlaylistManager.STATUS_KEY))
         {
            String statusName = prefs.getString(Audio223273_PlaylistManager.STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
         }
      }
      return status;
   }

   /**
    * EXPANDING counts here, and isSaving below counts it too, so both report true while an expand
    * runs.
    */
   static boolean isLoading(ContextWrapper context)
   {
      PlaylistStatus status = Audio223273_PlaylistManager.getStatus(context);
      return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
   }

   static boolean isExpanding(ContextWrapper context)
   {
      PlaylistStatus status = Audio223273_PlaylistManager.getStatus(context);
      return ((status == PlaylistStatus.EXPANDING));
   }

   static boolean isSaving(ContextWrapper context)
   {
      PlaylistStatus status = Audio223273_PlaylistManager.getStatus(context);
      return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
   }

   /**
    * Sets the max age to 0, which loadPlaylist treats as accepting saved data of any age, so this
    * request is never turned away as STALE.
    */
   static Intent createLoadIntent(Context context, String filename)
   {
      Intent intent = new Intent(Audio223273_PlaylistManager.ACTION_LOAD, null, context, Audio223273_PlaylistManager.class);
      intent.putExtra(Audio223273_PlaylistManager.EXTRA_FILENAME, filename);
      intent.putExtra(Audio223273_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
      return intent;
   }

   /**
    * currentPlaylist is static, so it outlives each service instance and is shared with every
    * caller in the process; a successful load or expand replaces it.
    */
   static void setCurrentPlaylist(Playlist playlist)
   {
      Audio223273_PlaylistManager.currentPlaylist = playlist;
   }

   static Playlist getCurrentPlaylist()
   {
      return Audio223273_PlaylistManager.currentPlaylist;
   }

   /**
    * Set in onCreate and used by every broadcast helper.
    */
   private LocalBroadcastManager broadcastManager;
   /**
    * status, cancelled, loader and expander are volatile because the worker thread writes them
    * while onStartCommand and onDestroy read or change them on the main thread.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Nothing in this class clears cancelled once it is set, so it holds for the rest of this
    * instance's life.
    */
   private volatile boolean cancelled;
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistBuilder expander;
   private static Playlist currentPlaylist;

   public Audio223273_PlaylistManager()
   {
      // The name is given to the worker thread that IntentService creates.
      super("Audio223273_PlaylistManager");
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // Stop an unfinished load, but let a running save complete
      if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving()))
      {
         loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      // An expander that is still pending or running is cancelled whatever the current status.
      if ((expander != null) && (expander.isPending() || expander.isRunning()))
      {
         expander.cancel();
      }
      super.onDestroy();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // Runs on the main thread before the intent is queued, so a cancel reaches the request the
      // worker is processing; the intent still goes to super, which queues it.
      if ((intent != null) && Audio223273_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))
      {
         cancelled = true;
         if (loader != null)
         {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
         if (expander != null)
         {
            expander.cancel();
         }
         // Asks the service to stop; onDestroy then cancels any loader or expander that is still
         // active.
         stopSelf();
      }
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      // A null intent or an unknown action does nothing, and each branch sets its in-progress
      // status first so the static helpers report it during the work.
      if (intent != null)
      {
         String action = intent.getAction();
         if (Audio223273_PlaylistManager.ACTION_LOAD.equals(action))
         {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(Audio223273_PlaylistManager.EXTRA_FILENAME);
            long maxAgeMillis = intent.getLongExtra(Audio223273_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audio223273_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);

            // A null or empty filename fails at once; broadcastError leaves out the filename extra
            // when it is null.
            if ((filename == null) || ("".equals(filename)))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
            else
            {
               Playlist playlist = loadPlaylist(filename, maxAgeMillis);
               // The cancel flag, this load's loader, or an expander left over from an earlier
               // expand in this instance can each mark the load cancelled, and this discards any
               // playlist that was read.
               if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else
               {
                  // The status broadcast here is whatever loadPlaylist left behind: STALE,
                  // NOT_FOUND or ERROR_LOADING.
                  if (playlist == null)
                  {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(Audio223273_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                     broadcastIntent.putExtra(Audio223273_PlaylistManager.EXTRA_STATUS, status.name());
                     broadcastIntent.putExtra(Audio223273_PlaylistManager.EXTRA_FILENAME, filename);

                     broadcastManager.sendBroadcast(broadcastIntent);
                  }
                  else
                  {
                     // Only a successful load becomes the current playlist that expand and save
                     // work on.
                     Audio223273_PlaylistManager.setCurrentPlaylist(playlist);
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(Audio223273_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                     broadcastIntent.putExtra(Audio223273_PlaylistManager.EXTRA_FILENAME, filename);
                     broadcastIntent.putExtra(Audio223273_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                     broadcastManager.sendBroadcast(broadcastIntent);
                  }
               }
            }
         }
         else if (Audio223273_PlaylistManager.ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);

            // Works on whatever an earlier load or expand left in currentPlaylist.
            Playlist initialPlaylist = Audio223273_PlaylistManager.getCurrentPlaylist();

            if (initialPlaylist == null)
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
               return;
            }

            String initialPlaylistId = initialPlaylist.id;
            Playlist finalPlaylist = null;

            int filesResId = intent.getIntExtra(Audio223273_PlaylistManager.EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(Audio223273_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(Audio223273_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(Audio223273_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

            String filename = intent.getStringExtra(Audio223273_PlaylistManager.EXTRA_FILENAME);
            // A null filename passes the empty-string test, and savePlaylist then rejects it with
            // ERROR_SAVING.
            boolean save = ((!"".equals(filename)) && intent.getBooleanExtra(Audio223273_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));

            // A cancel that arrived before this point stops the expand before any resources are
            // read.
            if (cancelled)
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, initialPlaylistId);
               return;
            }
            else
            {
               Resources resources = getResources();
               if (resources != null)
               {
                  // The builder keeps the initial playlist's id and name, and the lines below copy
                  // its description, artwork, author and title, so the expanded playlist keeps
                  // that metadata alongside the added tracks.
                  expander = new Playlist.PlaylistBuilder(initialPlaylist.id, initialPlaylist.name);
                  if (expander != null)
                  {
                     String[] files = resources.getStringArray(filesResId);
                     String[] titles = resources.getStringArray(titlesResId);
                     String[] descriptions = resources.getStringArray(descriptionsResId);
                     String[] trackTypes = resources.getStringArray(trackTypesResId);
                     expander.description = initialPlaylist.description;
                     expander.artwork = initialPlaylist.artwork;
                     expander.author = initialPlaylist.author;
                     expander.title = initialPlaylist.title;

                     finalPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                  }
               }
            }

            // The cancel check comes before the null check, so a cancel during the build ends as
            // CANCELLED_EXPANDING, not ERROR_EXPANDING.
            if ((expander != null) && expander.isCancelled())
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, initialPlaylistId);
            }
            else if (finalPlaylist == null)
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, initialPlaylistId);
            }
            else
            {
               setStatus(PlaylistStatus.EXPANDED);
               // AudioService receives the expanded playlist, which currentPlaylist also becomes
               // below.
               AudioService.playlistExpanded(finalPlaylist);

               if (finalPlaylist != null)
               {
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(Audio223273_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                  // The expanded playlist replaces currentPlaylist, so a following ACTION_SAVE
                  // writes it.
                  Audio223273_PlaylistManager.setCurrentPlaylist(finalPlaylist);
                  broadcastIntent.putExtra(Audio223273_PlaylistManager.EXTRA_PLAYLIST_ID, finalPlaylist.id);
                  broadcastManager.sendBroadcast(broadcastIntent);
               }
               // Saving happens after the expanded broadcast, so receivers learn of the expansion
               // before any saved or error broadcast for the file.
               if (save)
               {
                  savePlaylist(finalPlaylist, filename);
               }
            }
         }
         else if (Audio223273_PlaylistManager.ACTION_SAVE.equals(action))
         {
            // Saves whatever currentPlaylist holds; with none, savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            Playlist playlist = Audio223273_PlaylistManager.getCurrentPlaylist();
            String filename = intent.getStringExtra(Audio223273_PlaylistManager.EXTRA_FILENAME);
            savePlaylist(playlist, filename);
         }
      }
   }

   /**
    * Returns the full playlist only when the header loads and the data is fresh enough. Otherwise
    * it returns null and leaves STALE, NOT_FOUND or ERROR_LOADING as the status, or LOADING
    * unchanged when the loader was cancelled without failing.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
   {
      Playlist playlist = null;

      loader = new Playlist.PlaylistLoader();
      if (loader != null)
      {
         try
         {
            // The time is taken before the header is read, so the time spent reading it does not
            // count toward the data's age.
            long now = System.currentTimeMillis();

            loader.loadHeader(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed())
            {
               // Example: with now = 1,000,000, timestamp = 950,000 and the default max age,
               // dataAge is 50,000, which lies within 0..86,400,000, so the playlist is read and
               // marked FRESH; a timestamp later than now gives a negative age and is treated as
               // STALE.
               long dataAge = now - loader.timestamp;

               // A non-positive maximum age accepts data of any age
               if (maxAgeMillisecs <= 0)
               {
                  playlist = loader.readPlaylist(this);

                  setStatus(PlaylistStatus.FRESH);

                  // AudioService receives the playlist here, before onHandleIntent makes its
                  // cancel check and sends its broadcast.
                  AudioService.playlistLoaded(playlist);
               }
               else 
               {
                  if ((dataAge >= 0) && (dataAge <= maxAgeMillisecs))
                  {
                     playlist = loader.readPlaylist(this);

                     setStatus(PlaylistStatus.FRESH);

                     AudioService.playlistLoaded(playlist);
                  }
                  else
                  {
                     // Stale data is not read, so null is returned and onHandleIntent sends
                     // BROADCAST_PLAYLIST_NOT_LOADED carrying STALE.
                     setStatus(PlaylistStatus.STALE);
                  }
               }
            }
            else if (loader.hasFailed())
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         }
         catch (FileNotFoundException fnfe)
         {
            // Java requires FileNotFoundException, a subclass of IOException, to be caught first,
            // which keeps a missing file apart as NOT_FOUND.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException ioe)
         {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   /**
    * Succeeds only with a non-null playlist and a non-empty filename. Success sets SAVED and sends
    * BROADCAST_PLAYLIST_SAVED, while bad arguments or an IOException set ERROR_SAVING and send
    * BROADCAST_ERROR with the filename.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      boolean errorOccurred = false;
      if ((playlist != null) && (filename != null) && (!"".equals(filename)))
      {
         setStatus(PlaylistStatus.SAVING);
         // The loader field now wraps the playlist being saved, so a cancel from onStartCommand
         // acts on this save's loader.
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
         }
         catch (IOException ioe)
         {
            ioe.printStackTrace();
            errorOccurred = true;
         }
      }
      else
      {
         errorOccurred = true;
      }

      if (errorOccurred)
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }

   /**
    * The field and the preferences change together; commit writes synchronously, so getStatus sees
    * the new status once this returns.
    */
   private void setStatus(PlaylistStatus newStatus)
   {
      status = newStatus;
      saveStatus(Audio223273_PlaylistManager.STATUS_KEY, newStatus);
   }

   private void saveStatus(String key, PlaylistStatus status)
   {
      SharedPreferences prefs = getSharedPreferences(Audio223273_PlaylistManager.PREFS_KEY, ContextWrapper.MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString(key, status.name());
            editor.commit();
         }
      }
   }

   /**
    * EXTRA_STATUS is taken from the status field, so setStatus must be called before this for the
    * right failure to be reported.
    */
   private void broadcastError(String filename, String playlistId)
   {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(Audio223273_PlaylistManager.BROADCAST_ERROR);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

      broadcastIntent.putExtra(Audio223273_PlaylistManager.EXTRA_STATUS, status.name());
      if (filename != null)
      {
         broadcastIntent.putExtra(Audio223273_PlaylistManager.EXTRA_FILENAME, filename);
      }
      if (playlistId != null)
      {
         broadcastIntent.putExtra(Audio223273_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
      }

      broadcastManager.sendBroadcast(broadcastIntent);
   }

   /**
    * Reached only after loader.save returns without an IOException.
    */
   private void broadcastPlaylistSaved(String filename)
   {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(Audio223273_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

      broadcastIntent.putExtra(Audio223273_PlaylistManager.EXTRA_FILENAME, filename);

      broadcastManager.sendBroadcast(broadcastIntent);
   }
}
