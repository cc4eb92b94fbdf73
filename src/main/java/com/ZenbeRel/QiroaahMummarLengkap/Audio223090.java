package com.ZenbeRel.QiroaahMummarLengkap;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

////////////////////////////////////////////////////////////////////////////////////////////////////
/// The audio playlist activity.
////////////////////////////////////////////////////////////////////////////////////////////////////

public class Audio223090 extends AndromoActivity implements View.OnClickListener,
                                                            PlaylistAdapter.ItemClickListener,
                                                            PlaylistAdapter.ContextMenuListener
{
   private static boolean firstRun = true;
   
   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Shared across instances; referenced by method isParentReachable().
   /////////////////////////////////////////////////////////////////////////////////////////
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
   
   private int toolbarColor;                 ///< The toolbar color
   
   private String statusText;                ///< The text displayed as the current track's title
   private AudioService audioService;        ///< The player service via which we control the player
   private AudioServiceReceiver audioReceiver;   ///< Handles broadcasts from the audio service
   private boolean cacheBound;               ///< True if the cache service is connected
   private AudioCacheService cacheService;   ///< The cache manager service via which we download media files
   private SetRingtoneReceiver ringtoneReceiver; ///< Handles broadcasts from the ringtone service
   private PlaylistManagerReceiver playlistReceiver; ///< Handles broadcasts from the playlist manager service
   private LocalBroadcastManager broadcastManager;   ///< Local broadcast manager for service event listeners
   private CacheSyncTask cacheTask;          ///< Asynctask to sync playlist with cache items
   private View trackInfoView;               ///< The view inflated in the onCreateDialog() call for the track info dialog
   int trackInfoScrollY;                     ///< Y scroll position of scrollview in track info dialog
   String trackInfoTitle;                    ///< Contents of track info dialog's title text
   String trackInfoAlbum;                    ///< Contents of track info dialog's album text
   String trackInfoArtist;                   ///< Contents of track info dialog's artist text
   String trackInfoYear;                     ///< Contents of track info dialog's year text
   String trackInfoShoutcast;                ///< Contents of track info dialog's Shoutcast text
   String trackInfoDescription;              ///< Contents of track info dialog's description text
   AudioItem pendingItem;                    ///< An item whose track info is being fetched
   MetadataTask pendingTask;                 ///< An asynctask loading metadata info for an item
   volatile String lastBadHtml;              ///< Compared with a stream's URI before fetching its metadata
 
   private boolean playlistExpandable;          ///< True if the playlist is expandable (it can be loaded and updated)
   private boolean autoPlayPending;             ///< True if auto-play of the first track is pending
   private boolean retainingConfig;             ///< *True* if we called onRetainCustomNonConfigurationInstance
   
   protected RecyclerView recyclerView;      ///< The view that lists the playlist entries
   protected LinearLayoutManager layoutManager; ///< The layout manager organizing our recycler view's entries
   private MenuItem refreshItem;             ///< The options menu's refresh item
   private boolean startProgressWhenReady;   ///< Start the refresh animation once the refresh item exists
   private boolean needRefreshAction;        ///< True if our type of playlist supports the Refresh action
   
   boolean showingTrackInfo;                 ///< True if we are currently showing track info (in the dialog)

   private Playlist playlist;                ///< The playlist we are sharing with the audio player service
   private CacheStatus cacheStatus;          ///< Cleared when the cache service disconnects
  
   private PlayerType playerType = PlayerType.STREAM; ///< The type of player implementation this class uses
   private SeekBar seekBar;                  ///< The seekbar showing and controlling the play position
   private TextView currentTimeView;         ///< The current time text view
   private TextView totalTimeView;           ///< The total time text view
   private TextView trackTitleView;          ///< The currently playing track's title
   private ImageButton playButton;           ///< The playback control bar's Play button
   private ImageButton pauseButton;          ///< The playback control bar's Pause button

   /**
    * -1 until onCreate resolves it from AppUtils.
    */
   int themeColor = -1;                      ///< The theme color
   /**
    * -1 means no deferred ringtone, notification or alarm request is waiting.
    */
   private int permissionRequestCode = -1;   ///< The permission request code for deferred permission grant
   private int permissionItemId = -1;        ///< The item ID for deferred permission grant

   private Toast toast = null;               ///< The reused toast
   /**
    * Color.WHITE is 0xFFFFFFFF. Subtracting 0x20000000 lowers only the alpha, giving 0xDFFFFFFF,
    * which is white at alpha 223 of 255.
    */
   private int accentColor = Color.WHITE - 0x20000000; ///< Current color for text in the playback bar
   private int controlColor = Color.WHITE - 0x20000000; ///< Current color for indicator icons

   private boolean serviceConnected = false;       ///< True if activity is bound to the audio service
   private boolean serviceBindRequested = false;   ///< True if we called bindService and not unbindService 
   private boolean ringtoneMenuEnabled = true;     ///< True if the ringtone option is enabled
   private boolean notificationMenuEnabled = true; ///< True if the notification sound option is enabled
   private boolean alarmMenuEnabled = true;        ///< True if the alarm sound option is enabled
   private boolean shareMenuEnabled = true;        ///< True if the share via option is enabled
   private boolean shareActionEnabled = true;      ///< True if the share option should be a menu item in the options menu
      
   private boolean blinkVisible = false;  ///< When blinking, the display state of the blink item (toggled at a fixed rate)
   private final Handler handler = new Handler(); ///< The instance's Handler; used to run code on the UI thread
   private int rotation = -1;             ///< The rotation of device from 0 to 3, or -1 if not determined yet
   private int autoPlayTrack = -1;        ///< The track index, if specified, to play once the service is connected
   
   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Audio service ServiceConnection override
   /////////////////////////////////////////////////////////////////////////////////////////
   private ServiceConnection audioConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder)
      {
         // Get a reference to the now running player service's audio service object
         audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
         // Set before updatePlaybackUi so that it and later playTrackAt calls see the bound state.
         serviceConnected = true;
         
         // Update the UI
         updatePlaybackUi();
         
         // A paused player on this playlist is shown by a blinking current time.
         if (audioService != null && isPlayingQueue() &&
             audioService.getState() == AudioService.PlaybackState.Paused)
         {
            if (blinker != null)
               blinker.start();
         }

         // If our playlist isn't built yet, the playlist exchange and auto-play wait for
         // refreshPlaylistView, which performs the same auto-play checks.
         if (playlist != null && audioService != null)
         {
            // Get the playlist currently used by the service
            final Playlist servicePlaylist = audioService.getPlaylist();
            
            // If the service has a non-empty playlist
            if (servicePlaylist != null && servicePlaylist.size() != 0)
            {
               // A non-empty service playlist with the same identity replaces ours, so the
               // service's current track and order survive. A non-empty one with another identity
               // is left alone, and ours is not pushed to the service.
               if (playlist.matches(servicePlaylist))
               {
                  // Use the service's playlist so its current track is preserved
                  playlist = servicePlaylist;
                  // errorCount and the resume flag are cleared each time this activity
                  // assigns or adopts the service's playlist.
                  audioService.errorCount = 0;
                  audioService.setResumePending(false);
                  PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                  if (adapter != null)
                     adapter.setPlaylist(servicePlaylist);
               }
            }
            else
            // Otherwise, give the service our playlist
            {
               // Reached only when the service has no playlist or an empty one.
               audioService.setPlaylist(playlist);
               audioService.errorCount = 0;
               audioService.setResumePending(false);
            }
            
            // An explicit AutoPlayTrack index takes precedence over the pending play of track 0.
            // Each is consumed once.
            if (autoPlayTrack >= 0)
            {
               playTrackAt(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false;
            }
            else
            if (autoPlayPending)
            {
               playTrackAt(0);
               autoPlayPending = false;
            }
         }
         
         updateShuffleIndicator(getShuffleMode());
         updateRepeatIndicator(getRepeatMode());
      } // End onServiceConnected() method
      
      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
         // Only the flag is cleared. audioService keeps its last reference until onDestroy.
         serviceConnected = false;
      } // End onServiceDisconnected() method
      
   }; // End audioConnection

   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief AudioCacheService ServiceConnection override
   /////////////////////////////////////////////////////////////////////////////////////////
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder)
      {
         cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
         cacheBound = true;
         
         // Tell the service which cache file to use
         cacheService.setCurrentFile("audio_cache.dat");
         
         // Then let it know it can merge the old cache file
         cacheService.mergeAndDeleteFile("Audio223090_cache.dat");
         startCacheSync();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
         cacheBound = false;
         // Disconnection clears cacheStatus; cacheService keeps its last reference.
         cacheStatus = null;
      }
      
   }; // End cacheConnection
   
   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Toggles the current time view's visibility on each tick.
   /////////////////////////////////////////////////////////////////////////////////////////
   private BlinkTimer blinker = new BlinkTimer(new Runnable()
   {
      @Override
      public final void run()
      {
         // Applies the current state, then flips it, so the time blinks while this playlist is
         // paused.
         if (currentTimeView != null)
         {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });
   
   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Progress updating runnable.
   /////////////////////////////////////////////////////////////////////////////////////////
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public final void run()
      {
         int position;
      
         // Reposts itself every 1000 ms while the service is playing, and stops on the first tick
         // after playback ends. A position of -1 shows 0:00.
         if (audioService != null)
         {
            if (seekBar != null)
            {
               position = audioService.getCurrentPosition();
               if (position != -1)
               {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
               }
               else
               {
                  seekBar.setProgress(position);
                  setCurrentTimeText("0:00");
               }
            
               if (audioService.isPlaying())
                  seekBar.postDelayed(progressUpdater, 1000L);
            }
         }
      }
   };
   
   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Creates a description of an item for sharing.
   ///
   /// \param item The item to describe
   ///
   /// \return Returns the item's description
   /////////////////////////////////////////////////////////////////////////////////////////
   private String describeItem(AudioItem item)
   {
      String str = "";
      
      if (item != null)
      {
         if (item.title != null && item.title.length() > 0)
         {
            // Determine whether the optional fields are present
            final boolean showAlbum = (item.album != null && item.album.length() > 0);
            final boolean showArtist = (item.artist != null && item.artist.length() > 0);
            final boolean showYear = (item.year != null && item.year.length() > 0);
            
            // For example, title "T", album "A", no artist and year "1999" give "T (A, 1999)". An
            // artist alone gives "T (Ar)". With no optional fields, only the title is used.
            str = item.title;
            if (showAlbum || showArtist || showYear)
            {
               str += " (";
               if (showAlbum)
               {
                  str += item.album;
                  if (showArtist)
                     str += ", " + item.artist;
                  if (showYear)
                     str += ", " + item.year;
               }
               else if (showArtist)
               {
                  str += item.artist;
                  if (showYear)
                     str += ", " + item.year;
               }
               else if (showYear)
                  str += item.year;
               str += ")";
            }
            
            // A shareable URI is appended after a space.
            if (item.isRemote())
            {
               if (str.length() > 0)
                  str += " ";
               str += item.uri;
            }
         }
         else
         // Otherwise, no track title was specified
         {
            if (item.uri != null && item.uri.length() > 0)
               str = item.uri;
         }
      }
      
      // A non-empty result passes through R.string.listening_to; an empty one stays empty.
      return (str.length() > 0) ? getString(R.string.listening_to, str) : str;
   } // End describeItem() method
   
   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Requests storage write permission, then sets the sound if it is granted.
   ///
   /// \param type The request type: 1 ringtone, 2 notification sound, 3 alarm sound
   /// \param itemId The ID of the item (track) to set
   /////////////////////////////////////////////////////////////////////////////////////////
   private void requestStoragePermissionAndSet(final int type, final int itemId)
   {
      // The type doubles as the permission request code (1 ringtone, 2 notification sound, 3 alarm
      // sound). The type and item are kept for onRequestPermissionsResult and onActivityResult.
      // Both fields return to -1 once the request is settled, declined or cancelled.
      permissionRequestCode = type;
      permissionItemId = itemId;
      
      // If we don't have permission yet
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      {
         // Show a rationale first if the user had previously denied this permission
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            final String msg = getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
            {
               @Override
               public final void onClick(DialogInterface dialog, int i)
               {
                  switch (i)
                  {
                     case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Audio223090.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                        break;
   
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        permissionRequestCode = -1;
                        permissionItemId = -1;
                        break;
                  }
               } // onClick
            }; // listener
            
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
            {
               @Override
               public final void onCancel(DialogInterface dialog)
               {                       
                  permissionRequestCode = -1;
                  permissionItemId = -1;
               }
            }; // cancelListener
            
            showConfirmDialog(msg, listener, cancelListener);
            return;
         }

         // Uses type as the request code, which onRequestPermissionsResult maps back to the
         // RingtoneManager type.
         ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
         return;
      }

      // Otherwise, we already have permission
      switch (type)
      {
         case 1: setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE); break;
         case 2: setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION); break;
         case 3: setAsRingtone(itemId, RingtoneManager.TYPE_ALARM); break;
         default: break;
      }
      
      permissionRequestCode = -1;
      permissionItemId = -1;
   } // End requestStoragePermissionAndSet() method
   
   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Sends an Intent to the PlaylistManager class to load the playlist
   ///
   /// \param maxAge The maximum age in milliseconds of a loaded playlist that may be reused
   /////////////////////////////////////////////////////////////////////////////////////////
   private void loadPlaylistIfStale(long maxAge)
   {
      Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223090.PlaylistManager.action.LOAD",
         null, this, Audio223090_PlaylistManager.class);
      intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", "Audio223090_playlist.json");
      intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(intent);      
   } // End loadPlaylistIfStale() method
   
   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Displays the track info for an item.
   /// 
   /// \param item The audio item
   /// \param trackInfo The track info object containing metadata
   /////////////////////////////////////////////////////////////////////////////////////////
   void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
   {
      // The pending fetch is cleared first, so onDestroy and the progress dialog's cancel listener
      // no longer act on a finished task.
      pendingTask = null;
      pendingItem = null;
      
      if (handler != null)
      {
         // Posted to handler, which was created on the UI thread with the activity, so the dialog
         // calls run there whatever thread calls this method.
         handler.post(new Runnable()
         {
            @Override
            public final void run()
            {
               String str;
               String separator;
               
               // Dismiss the "getting item info" dialog and delete the dialog data
               removeDialog(3);
               
               // If the trackInfo reference is null or we got the sentinel value
               if (trackInfo == null || trackInfo == TrackInfo2.empty())
               {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               }
               else
               // Otherwise, we got a good trackInfo result
               {
                  separator = System.getProperty("line.separator");
                  // With a song title, the heading becomes the item title, a blank line, then the
                  // song title. For example, "Radio" and "Song" give "Radio", two line separators,
                  // "Song".
                  str = trackInfo.getSongTitle().length() > 0 ? (item.title + separator + separator + trackInfo.getSongTitle()) : item.title;
                  trackInfoTitle = str;
                  
                  // online is zero if the stream is offline
                  str = getString(trackInfo.streamStatus != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) + separator;

                  // Add the rest of the Shoutcast metadata
                  str = str + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + separator;
                  str = str + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + separator;
                  str = str + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + separator;
                  str = str + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                  trackInfoShoutcast = str;
               }
               // These stay empty for streams, so onPrepareDialog hides the artist, album and year
               // sections.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;

               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
                  
               isDifferentFromLastHtml(item.uri);
            } // run() method
         });
      } // If handler is non-null
   } // End showTrackInfo() method
   
   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Set the shuffle indicator.
   /// 
   /// \param mode The shuffle mode
   /////////////////////////////////////////////////////////////////////////////////////////
   private void updateShuffleIndicator(Playlist.ShuffleMode mode)
   {
      ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (button != null)
      {
         int color;
         switch (mode)
         {
            case SEQUENTIAL:
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = controlColor;
               break;

            // SHUFFLE keeps whichever icon is already set and only switches to the accent color.
            case SHUFFLE:
               color = accentColor;
               break;

            default:
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
               return;
         }
         button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   } // End updateShuffleIndicator() method
   
   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Sets the shuffle mode for the current playlist and the audio service.
   /// 
   /// \param mode The new shuffle mode
   /// \param msgString A message to display as a toast, or null or an empty string to not
   /// display a message
   /////////////////////////////////////////////////////////////////////////////////////////
   private void setShuffleMode(Playlist.ShuffleMode mode, String msgString)
   {
      Playlist sPlaylist = null;
      
      if (playlist != null)
      {
         playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE)
            playlist.shuffle();
      }
      
      if (audioService != null)
         sPlaylist = audioService.getPlaylist();
      if (sPlaylist != null)
      {
         sPlaylist.shuffleMode = mode;
         // The service's list is shuffled only when there is no local playlist, or when its order
         // differs from the freshly shuffled local one.
         if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !sPlaylist.sameTracks(playlist)))
            sPlaylist.shuffle();
      }
             
      updateShuffleIndicator(mode);

      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            // Stored by enum name and read back with valueOf in loadSavedShuffleMode, so the
            // constant names must stay stable.
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if (msgString != null && msgString.length() > 0)
         showToast(msgString);
   } // End setShuffleMode() method
   
   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Set the repeat indicator.
   /// 
   /// \param mode The repeat mode
   /////////////////////////////////////////////////////////////////////////////////////////
   private void updateRepeatIndicator(Playlist.RepeatMode mode)
   {
      ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
      if (iv != null)
      {
         switch (mode)
         {
            case OFF:
               iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               iv.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
               break;

            case ONE_TRACK:
               iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;

            case ALL_TRACKS:
               iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               iv.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
               iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;

            default:
               iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               iv.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   } // End updateRepeatIndicator() method
   
   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Sets the repeat mode for the current playlist and the audio service.
   /// 
   /// \param mode The new repeat mode
   /// \param msgString A message to display as a toast, or null or an empty string to not
   /// display a message
   /////////////////////////////////////////////////////////////////////////////////////////
   private void setRepeatMode(Playlist.RepeatMode mode, String msgString)
   {
      if (audioService != null)
         audioService.setRepeatMode(mode);
      
      if (playlist != null)
         playlist.repeatMode = mode;
      
      updateRepeatIndicator(mode);

      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if (msgString != null && msgString.length() > 0)
         showToast(msgString);
   } // End setRepeatMode() method
   
   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Creates and shows a confirmation dialog box.
   ///
   /// \param msg The dialog's message
   /// \param onClickListener A OnClickListener object for the button responses
   /// \param onCancelListener A OnCancelListener object for Cancel event response
   /////////////////////////////////////////////////////////////////////////////////////////
   private void showConfirmDialog(String msg, DialogInterface.OnClickListener onClickListener, 
                                  DialogInterface.OnCancelListener onCancelListener)
   {
      new android.support.v7.app.AlertDialog.Builder(this)
         .setMessage(msg)
         .setPositiveButton(android.R.string.ok, onClickListener)
         .setNegativeButton(android.R.string.cancel, onClickListener)
         .setOnCancelListener(onCancelListener)
         .create()
         .show();
   } // End showConfirmDialog() method
   
   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Show the Play button or the Pause button depending on current playing status.
   /// 
   /// \param playing Set to *true* if playing, *false* if paused
   /////////////////////////////////////////////////////////////////////////////////////////
   private void updatePlayPauseButtons(boolean playing)
   {
      // Exactly one of Play and Pause is visible. Pause is shown only when playing and the service
      // is on this playlist.
      boolean isPlaying = playing && isPlayingQueue();
      
      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);
      if (playButton != null)
      {
         if (isPlaying)
            playButton.setVisibility(View.GONE);
         else
            playButton.setVisibility(View.VISIBLE);
      }
      
      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);
      if (pauseButton != null)
      {
         if (isPlaying)
            pauseButton.setVisibility(View.VISIBLE);
         else
            pauseButton.setVisibility(View.GONE);
      }
   } // End updatePlayPauseButtons() method
   
   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Tells whether a cached file exists for a cache file name.
   ///
   /// \param fileName The cached file's name
   ///
   /// \return Returns *true* if the cache service has the file on disk
   /////////////////////////////////////////////////////////////////////////////////////////
   private boolean cachedFileExists(String fileName)
   {
      // Returns false without a bound cache service, or for a null or empty name, before any path
      // is built.
      return cacheService != null && fileName != null && fileName.length() > 0 &&
         new File(cacheService.getItemPath(fileName)).exists();
   } // End cachedFileExists() method
   
   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Runs a cache sync once both the cache service and the playlist are there, unless
   /// one is still running.
   /////////////////////////////////////////////////////////////////////////////////////////
   private void startCacheSync()
   {
      if (cacheService != null && playlist != null && (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED))
      {
         cacheTask = new CacheSyncTask();
         cacheTask.activity = this;
         cacheTask.execute();
      }
   } // End startCacheSync() method
   
   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Tells whether a string is different from the last bad one we got.
   ///
   /// \param html The string to check
   ///
   /// \return Returns true if html is non-null and different from lastBadHtml
   /////////////////////////////////////////////////////////////////////////////////////////
   private boolean isDifferentFromLastHtml(String html)
   {
      // lastBadHtml is the URI of the last stream whose info lookup failed. A null argument counts
      // as not different.
      if (html != null && !html.equals(lastBadHtml))
         return true;
      
      return false;
   } // End isDifferentFromLastHtml() method
   
   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Requests system write settings permission
   ///
   /// Displays a dialog with a rationale for the permission. If the user confirms, launches
   /// the settings activity to grant the permission.
   ///
   /// \param type The request type: 1 ringtone, 2 notification sound, 3 alarm sound
   /// \param itemId The ID of the item (track) to set
   /////////////////////////////////////////////////////////////////////////////////////////
   private void requestWriteSettingsPermission(final int type, final int itemId)
   {
      permissionRequestCode = type;
      permissionItemId = itemId;
      
      final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
      {
         @Override
         public final void onClick(DialogInterface dialog, int i)
         {
            switch (i)
            {
               case DialogInterface.BUTTON_POSITIVE:
                  // Launch the activity to request the permission
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS); 
                  intent.setData(Uri.parse("package:com.ZenbeRel.QiroaahMummarLengkap")); 
                  // The package: URI opens this app's own write-settings page, so it must carry
                  // the application's package name. Request code 50 is matched in
                  // onActivityResult.
                  startActivityForResult(intent, 50);   
                  break;
               
               case DialogInterface.BUTTON_NEGATIVE:
               default:
                  permissionRequestCode = -1;
                  permissionItemId = -1;
                  break;
            }
         }
      };
      
      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
      {
         @Override
         public final void onCancel(DialogInterface dialog)
         {
            permissionRequestCode = -1;
            permissionItemId = -1;
         }
      };
      
      showConfirmDialog(getString(R.string.write_settings_permission_request), dialogClickListener, cancelListener);
   } // End requestWriteSettingsPermission() method

   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Shows a short toast message, reusing one toast instance.
   /// 
   /// \param text The text to display in the toast
   /////////////////////////////////////////////////////////////////////////////////////////
   private void showToast(String text)
   {
      if (text != null && text.length() > 0)
      {
         // One Toast is reused, so a new message replaces the one on screen instead of queueing
         // behind it.
         if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         
         if (toast != null)
         {
            toast.setText(text);
            toast.show();
         }
      }
   } // showToast() method
   
   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Applies a new theme color to the playback bar's views.
   /// 
   /// \param color The new theme color, or -1 to use the toolbar theme's color
   /////////////////////////////////////////////////////////////////////////////////////////
   private void applyThemeColor(int color)
   {
      // A color of -1 means "use the toolbar theme's text color". -1 is also the int value of
      // opaque white (0xFFFFFFFF), so passing white takes the theme path too. If the theme has no
      // toolbar_theme attribute, accentColor keeps its previous value.
      if (color == -1)
      {
         final int id = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
         if (id != 0)
         {
            color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, id));
            accentColor = color;
         }
      }
      else
         accentColor = color;
      // The indicator color defaults to the accent color and is replaced by the swatch's indicator
      // color when a toolbar theme exists.
      controlColor = accentColor;
      
      final int id = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (id != 0)
         controlColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, id), accentColor);
      
      ImageView iv = (ImageView)findViewById(R.id.play); 
      if (iv != null)
         iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      iv = (ImageView)findViewById(R.id.pause); 
      if (iv != null)
         iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      
      TextView tv = (TextView)findViewById(R.id.track_title); 
      if (tv != null)
         tv.setTextColor(accentColor);
      tv = (TextView)findViewById(R.id.time_current); 
      if (tv != null)
         tv.setTextColor(accentColor);
      
      iv = (ImageView)findViewById(R.id.prev); 
      if (iv != null)
         iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      iv = (ImageView)findViewById(R.id.next); 
      if (iv != null)
         iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      
      iv = (ImageView)findViewById(R.id.indicator_shuffle);
      if (iv != null)
         iv.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
      iv = (ImageView)findViewById(R.id.indicator_repeat);
      if (iv != null)
         iv.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
      
      tv = (TextView)findViewById(R.id.time_total);
      if (tv != null)
         tv.setTextColor(accentColor); 

   } // End applyThemeColor() method
   
   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Set a ringtone, notification, or alarm.
   /// 
   /// \param itemId The ID of the item to set as the ringtone
   /// \param type The type of ringtone to set; one of TYPE_RINGTONE, TYPE_NOTIFICATION,
   /// or TYPE_ALARM
   /////////////////////////////////////////////////////////////////////////////////////////
   private void setAsRingtone(final int itemId, final int type)
   {
      // Don't allow setting a ringtone when external storage is not available (mounted)
      if (!(isExternalStorageMounted()))
      {
         // Checks run in this order: storage mounted, playlist present, valid index, not a live
         // stream, then telephony for the ringtone type only. Each failure shows a long toast and
         // stops.
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
         return;
      }
      
      if (playlist != null)
      {
         AudioItem item = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
         if (item != null)
         {
            if (item.type.isLiveStream())
            {
               Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                  getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
               return;
            }

            // Don't set the ringtone if we're not a phone
            if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
            {
               Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               return;
            }      
            
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
         }
         else
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
      else
      {
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }      
   } // End setAsRingtone() method
   
   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Sets the total seek position time for the current track.
   /// 
   /// \param str The track's total time as a string (e.g. "1:23")
   /////////////////////////////////////////////////////////////////////////////////////////
   private void setTotalTimeText(String str)
   {
      if (totalTimeView == null)
         totalTimeView = (TextView)findViewById(R.id.time_total);
      
      if (totalTimeView != null)
         totalTimeView.setText(str);
      
   } // End setTotalTimeText() method
   
   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Plays the track at the specified index.
   ///
   /// \param index The index of the track to play
   /////////////////////////////////////////////////////////////////////////////////////////
   private void playTrackAt(int index)
   {
      // The current index is set before the playlist is pushed, so the service receives a list
      // already pointing at the chosen track. Nothing is sent unless the adapter has an item at
      // index and the service reference is set.
      if (playlist != null)
         playlist.setCurrentIndex(index);
      
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      AudioItem item = (adapter != null ? adapter.getItem(index) : null);
      if (item != null && audioService != null)
      {
         // Update the playlist in the service
         audioService.setPlaylist(playlist);
         audioService.errorCount = 0;
         audioService.setResumePending(false);
         
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", index);
         startService(intent);

         trackTitleView = null;
         
         // If the service is not yet bound
         if (!serviceConnected)
         {
            serviceBindRequested = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
            return;
         }

         updatePlaybackUi();
      }
   } // End playTrackAt() method
   
   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Sets the current seek position time for the current track.
   /// 
   /// \param str The track's current time as a string (e.g. "1:23")
   /////////////////////////////////////////////////////////////////////////////////////////
   private void setCurrentTimeText(String str)
   {
      if (currentTimeView == null)
         currentTimeView = (TextView)findViewById(R.id.time_current);
      
      if (currentTimeView != null)
         currentTimeView.setText(str);
      
   } // End setCurrentTimeText() method
   
   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Returns a prefix for analytics event names for this activity.
   /// 
   /// \return Returns the prefix
   /////////////////////////////////////////////////////////////////////////////////////////
   private static String getBroadcastPrefix()
   {
      // Evaluates to "audio_event".
      return ("Audio".toLowerCase() + "_event");
   } // End getBroadcastPrefix() method
   
   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Gets a name for a ringtone/notification or alarm sound type.
   /// 
   /// \param type The type; one of TYPE_RINGTONE, TYPE_NOTIFICATION, or TYPE_ALARM
   ///
   /// \return Returns a string giving the name of the type, such as "ringtone"
   /////////////////////////////////////////////////////////////////////////////////////////
   private String getRingtoneTypeName(int type)
   {
      int typeName;
      
      switch (type)
      {
         case RingtoneManager.TYPE_RINGTONE:
            typeName = R.string.ringtone;
            break;
        
         case RingtoneManager.TYPE_NOTIFICATION:
            typeName = R.string.notification_sound;
            break;
            
         case RingtoneManager.TYPE_ALARM:
            typeName = R.string.alarm_sound;
            break;
            
         default:
            // Only the three RingtoneManager types above are valid, and every caller passes one of
            // them.
            throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
      }
      
      return getString(typeName);
   } // End getRingtoneTypeName() method
   
   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Sets the currently playing track's title.
   /// 
   /// \param str The new title string
   /////////////////////////////////////////////////////////////////////////////////////////
   private void setTrackTitle(String str)
   {
      // statusText is kept even when the view isn't found. onSaveInstanceState stores it, and
      // other code compares it with no_track.
      statusText = str;
      
      if (trackTitleView == null)
         trackTitleView = (TextView)findViewById(R.id.track_title);
      
      if (trackTitleView != null)
         trackTitleView.setText(str);
      
   } // End setTrackTitle() method
   
   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Calls PlaylistManager to expand the playlist.
   /////////////////////////////////////////////////////////////////////////////////////////
   private void expandPlaylist()
   {
      Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223090.PlaylistManager.action.EXPAND",
         null, getApplicationContext(), Audio223090_PlaylistManager.class);
      
      // Create our playlist and hand it to PlaylistManager
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      // The same id is used for the list built directly in onCreate.
      builder.name = "Audio223090/playlist_4";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.activityClassName = getClass().getName();
      // The playlist template is handed over statically and must be set before startService. The
      // manager builds the list from the four track arrays and saves it after expanding.
      Audio223090_PlaylistManager.setLastPlaylist(builder.build());
      
      intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio223090_track_files);
      intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio223090_track_titles);
      intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio223090_track_descriptions);
      intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio223090_track_types);
      
      intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", "Audio223090_playlist.json");
      intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      
      startService(intent);
      
      // Stopped when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
      startRefreshAnimation();
   } // End expandPlaylist() method
   
   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Updates the displayed playlist to reflect the current playlist.
   /////////////////////////////////////////////////////////////////////////////////////////
   private void refreshPlaylistView()
   {      
      if (recyclerView == null)
         return;
      
      // The adapter is created once. Later playlists reach it through setPlaylist.
      if (recyclerView.getAdapter() == null)
      {
         // Set up the playlist adapter with this activity's list row layout
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
            playlist, R.layout.audio_list_row_audio223090));
      }
      else
      {
         final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
         if (adapter != null)
            adapter.setPlaylist(playlist);
      }
      
      restoreListScroll();
      startCacheSync();
      
      if (playlist != null && audioService != null)
      {
         if (autoPlayTrack >= 0)
         {
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            // Auto-play starts only if the service is stopped, or paused on another playlist, so
            // playback of this list is never interrupted. autoPlayTrack is consumed whether or not
            // it played.
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
               playTrackAt(autoPlayTrack);
            autoPlayTrack = -1;
         }
         else
         {
            if (!autoPlayPending)
               return;
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
               playTrackAt(0);
         }
         autoPlayPending = false;
      }

   } // End refreshPlaylistView() method
   
   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Retrieves and returns this activity's shared preferences.
   /// 
   /// \return Returns a SharedPreferences reference if successful, otherwise null.
   /////////////////////////////////////////////////////////////////////////////////////////
   private SharedPreferences getPrefs()
   {
      // This file name is fixed rather than per activity, unlike getPreferences in saveListScroll,
      // so the shuffle and repeat modes are shared by every activity that uses it.
      final String prefsName = "com.ZenbeRel.QiroaahMummarLengkap.AudioActivity";
      SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
      return prefs;
   } // End getPrefs() method
   
   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Gets our playlist's repeat mode.
   /// 
   /// \return Returns the repeat mode
   /////////////////////////////////////////////////////////////////////////////////////////
   private Playlist.RepeatMode getRepeatMode()
   {
      Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
      // loadSavedRepeatMode returns null only when getPrefs gives no preferences object. Otherwise
      // the saved value wins over the playlist's and the service's modes.
      if (repeatMode == null)
      {
         if (playlist != null)
            repeatMode = playlist.repeatMode;
         else
         if (audioService != null)
            repeatMode = audioService.getRepeatMode();
         else
            repeatMode = Playlist.RepeatMode.OFF;
      }
      return repeatMode;
   } // End getRepeatMode() method

   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Gets our playlist's shuffle mode.
   /// 
   /// \return Returns the shuffle mode
   /////////////////////////////////////////////////////////////////////////////////////////
   private Playlist.ShuffleMode getShuffleMode()
   {
      Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
      if (shuffleMode == null)
      {
         if (playlist != null)
            shuffleMode = playlist.shuffleMode;
         else
         if (audioService != null)
            shuffleMode = audioService.getShuffleMode();
         else
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
      return shuffleMode;
   } // End getShuffleMode() method

   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Loads this activity's repeat mode from preferences.
   /// 
   /// \return Returns the repeat mode
   /////////////////////////////////////////////////////////////////////////////////////////
   private Playlist.RepeatMode loadSavedRepeatMode()
   {
      Playlist.RepeatMode repeatMode = null;
      SharedPreferences prefs = getPrefs();
      // valueOf throws if the stored string is not a constant name. With the OFF default, this
      // returns non-null whenever prefs exist.
      if (prefs != null)
         repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      return repeatMode;
   } // End loadSavedRepeatMode() method

   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Loads this activity's shuffle mode from preferences.
   /// 
   /// \return Returns the shuffle mode
   /////////////////////////////////////////////////////////////////////////////////////////
   private Playlist.ShuffleMode loadSavedShuffleMode()
   {
      Playlist.ShuffleMode shuffleMode = null;
      SharedPreferences prefs = getPrefs();
      // Same rule as the repeat mode: a stored name that is not a ShuffleMode constant makes
      // valueOf throw.
      if (prefs != null)
         shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      return shuffleMode;
   } // End loadSavedShuffleMode() method

   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Restores the saved main recycler view's list scroll position.
   /////////////////////////////////////////////////////////////////////////////////////////
   private void restoreListScroll()
   {
      final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
         int firstVisible = prefs.getInt("listIndex", 0);
         
         if (layoutManager != null)
            layoutManager.scrollToPosition(firstVisible);
      }
   } // End restoreListScroll() method
   
   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Persists the main recycler view's list scroll position.
   /////////////////////////////////////////////////////////////////////////////////////////
   private void saveListScroll()
   {
      int firstVisible;

      if (layoutManager != null)
      {
         firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (firstVisible == RecyclerView.NO_POSITION)
            firstVisible = 0; // Handle no visible items
         
         // These are per-activity preferences, separate from the file in getPrefs. listIndex is
         // read back by restoreListScroll.
         final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null)
         {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
               editor.putInt("listIndex", firstVisible);
               if (playlist != null)
               {
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   } // End saveListScroll() method
   
   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Tells whether or not the player is using the current playlist.
   ///
   /// \return Returns *true* if the player is using the active playlist, otherwise *false*.
   /////////////////////////////////////////////////////////////////////////////////////////
   private boolean isPlayingQueue()
   {
      if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()))
         return true;
      else
         return false;
   } // End isPlayingQueue() method
   
   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Determines whether the app may alter system settings, such as for setting a
   /// ringtone, notification sound, or alarm sound.
   /// 
   /// \return Returns *true* if system settings are writable, *false* otherwise
   /////////////////////////////////////////////////////////////////////////////////////////
   private boolean canWriteSettings()
   {
      // Before Android 6.0 (API 23) there is no runtime grant for this, so writing is treated as
      // allowed.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
         return Settings.System.canWrite(this);
      else
         return true;
   } // End canWriteSettings() method
   
   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Determines whether the device supports telephony.
   /// 
   /// \return Returns *true* if telephony is available, otherwise *false*
   /////////////////////////////////////////////////////////////////////////////////////////
   private boolean hasTelephony()
   {
      // Telephony is assumed present when no TelephonyManager is returned. Only PHONE_TYPE_NONE
      // counts as absent.
      boolean has = true;
      
      TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
         has = false;
      
      return has;
   } // End hasTelephony() method
   
   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Checks the Environment reported state of the external storage on the device.
   /// 
   /// \return Returns *true* if it is mounted, otherwise *false*
   /////////////////////////////////////////////////////////////////////////////////////////
   private static boolean isExternalStorageMounted()
   {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   } // End isExternalStorageMounted() method
   
   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Starts the refresh item's animation, or remembers to start it once the options
   /// menu's refresh item exists.
   /////////////////////////////////////////////////////////////////////////////////////////
   private void startRefreshAnimation()
   {
      // Before onCreateOptionsMenu has set refreshItem, only the flag is set. onCreateOptionsMenu
      // calls this again, and the flag survives recreation through the saved state.
      boolean startWhenReady = true;
      
      if (refreshItem != null)
      {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
         startWhenReady = false;
      }
      
      startProgressWhenReady = startWhenReady;
   } // End startRefreshAnimation() method
   
   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Stop the toolbar refresh animation.
   /////////////////////////////////////////////////////////////////////////////////////////
   private void stopRefreshAnimation()
   {
      if (refreshItem != null)
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      
      startProgressWhenReady = false;
   } // End stopRefreshAnimation() method

   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Updates the playback bar UI. 
   /////////////////////////////////////////////////////////////////////////////////////////
   private void updatePlaybackUi()
   {
      // Looked up on every call, because onStop sets seekBar to null.
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null)
      {
         // With no service, or with the service on another playlist, the bar shows an idle state:
         // disabled, 0:00 times and the no_track title.
         if (audioService == null || !isPlayingQueue())
         {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         else
         {
            seekBar.setEnabled(true);
        
            if (audioService.isPrepared())
            {
               seekBar.setMax(audioService.getDuration());

               // The service's title replaces the shown one only when no title is set yet or it is
               // no_track, so a title set by a broadcast is kept.
               if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                  setTrackTitle(audioService.getNowPlayingText());
            
               int position = audioService.getCurrentPosition();
               if (position != -1)
               {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
               }
               else
               {
                  seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
               }

               int duration = audioService.getDuration();
               setTotalTimeText((duration != -1 ? TimeFormatter.format(duration) : "0:00"));
               if (audioService.isPlaying())
                  seekBar.postDelayed(progressUpdater, 1000L);
            }
            else
            {
               seekBar.setProgress(0);
            }

            // The listener is replaced on each call. A seek reaches the service only while it
            // plays this playlist; the time text follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               @Override
               public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
               {
                  if (fromUser && audioService != null)
                  {
                     if (isPlayingQueue())
                        audioService.seekTo(progress);
                     
                     setCurrentTimeText(TimeFormatter.format(progress));
                  }               
               } // End onProgressChanged() method

               @Override
               public final void onStartTrackingTouch(SeekBar seekBar) {}

               @Override
               public final void onStopTrackingTouch(SeekBar seekBar) {}

            }); // End OnSeekBarChangeListener class
            
            updatePlayPauseButtons(audioService.isPlaying());
         }
      }
   } // End updatePlaybackUi() method
   
   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Saves the current playlist to file.
   /////////////////////////////////////////////////////////////////////////////////////////
   private void savePlaylist()
   {
      Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223090.PlaylistManager.action.SAVE",
         null, this, Audio223090_PlaylistManager.class);
      intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", "Audio223090_playlist.json");
      
      // Store the playlist statically so the PlaylistManager can pick it up
      Audio223090_PlaylistManager.setLastPlaylist(playlist);
      
      startService(intent);
   } // End savePlaylist() method
   
   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Stops blinking the current time and leaves it visible.
   /////////////////////////////////////////////////////////////////////////////////////////
   private void stopBlinking()
   {
      if (blinker != null && currentTimeView != null)
      {
         blinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   } // End stopBlinking() method
   
   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Matches a newly loaded playlist's current track with the service's and hands
   /// the playlist to the audio service.
   ///
   /// \param newPlaylist The newly loaded playlist
   /////////////////////////////////////////////////////////////////////////////////////////
   private void syncServicePlaylist(Playlist newPlaylist)
   {
      if (audioService != null && newPlaylist != null)
      {
         final Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null)
         {
            Playlist.prepareComparison();
            
            // In both callers, playlist already points at newPlaylist here. When the service's
            // list differs in content from it but has the same identity (isSameAs), the service's
            // current track is carried into newPlaylist. A service list with another identity
            // returns here, and the service is left untouched.
            if (!servicePlaylist.isSame(playlist))
            {
               if (!servicePlaylist.matches(newPlaylist))
                  return;
               
               // The service's own index is kept if it still names the item the service is
               // playing. Otherwise the item is searched by identity, then by URI. A result of -1
               // fails isValidIndex and leaves newPlaylist's current index as it was.
               int index = servicePlaylist.getCurrentIndex();
               if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
               {
                  // Look for the service's current item in the new playlist
                  AudioItem item = audioService.getCurrentItem();
                  if (item != null)
                  {
                     index = newPlaylist.indexOf(item);
                     if (index == -1)
                        index = newPlaylist.indexOfUri(item.uri);
                  }
                  else
                     index = -1;
               }
               
               if (newPlaylist.isValidIndex(index))
                  newPlaylist.setCurrentIndex(index);
            }
            
            newPlaylist.playerState = audioService.getState();
         }
         
         // Also reached when the service had no playlist at all, so in that case the new list is
         // assigned with no matching.
         audioService.setPlaylist(newPlaylist);
         audioService.errorCount = 0;
      }
   } // End syncServicePlaylist() method
   
   ////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Sets this activity's content view layout.
   ////////////////////////////////////////////////////////////////////////////////////////
   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   } // End setContentView method
   
   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Handles broadcasts from the ringtone service.
   /////////////////////////////////////////////////////////////////////////////////////////
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         
         if (!"com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_SET".equals(action))
         {
            "com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.ERROR".equals(action);
         }
      } // End onReceive
      
   } // End SetRingtoneReceiver class
   
   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Handles broadcasts from the playlist manager service.
   /////////////////////////////////////////////////////////////////////////////////////////
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         
         // If the playlist was loaded successfully
         if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223090.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Whether the service is using our playlist or none
            boolean reassign = (audioService != null && (audioService.getPlaylist() == null ||
                                                         audioService.getPlaylist().matches(playlist)));
            
            // Keep the user's shuffle and repeat modes
            final Playlist.RepeatMode currentRepeatMode = getRepeatMode();
            final Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
            
            // reassign and the two modes above are read before playlist is replaced, because
            // reassign compares the service's list with the old playlist. The loaded list takes
            // the user's current modes rather than the ones stored with it.
            Playlist loadedPlaylist = Audio223090_PlaylistManager.getLastPlaylist();
            if (loadedPlaylist != null)
            {
               playlist = loadedPlaylist;
               playlist.repeatMode = currentRepeatMode;
               playlist.shuffleMode = currentShuffleMode;
               
               syncServicePlaylist(playlist);
               
               // Show the newly loaded playlist and update shuffle and repeat modes
               refreshPlaylistView();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               
               // Save the updated playlist to file 
               savePlaylist();
               
               // The service takes the new list only if it had none, or if it was on the old
               // version of this list.
               if (reassign)
               {
                  audioService.setPlaylist(playlist);
                  audioService.errorCount = 0;
               }               
               
               updatePlaybackUi();
               if (audioService != null && isPlayingQueue() &&
                   audioService.getState() == AudioService.PlaybackState.Paused)
               {
                  if (blinker != null)
                     blinker.start();
               }
            }
            return;
         }

         // If no playlist file was available to load
         if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // No saved playlist file was found, so the list is built by expanding the resource
            // arrays.
            expandPlaylist();
            return;
         }

         // If the playlist was expanded
         if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223090.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // As with PLAYLIST_LOADED, reassign is decided against the old playlist before it is
            // replaced. The expanded list is not saved here, because expandPlaylist asks the
            // manager to save after expanding.
            boolean reassign = (audioService != null && (audioService.getPlaylist() == null ||
                                                         audioService.getPlaylist().matches(playlist)));
            
            final Playlist.RepeatMode currentRepeatMode = getRepeatMode();
            final Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
            final Playlist newPlaylist = Audio223090_PlaylistManager.getLastPlaylist();
            if (newPlaylist != null)
            {
               playlist = newPlaylist;
               playlist.repeatMode = currentRepeatMode;
               playlist.shuffleMode = currentShuffleMode;
               
               syncServicePlaylist(playlist);
               
               // Show the newly loaded playlist and update shuffle and repeat indicators
               refreshPlaylistView();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               
               if (reassign)
               {
                  audioService.setPlaylist(playlist);
                  audioService.errorCount = 0;
               }               
            }
            
            stopRefreshAnimation();
            return;
         }

         // Only the ERROR action enters this block, because PLAYLIST_SAVED is excluded by the
         // first test.
         if (!"com.ZenbeRel.QiroaahMummarLengkap.Audio223090.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
             "com.ZenbeRel.QiroaahMummarLengkap.Audio223090.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String statusString = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.STATUS");
            if (statusString != null)
            {
               // STATUS must name a PlaylistStatus constant, or valueOf throws. Only
               // ERROR_EXPANDING needs handling, and it ends the refresh animation started by
               // expandPlaylist.
               PlaylistStatus loadStatus = PlaylistStatus.valueOf(statusString);
              
               switch (loadStatus)
               {  
                  case ERROR_EXPANDING:
                     stopRefreshAnimation();
                     break;

                  default:
                     break;
               }
            }
         }
         
      } // End onReceive() method
      
   } // End PlaylistManagerReceiver class
   
   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Handles broadcasts from the audio cache service.
   /////////////////////////////////////////////////////////////////////////////////////////
   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
      
   } // End AudioCacheServiceReceiver class
   
   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Handles broadcasts from the audio service.
   /////////////////////////////////////////////////////////////////////////////////////////
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         // Ignore updates if not using the active playlist
         if (!isPlayingQueue())
            return;
      
         if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED".equals(action))
         {
            // valueOf throws if the STATE extra is missing or is not a PlaybackState constant
            // name.
            String stateString = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.STATE");
            intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
            
            // Update music controls as needed
            final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
            switch (state)
            {
               case Preparing:
                  if (audioService != null)
                     setTrackTitle(audioService.getNowPlayingText());
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  if (seekBar != null)
                     seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
                  break;

               case Stopped:
                  // Seek bar and time display
                  if (seekBar == null)
                     seekBar = (SeekBar)findViewById(R.id.seekbar);
                  if (seekBar != null)
                     seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
                  
                  updatePlayPauseButtons(false);
                  stopBlinking();
                  
                  // And title
                  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                     setTrackTitle("");
                  // On stop, the title is blanked rather than set to no_track, unless it already
                  // shows no_track.
                  break;

               case Playing:
                  updatePlaybackUi();
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  break;

               case Paused:
                  updatePlayPauseButtons(false);
                  if (blinker != null)
                     blinker.start();
                  break;

               default:
                  break;
            }

            // Update the visible list because the currently playing icon took effect
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            // Refreshing every row updates the now-playing mark on whichever row carries it.
            if (adapter != null)
               adapter.notifyDataSetChanged();
            return;
         } // End STATE_CHANGED if

         if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED".equals(action))
         {
            if (seekBar != null)
            {
               final int position = intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
            }
            return;
         } // End POSITION_CHANGED if

         if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String content = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.NOW_PLAYING_TEXT");
            // Empty text shows no_track. Non-empty text is blanked while the service is stopped,
            // matching the Stopped case above.
            if (content == null || content.length() == 0)
               content = getString(R.string.no_track);
            else
            if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                statusText != null && !statusText.equals(getString(R.string.no_track)))
               content = "";
            setTrackTitle(content);
            return;
         }

         // Only the ERROR action enters this block; TRACK_CHANGED falls through with no effect.
         if (!"com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED".equals(action) &&
             "com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR".equals(action))
         {
            String msg = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.ERROR_MESSAGE");
            if (msg != null)
               setTrackTitle(msg);
         } // End ERROR if
         
      } // End onReceive() method
      
   } // End AudioServiceReceiver class
   
   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Syncs the playlist items' cache states with the cache service.
   /////////////////////////////////////////////////////////////////////////////////////////
   final class CacheSyncTask extends AsyncTask
   {
      /**
       * Must be set before execute(). doInBackground reads the activity's playlist and service
       * fields from the worker thread.
       */
      Audio223090 activity;
      
      @Override
      protected final Object doInBackground(Object[] args)
      {
         boolean changed = false;
         final Playlist playlist = activity.playlist;
         final AudioService audioService = activity.audioService;
         
         if (playlist != null && activity.cacheService != null)
         {
            final boolean allowPin = CachePolicy.isCachingEnabled();
            final boolean allowMark = CachePolicy.isAutoDownloadEnabled();
            
            if (audioService != null)
            {
               final boolean isPlayingQueue = playlist.matches(audioService.getPlaylist());
               // When the service plays another list, currentItem is AudioItem.empty(). Every use
               // of isCurrentTrack below is gated by isPlayingQueue.
               final AudioItem currentItem = isPlayingQueue ? audioService.getCurrentItem() : AudioItem.empty();
               final int playlistItemCount = playlist.size();
               
               for (int i = 0; i < playlistItemCount && !isCancelled(); i++)
               {
                  AudioItem item = playlist.getItem(i);
                  if (item != null)
                  {
                     String unescapedUri = item.uri;
                     final boolean isCurrentTrack = item.matches(currentItem);
                     
                     // If the item is already cached
                     if (activity.cacheService.isItemAvailable(unescapedUri))
                     {
                        CacheItem cacheItem = activity.cacheService.getItem(unescapedUri);

                        // A pinned entry stays pinned only while pinning is allowed and its cached
                        // file is still on disk.
                        if (cacheItem.downloaded)
                        {
                           if (!(allowPin && activity.cachedFileExists(cacheItem.fileName)))
                           {
                              activity.cacheService.setItemFlag(unescapedUri, false);
                              changed = true;
                           }
                        }
                        else
                        if (cacheItem.status == CacheItem.CacheState.DOWNLOADED)
                        {
                           // An unpinned DOWNLOADED entry becomes pinned if pinning is allowed and
                           // the file exists. Otherwise its state drops to NONE.
                           if (allowPin && activity.cachedFileExists(cacheItem.fileName))
                              activity.cacheService.setItemFlag(unescapedUri, true);
                           else
                              activity.cacheService.setItemStatus(unescapedUri, CacheItem.CacheState.NONE);
                           changed = true;
                        }
                  
                        CacheItem.CacheState state = cacheItem.status;

                        // A QUEUED entry starts downloading only when auto-download is allowed and
                        // the item is downloadable and not a live stream.
                        if (allowMark && state == CacheItem.CacheState.QUEUED)
                        {
                           if (item.isCacheable() && !item.type.isLiveStream())
                              activity.cacheService.download(item.uri);
                        }
                        else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                 (!isPlayingQueue || !isCurrentTrack))
                        {
                           // A PLAYING or STREAMING mark left on any track other than the
                           // service's current one is reset to STOPPED.
                           activity.cacheService.setItemStatus(unescapedUri, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }
                          
                     // The current track mirrors the player: STREAMING or PLAYING while playing,
                     // PAUSED while paused. When stopped, its state is left as is and changed is
                     // not set.
                     if (isPlayingQueue && isCurrentTrack)
                     {
                        if (audioService.isPlaying())
                        {
                           if (audioService.isStreaming())
                              activity.cacheService.setItemStatus(unescapedUri, CacheItem.CacheState.STREAMING); 
                           else
                              activity.cacheService.setItemStatus(unescapedUri, CacheItem.CacheState.PLAYING); 
                        }
                        else
                        {
                           if (!audioService.isPaused())
                              continue;
                           activity.cacheService.setItemStatus(unescapedUri, CacheItem.CacheState.PAUSED); 
                        }
                        changed = true;
                     }
                  }
               }
            }
            else
            {
               // Without an audio service, only the pin reconciliation runs, and playback states
               // are left alone.
               final int playlistItemCount = playlist.size();
               
               for (int i = 0; i < playlistItemCount && !isCancelled(); i++)
               {
                  AudioItem item = playlist.getItem(i);
                  if (item != null)
                  {
                     String unescapedUri = item.uri;
                     if (activity.cacheService.isItemAvailable(unescapedUri))
                     {
                        CacheItem cacheItem = activity.cacheService.getItem(unescapedUri);
                        if (cacheItem.downloaded)
                        {
                           if (allowPin && activity.cachedFileExists(cacheItem.fileName))
                              continue;
                           activity.cacheService.setItemFlag(unescapedUri, false);
                        }
                        else
                        {
                           if (cacheItem.status != CacheItem.CacheState.DOWNLOADED)
                              continue;
                           if (allowPin && activity.cachedFileExists(cacheItem.fileName))
                              activity.cacheService.setItemFlag(unescapedUri, true);
                           else
                              activity.cacheService.setItemStatus(unescapedUri, CacheItem.CacheState.NONE);
                        }
                        changed = true;
                     }
                  }
               }
            }
         }
         else if (playlist != null)
         {
            AudioCacheService service = activity.cacheService;
         }
         
         return changed;
      }
      
      @Override
      protected final void onCancelled()
      {
      }
      
      @Override
      protected final void onPostExecute(Object result)
      {
         Boolean changed = (Boolean)result;
         
         // The adapter is refreshed only if some entry changed and the task was not cancelled.
         if (!isCancelled() && changed && activity.recyclerView != null)
         {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
      }
      
   } // End CacheSyncTask class
   
   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Called when the activity is starting.
   ///
   /// \param savedInstanceState *Bundle* containing the activity's previously saved state
   ///   or *null* if no state was saved
   /////////////////////////////////////////////////////////////////////////////////////////
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      broadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Audio223090_activity_title);
      
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if (stub != null)
      {
         stub.setLayoutResource(R.layout.music_controls);
         // NO_ID keeps the id set in the music_controls layout on the inflated view instead of
         // overriding it.
         stub.setInflatedId(ViewStub.NO_ID);
         if (stub.inflate() == null)
            stub.setVisibility(View.GONE);
      }
      
      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);
      if (playButton != null)
         playButton.setOnClickListener(this);
      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);
      if (pauseButton != null)
         pauseButton.setOnClickListener(this);
      
      ImageButton iv = null; 
      iv = (ImageButton)findViewById(R.id.prev);
      if (iv != null)
         iv.setOnClickListener(this);
      iv = (ImageButton)findViewById(R.id.next);
      if (iv != null)
         iv.setOnClickListener(this);
      iv = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (iv != null)
         iv.setOnClickListener(this);
      iv = (ImageButton)findViewById(R.id.indicator_repeat);
      if (iv != null)
         iv.setOnClickListener(this);

      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);         
      
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      
      if (themeColor == -1)
         themeColor = AppNames.getAppNameResId(this);
      
      // True if the track info dialog is showing or its info is being fetched
      boolean isDialog = false;

      // If we are being re-created after being destroyed
      if (savedInstanceState != null)
      {
         // These keys must match the ones written in onSaveInstanceState, including "LastBad7Html"
         // and "GettingTrackInfo".
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         isDialog = showingTrackInfo;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingItem != null)
            isDialog = true;
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null)
            setTrackTitle(statusText);
         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      
      // If we were launched with an intent
      Intent intent = getIntent();
      if (intent != null && savedInstanceState == null)
      {
         // AutoPlayTrack is a track index, and -1 means no auto-play. It is consumed when the
         // service connects or when the playlist view is refreshed with the service present.
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      
      // By default we don't autoplay the first track
      autoPlayPending = false;

      // If the playlist manager is already loading or expanding, no new request is made. Its
      // broadcast to PlaylistManagerReceiver delivers the playlist.
      if (!Audio223090_PlaylistManager.isLoadingOrExpanding(this))
      {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio223090_track_types, R.array.Audio223090_track_files);
         
         if (playlistExpandable)
         {
            needRefreshAction = true;
            // 86400000 ms is 24 hours (24 × 60 × 60 × 1000). When restored with the track info
            // dialog open or its info being fetched, the limit is 0.
            final long maxAge = (!showingTrackInfo && !isDialog ? 86400000L : 0L); // 24 hours
            loadPlaylistIfStale(maxAge);
         }
         else
         {
            // Set up the playlist with the local file resource IDs
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.name = "Audio223090/playlist_4";
            Playlist.PlaylistBuilder itemsBuilder = builder.fromResources(this, R.array.Audio223090_track_files,
               R.array.Audio223090_track_titles, R.array.Audio223090_track_descriptions,
               R.array.Audio223090_track_types);
            itemsBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            itemsBuilder.shuffleMode = getShuffleMode();
            itemsBuilder.repeatMode = getRepeatMode();
            itemsBuilder.activityClassName = getClass().getName();
            playlist = itemsBuilder.build();
            refreshPlaylistView();
         }
      }
      else
      {
         // On a fresh start, the expandable flag is computed from the track arrays. After
         // recreation, the value saved in onSaveInstanceState is kept.
         if (savedInstanceState == null)
         {
            needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
               R.array.Audio223090_track_types, R.array.Audio223090_track_files);
         }
         
         if (Audio223090_PlaylistManager.isExpanding(this))
            startRefreshAnimation();
      }
       
      // Hardware volume keys adjust the music stream while this activity is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      
      AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
      
      // Retrieve the screen's rotation value
      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
         rotation = display.getRotation();

      applyThemeColor(-1);

   } // End onCreate() method

   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Create a dialog at the request of showDialog.
   ///
   /// \param id The unique ID of the dialog to be managed
   /////////////////////////////////////////////////////////////////////////////////////////
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog;
      
      switch (id)
      {
         // Dialog 2 is the track info dialog, and dialog 3 is the progress dialog shown while that
         // info is fetched. The fetch itself starts in onPrepareDialog each time dialog 3 is
         // shown.
         case 2: // Track info
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
               .setCancelable(true)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
               {
                  @Override
                  public final void onClick(DialogInterface dialog, int i)
                  {
                     showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener()
               {
                  @Override
                  public final void onCancel(DialogInterface dialog)
                  {
                     showingTrackInfo = false;
                  }
               })
               .create();
            break;
            
         case 3: // Getting track info dialog
            ProgressDialog pd = new ProgressDialog(this);
            dialog = pd;
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public final void onCancel(DialogInterface dialog)
               {
                  // Cancelling the progress dialog cancels the fetch and removes the dialog, so
                  // the next showDialog(3) builds and prepares a new one.
                  if (pendingTask != null)
                  {
                     pendingTask.cancel(true);
                     pendingTask = null;
                     pendingItem = null;
                     removeDialog(3);
                  }
               }
            });
            break;
            
         default:
            dialog = super.onCreateDialog(id);
            break;
      }
       
      return dialog;
   } // End onCreateDialog() method
   
   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Called when the options menu is first created.
   ///
   /// \param menu The options menu
   ///
   /// \return *true* if menu display was requested
   /////////////////////////////////////////////////////////////////////////////////////////
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
   
      // If the share option is shown as an action
      if (shareActionEnabled)
      {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null)
         {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null)
            {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
         menu.removeItem(R.id.share);
      
      // Only expandable playlists get the refresh item. A refresh requested before the menu
      // existed starts its animation here.
      if (needRefreshAction)
      {
         refreshItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady)
            startRefreshAnimation();
      }
      else
      {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }      
      
      return super.onCreateOptionsMenu(inflater, menu, false);
   } // End onCreateOptionsMenu() method
   
   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Called when the activity is going to be destroyed.
   /////////////////////////////////////////////////////////////////////////////////////////
   @Override
   public void onDestroy()
   {
      if (pendingTask != null)
      {
         pendingTask.cancel(true);
         pendingTask = null;
      }
      pendingItem = null;
      if (blinker != null)
      {
         blinker.stop();
      }
      audioService = null;
 
      super.onDestroy();
   } // End onDestroy() method
   
   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Called when an options menu item is selected.
   ///
   /// \param item The selected MenuItem
   ///
   /// \return *true* if the item was handled here
   /////////////////////////////////////////////////////////////////////////////////////////
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = false;
      
      switch (item.getItemId())
      {
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         
         case R.id.refresh:
            saveListScroll();
            expandPlaylist();
            getBroadcastPrefix();
            getActivityTitleForAnalytics();
            handled = true;
            break;
         
         case R.id.repeat_mode_all: 
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         
         case R.id.repeat_mode_off: 
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;
         
         case R.id.repeat_mode_single: 
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         
         case R.id.share:
         {
            String msg = "";
            
            // Once the service is prepared, its now-playing text and current item are used.
            // Otherwise the playlist's current item is described, and the app title is the last
            // fallback.
            if (audioService != null && audioService.isPrepared())
            {
               String title = audioService.getNowPlayingText();
               if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                  msg = getString(R.string.listening_to, title);
               
               AudioItem track = audioService.getCurrentItem();
               if (track != null && track.isRemote())
               {
                  if (msg.length() > 0)
                     msg += " ";
                  msg += track.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
               msg = describeItem(playlist.getCurrentItem()); 
            }
            
            if (msg.length() == 0)
               msg = getString(R.string.listening_to, AppNames.getAppName(this, themeColor));
            
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(intent);
            handled = true;
         }
         break;
         
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
         
         case R.id.shuffle_mode_on: 
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
         
         case R.id.stop:
            if (audioService != null)
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            handled = true;
            break;
            
         default:
            break;
      }
      
      return handled ? true : super.onOptionsItemSelected(item);
   } // End onOptionsItemSelected() method

   /////////////////////////////////////////////////////////////////////////////////////////
   /// Called when the activity is paused.
   /////////////////////////////////////////////////////////////////////////////////////////
   @Override
   public void onPause()
   {
      super.onPause();
      
      // Scroll position, player state and current track index are stored on every pause.
      saveListScroll();

      retainingConfig = false;
   } // End onPause() method
   
   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Called just before the dialog created by onCreateDialog is shown.
   /// 
   /// \param id The unique ID of the dialog to be managed
   /// \param d The dialog to be prepared
   /////////////////////////////////////////////////////////////////////////////////////////
   @Override
   protected void onPrepareDialog(int id, Dialog d)
   {
      super.onPrepareDialog(id, d);
      
      switch (id)
      {
         case 2: // Track info
            if (showingTrackInfo && trackInfoView != null)
            {
               TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
               if (tv != null)
               {
                  String text = trackInfoTitle;
                  if (text == null || text.length() == 0)
                     text = getString(R.string.track_has_no_title);
                  tv.setText(text);
               }
               
               // Each optional section (artist, album, year, Shoutcast, description) shows its
               // heading, divider line and text together only when the text is non-empty.
               // Otherwise all three are GONE.
               View heading = trackInfoView.findViewById(R.id.artist_heading);
               View line = trackInfoView.findViewById(R.id.artist_line);
               tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
               if (trackInfoArtist != null && trackInfoArtist.length() > 0)
               {
                  if (heading != null)
                     heading.setVisibility(View.VISIBLE);
                  if (line != null)
                     line.setVisibility(View.VISIBLE);
                  if (tv != null)
                  {
                     tv.setText(trackInfoArtist);
                     tv.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                     heading.setVisibility(View.GONE);
                  if (line != null)
                     line.setVisibility(View.GONE);
                  if (tv != null)
                     tv.setVisibility(View.GONE);
               }

               heading = trackInfoView.findViewById(R.id.album_heading);
               line = trackInfoView.findViewById(R.id.album_line);
               tv = (TextView)trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
               {
                  if (heading != null)
                     heading.setVisibility(View.VISIBLE);
                  if (line != null)
                     line.setVisibility(View.VISIBLE);
                  if (tv != null)
                  {
                     tv.setText(trackInfoAlbum);
                     tv.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                     heading.setVisibility(View.GONE);
                  if (line != null)
                     line.setVisibility(View.GONE);
                  if (tv != null)
                     tv.setVisibility(View.GONE);
               }

               heading = trackInfoView.findViewById(R.id.year_heading);
               line = trackInfoView.findViewById(R.id.year_line);
               tv = (TextView)trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear != null && trackInfoYear.length() > 0)
               {
                  if (heading != null)
                     heading.setVisibility(View.VISIBLE);
                  if (line != null)
                     line.setVisibility(View.VISIBLE);
                  if (tv != null)
                  {
                     tv.setText(trackInfoYear);
                     tv.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                     heading.setVisibility(View.GONE);
                  if (line != null)
                     line.setVisibility(View.GONE);
                  if (tv != null)
                     tv.setVisibility(View.GONE);
               }

               heading = trackInfoView.findViewById(R.id.shoutcast_heading);
               line = trackInfoView.findViewById(R.id.shoutcast_line);
               tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
               {
                  if (heading != null)
                     heading.setVisibility(View.VISIBLE);
                  if (line != null)
                     line.setVisibility(View.VISIBLE);
                  if (tv != null)
                  {
                     tv.setText(trackInfoShoutcast);
                     tv.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                     heading.setVisibility(View.GONE);
                  if (line != null)
                     line.setVisibility(View.GONE);
                  if (tv != null)
                     tv.setVisibility(View.GONE);
               }

               heading = trackInfoView.findViewById(R.id.description_heading);
               line = trackInfoView.findViewById(R.id.description_line);
               tv = (TextView)trackInfoView.findViewById(R.id.description_text);
               if (trackInfoDescription != null && trackInfoDescription.length() > 0)
               {
                  if (heading != null)
                     heading.setVisibility(View.VISIBLE);
                  if (line != null)
                     line.setVisibility(View.VISIBLE);
                  if (tv != null)
                  {
                     tv.setText(trackInfoDescription);
                     tv.setVisibility(View.VISIBLE);
                     
                     final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                     // The scroll is posted so it runs after the dialog has laid out its text.
                     // ScrollView clamps scrollTo to the content height, so an earlier call would
                     // be cut short.
                     if (sv != null)
                     {
                        // Restore the scroll position
                        sv.post(new Runnable()
                        {
                           @Override
                           public final void run()
                           {
                              sv.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }                     
                  }
               }
               else
               {
                  if (heading != null)
                     heading.setVisibility(View.GONE);
                  if (line != null)
                     line.setVisibility(View.GONE);
                  if (tv != null)
                     tv.setVisibility(View.GONE);
               }
            }            
            break;
            
         case 3: // Getting track info dialog
         {
            // pendingItem is set by onContextItemSelected before showDialog(3), or restored from
            // saved state. Without an item, the progress dialog is removed at the end of this
            // case.
            final AudioItem item = pendingItem;
            if (item != null)
            {
               // Live streams get their metadata from the stream's server
               if (item.type.isLiveStream())
               {
                  // A lookup starts only for a stream URI other than lastBadHtml.
                  if (isDifferentFromLastHtml(item.uri))
                  {
                     pendingItem = item;
                     MetadataTask2 task = new MetadataTask2(new Audio223090MetadataListener(this, item));
                     pendingTask = task;
                     task.execute(new String[] {item.uri});
                     return;
                  }

                  showTrackInfo(item, TrackInfo2.empty());
                  return;
               }

               pendingItem = item;
               TrackInfoCallback listener = new Audio223090TrackInfoCallback(this, item);

               if (item.isAsset())
               {
                  AssetInfoTask assetTask = new AssetInfoTask(listener);
                  pendingTask = assetTask;
                  try
                  {
                     String filename = item.uri;
                     String path = (playlist != null) ? playlist.folder : null;
                     // Assets are opened relative to the playlist folder. For example, folder
                     // "audio" and URI "a.mp3" give "audio/a.mp3". An empty or null folder uses
                     // the URI alone.
                     if (path != null && !"".equals(path))
                        filename = path + "/" + filename;

                     assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(filename)});
                     return;
                  }
                  catch (IOException e)
                  {
                     // openFd throws for a missing asset or for one stored compressed in the APK.
                     // The dialog then shows the title and description without album, artist or
                     // year.
                     e.printStackTrace();
                     pendingTask = null;
                     pendingItem = null;
                     
                     if (handler != null)
                     {
                        handler.post(new Audio223090ShowTrackInfoTask(this, item));
                     }
                     return;
                  }
               }

               // Otherwise, this is a file to retrieve metadata from
               FileMetadataTask fileTask = new FileMetadataTask(listener);
               pendingTask = fileTask;
               fileTask.execute(new String[] {item.uri});
               return;
            }

            // The removal is posted rather than done inside this prepare call for the same dialog.
            if (handler != null)
            {
               handler.post(new Audio223090UnableTrackInfoTask(this));
            }
            break;
         }
            
         default:
            break;
      }

   } // End onPrepareDialog() method
   
   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Called just before the options menu is shown.
   ///
   /// \param menu The options menu
   ///
   /// \return *true* to display the menu
   /////////////////////////////////////////////////////////////////////////////////////////
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      if (item != null)
      {
         SubMenu sub = item.getSubMenu();
         if (sub != null)
         {
            MenuItem modeItem = sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (modeItem != null)
               modeItem.setChecked(true);
         }
      }
      
      item = menu.findItem(R.id.repeat_mode);
      if (item != null)
      {
         SubMenu sub = item.getSubMenu();
         if (sub != null)
         {
            final Playlist.RepeatMode mode = getRepeatMode();
            
            int id = R.id.repeat_mode_off;
            switch (mode)
            {
               case ONE_TRACK: id = R.id.repeat_mode_single; break;
               case ALL_TRACKS: id = R.id.repeat_mode_all; break;
               default: break;
            }
            
            MenuItem modeItem = sub.findItem(id);
            if (modeItem != null)
               modeItem.setChecked(true);
         }
      }
      
      return super.onPrepareOptionsMenu(menu);
   } // End onPrepareOptionsMenu() method
   
   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Handle permission request results from the user.
   ///
   /// \param requestCode The same request code passed to requestPermissions
   /////////////////////////////////////////////////////////////////////////////////////////
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      // Codes 1 to 3 are the type values passed by requestStoragePermissionAndSet. An empty
      // grantResults array means the request was interrupted, and it counts as a denial. The
      // deferred state is cleared in every case, including codes handled by the superclass.
      switch (requestCode)
      {
         case 1: // Ringtone
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setAsRingtone(permissionItemId, RingtoneManager.TYPE_RINGTONE);
            break;
            
         case 2: // Notification sound
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setAsRingtone(permissionItemId, RingtoneManager.TYPE_NOTIFICATION);
            break;
            
         case 3: // Alarm sound
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setAsRingtone(permissionItemId, RingtoneManager.TYPE_ALARM);
            break;
            
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      
      permissionRequestCode = -1;
      permissionItemId = -1;
   } // End of onRequestPermissionsResult() method
   
   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Respond to data returned from the write settings system activity.
   ///
   /// \param requestCode The request code passed to startActivityForResult
   /// \param resultCode The activity's result
   /// \param data Any intent data
   /////////////////////////////////////////////////////////////////////////////////////////
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // 50 is the request code from requestWriteSettingsPermission. resultCode is not consulted;
      // the permission is queried again. On success the flow continues to the storage permission
      // step with the stored type and item.
      if (requestCode == 50) // Write settings
      {
         if (canWriteSettings())
         {
            if (permissionRequestCode != -1 && permissionItemId != -1)
               requestStoragePermissionAndSet(permissionRequestCode, permissionItemId);
         }
         else 
         {
            permissionRequestCode = -1;
            permissionItemId = -1;
         }
      }
      
      super.onActivityResult(requestCode, resultCode, data);
   } // End onActivityResult method

   @Override
   protected void onRestoreInstanceState(Bundle state)
   {
      super.onRestoreInstanceState(state);
   } // End onRestoreInstanceState() method
   
   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Called when the activity is restarted after being stopped.
   /////////////////////////////////////////////////////////////////////////////////////////
   @Override
   protected void onRestart()
   {
      super.onRestart();
      
      if (playlistExpandable)
      {
         AdHelper.reset();
         
         PlaylistStatus status = Audio223090_PlaylistManager.getStoredStatus(this);
         
         // EXPANDED re-expands from resources. SAVED reloads the file only if it is older than 24
         // hours (86400000 ms). Other statuses leave the playlist as is.
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
            return;
         }
         if (status == PlaylistStatus.SAVED)
            loadPlaylistIfStale(86400000L); // 24 hours
      }      
   } // End onRestart() method
   
   @Override
   public void onResume()
   {
      super.onResume();
   } // End onResume() method
   
   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      retainingConfig = true;

      return super.onRetainCustomNonConfigurationInstance();
   } // onRetainCustomNonConfigurationInstance method
   
   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Called before the activity is killed so its state can be saved.
   /// 
   /// \param outState
   /////////////////////////////////////////////////////////////////////////////////////////
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      
      if (pendingItem != null)
         outState.putParcelable("GettingTrackInfo", pendingItem);
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      
      if (showingTrackInfo && trackInfoView != null)
      {
         View sv = trackInfoView.findViewById(R.id.scrollview);
         if (sv != null)
         {
            trackInfoScrollY = sv.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);
      
      outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      
      outState.putString("StatusText", statusText);
   } // End onSaveInstanceState() method
   
   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Called when the activity is becoming visible to the user.
   /////////////////////////////////////////////////////////////////////////////////////////
   @Override
   public void onStart()
   {
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);
      
      // If the service isn't already bound and bind isn't pending
      if (serviceConnected == false && serviceBindRequested == false)
      {
         // serviceBindRequested blocks a second bindService while a bind is still pending. Both
         // flags are cleared in onStop after unbinding.
         serviceBindRequested = true;
         Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
         bindService(intent, audioConnection, BIND_AUTO_CREATE);
      }
      if (!cacheBound)
      {
         cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
      }

      // Register for audio service events
      if (audioReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED");
         filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED");
         filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED");
         filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         // Each receiver is registered only while its field is null. onStop unregisters it and
         // nulls the field, so every start/stop cycle keeps one registration per receiver.
         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null)
            broadcastManager.registerReceiver(audioReceiver, filter);
      }
      
      // Register for ringtone service events
      if (ringtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null)
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
      
      // Register for playlist manager events
      if (playlistReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.Audio223090.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223090.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223090.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223090.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null)
            broadcastManager.registerReceiver(playlistReceiver, filter);
      }
      
      updatePlaybackUi();
      
   } // End onStart() method
   
   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Called when the activity is no longer visible to the user.
   /////////////////////////////////////////////////////////////////////////////////////////
   @Override 
   public void onStop()
   {
      super.onStop();
      
      // Skipped while the manager is saving or expanding, so no second save request is started
      // while it is busy.
      if (playlistExpandable && !Audio223090_PlaylistManager.isSavingOrExpanding(this))
         savePlaylist();
      
      // Stop the cache sync task
      if (cacheTask != null)
      {
         cacheTask.cancel(true);
         cacheTask = null;
      }

      // If we're bound to the audio player service or a bind is pending
      if (serviceConnected == true || serviceBindRequested == true)
      {
         unbindService(audioConnection);
         serviceConnected = false;
         serviceBindRequested = false;
      }
      if (cacheBound)
      {
         unbindService(cacheConnection);
         cacheBound = false;
      }
      
      if (audioReceiver != null)
      {
         broadcastManager.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }
      
      if (ringtoneReceiver != null)
      {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      
      if (playlistReceiver != null)
      {
         broadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }
      
      // Dropped so updatePlaybackUi and setTrackTitle look the views up again after a restart.
      trackTitleView = null;
      seekBar = null;
      
      stopRefreshAnimation();
      
   } // End onStop() method   
   
   @Override
   protected boolean isParentReachable()
   {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }
   
   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Tells whether this activity is a detail activity or not.
   ///
   /// \return Returns *true* if this is a detail activity, otherwise *false*
   /////////////////////////////////////////////////////////////////////////////////////////
   @Override
   protected boolean isDetailActivity()
   {
      return false;
   } // End isDetailActivity() method override
   
   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Returns the array of this activity's parent class names.
   /// 
   /// \return The array of class names
   /////////////////////////////////////////////////////////////////////////////////////////
   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   } // End getParentClassNamesArray method override
   
   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Gets this activity's type.
   /// 
   /// \return Returns this activity's type as a string.
   /////////////////////////////////////////////////////////////////////////////////////////
   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }
   
   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Gets this activity's title.
   /// 
   /// \return Returns this activity's localized title as a string.
   /////////////////////////////////////////////////////////////////////////////////////////
   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio223090_activity_title);
   }
   
   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Tells whether this activity's toolbar is enabled or not.
   /// 
   /// \return Returns *true*
   /////////////////////////////////////////////////////////////////////////////////////////
   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }
   
   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Called when a toolbar's color is ready so custom styling can be applied.
   ///
   /// \param color The toolbar color, or -1
   /// \param textColor The text color matching the toolbar color
   /////////////////////////////////////////////////////////////////////////////////////////
   @Override
   protected void onToolbarSwatchReady(int color, int textColor)
   {
      // -1 means no toolbar color, so the bar's background is left as is, but textColor is still
      // applied.
      if (color != -1)
      {
         toolbarColor = color;
         
         // Assign the music controls bar's color
         LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
         if (ll != null)
            ll.setBackgroundColor(toolbarColor);
      }

      // Apply the text color to the rest of the UI
      applyThemeColor(textColor);
   } // onToolbarSwatchReady method

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   } // End onBackPressed() method
   
   @Override
   protected void onUserLeaveHint()
   {
   }
   
   @Override
   public final void onItemClick(int position)
   {
      // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
      if (position < 0)
         return;
      
      playTrackAt(position);
      
      getBroadcastPrefix();
      getActivityTitleForAnalytics();
   } // onRowSelected() method
   
   @Override
   public void onClick(View view)
   {
      Intent intent;

      if (view != null)
      {
         switch (view.getId())
         {
            case R.id.play:
               if (audioService != null)
               {
                  audioService.setPlaylist(playlist);
                  audioService.errorCount = 0;
                  
                  intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                  // Resumes the playlist's current track, or index 0 when there is no playlist.
                  intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                  intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
                  startService(intent);
                  
                  getBroadcastPrefix();
                  getActivityTitleForAnalytics();
               }               
               break;
               
            case R.id.pause:
               if (audioService != null)
                  startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
               break;
               
            case R.id.stop:
               if (audioService != null)
                  startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
               break;
               
            case R.id.prev:
               // When the service isn't playing this playlist, prev and next only move the
               // highlighted current track; nothing starts playing.
               if (isPlayingQueue())
               {
                  startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
               }               
               else
               {
                  if (playlist != null)
                  {
                     playlist.previous();
                  
                     // Update the playlist view to show the highlighting has changed
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null)
                        adapter.notifyDataSetChanged();
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }                  
               }               
               break;
               
            case R.id.next:
               if (isPlayingQueue())
               {
                  startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
               }               
               else
               {
                  if (playlist != null)
                  {
                     playlist.advance(Playlist.AdvanceReason.MANUAL);
                  
                     // Update the playlist view to show the highlighting has changed
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null)
                        adapter.notifyDataSetChanged();
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }                  
               }               
               break;
               
            case R.id.indicator_shuffle:
               Playlist.ShuffleMode mode = getShuffleMode();
               if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                  setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
               else
                  setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
               break;
               
            case R.id.indicator_repeat:
               // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
               Playlist.RepeatMode repeatMode = getRepeatMode();
               switch (repeatMode)
               {
                  case OFF:
                     setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                     break;
                     
                  case ONE_TRACK:
                     setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                     break;
                     
                  case ALL_TRACKS:
                     setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                     break;
                     
                  default:
                     break;
               }
               break;
               
            default:
               break;
         }
      }

   } // End onClick() method   
   
   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Fills a row's context menu. Each entry's group is its action and its item ID
   /// is the row position.
   /////////////////////////////////////////////////////////////////////////////////////////
   @Override
   public final void onCreateContextMenu(ContextMenu menu, int position)
   {
      if (playlist != null && playlist.isValidIndex(position))
      {
         AudioItem item = playlist.getItem(position);
         if (item != null)
         {
            menu.setHeaderTitle(item.title);
            // The group carries the action (1 ringtone, 2 notification sound, 3 alarm sound, 4
            // share, 6 track info), and the item ID carries the row position.
            // onContextItemSelected decodes both. Groups 1 to 3 equal the permission request
            // codes.
            menu.add(6 /*track info*/, position, 0, R.string.audio_context_menu_track_info);
         }
         else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         
         // The ringtone entry requires telephony; the notification and alarm entries do not.
         if (ringtoneMenuEnabled && hasTelephony())
            menu.add(1 /*ringtone*/, position, 0, R.string.audio_context_menu_ringtone);

         if (notificationMenuEnabled)
            menu.add(2 /*notification sound*/, position, 0, R.string.audio_context_menu_notification_sound);

         if (alarmMenuEnabled)
            menu.add(3 /*alarm sound*/, position, 0, R.string.audio_context_menu_alarm_sound);

         if (shareMenuEnabled)
            menu.add(4 /*share*/, position, 0, R.string.audio_context_menu_share);
      }
      
   } // onCreateRowContextMenu() method
   
   /////////////////////////////////////////////////////////////////////////////////////////
   /// \brief Handles a row context menu selection; the group is the action and the item ID
   /// is the row position.
   /////////////////////////////////////////////////////////////////////////////////////////
   @Override
   public boolean onContextItemSelected(MenuItem menuItem)
   {
      final int position = menuItem.getItemId();
      if (position == -1)
         return super.onContextItemSelected(menuItem);
      
      final int groupId = menuItem.getGroupId();
      AudioItem item;
      Intent intent;
      
      // Track info
      if (groupId == 6)
      {
         if (playlist != null)
         {
            item = playlist.getItem(position);
            if (item != null)
            {
               pendingItem = item;
               showDialog(3);
            }
         }
         return true;
      }
      
      switch (groupId)
      {
         case 1: // Ringtone
            if (ringtoneMenuEnabled)
            {
               // Before Android 6.0, canWriteSettings is always true, so only storage permission
               // is asked. On later versions, write-settings permission comes first and
               // onActivityResult chains to the storage step.
               if (canWriteSettings())
                  requestStoragePermissionAndSet(1, position);
               else 
                  requestWriteSettingsPermission(1, position);
            }
            break;
         
         case 2: // Notification sound
            if (notificationMenuEnabled)
            {
               if (canWriteSettings())
                  requestStoragePermissionAndSet(2, position);
               else
                  requestWriteSettingsPermission(2, position);
            }
            break;
         
         case 3: // Alarm sound
            if (alarmMenuEnabled)
            {
               if (canWriteSettings())
                  requestStoragePermissionAndSet(3, position);
               else
                  requestWriteSettingsPermission(3, position);
            }
            break;
         
         case 4: // Share
            if (shareMenuEnabled)
            {
               intent = null;
               if (playlist != null)
               {
                  item = playlist.getItem(position);
                  if (item != null)
                  {
                     String msg = describeItem(item);
                     if (msg.length() == 0)
                        msg = getString(R.string.listening_to, AppNames.getAppName(this, themeColor));
                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, msg);
                  }
                  else
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               }
               else
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               
               if (intent != null)
                  startActivity(intent);
            }
            break;
         
         case 11: // Download and play
            if (playlist != null)
            {
               item = playlist.getItem(position);
               if (item != null && item.isCacheable() && !item.type.isLiveStream())
               {
                  // Each PendingIntent gets its own request code from RequestCodes.next().
                  // PendingIntents with equal intents (same action and component, extras ignored)
                  // and equal request codes resolve to one instance, and with flags 0 it keeps its
                  // old extras. Without distinct codes, a second download would start the first
                  // one's track index.
                  final int pendingIntentId = RequestCodes.next();
                  Playlist currentPlaylist = this.playlist;
                  String title = item.title;
                  
                  // The intent the audio service receives once the download completes
                  intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.audio.action.PLAY", null, this, AudioService.class);
                  intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", position);
                  intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
                  if (currentPlaylist != null)
                     intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_ID", currentPlaylist.id);
                  intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_MANAGER_PREFIX",
                     Audio223090_PlaylistManager.getPreferencesName());
                  if (title != null && !title.isEmpty())
                     intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TITLE", title);
                  Intent loadIntent = Audio223090_PlaylistManager.createLoadIntent(this, "Audio223090_playlist.json");
                  intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_LOAD_INTENT",
                     PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                  PendingIntent pending = PendingIntent.getService(this, pendingIntentId, intent, 0);
                  
                  if (pending != null)
                  {
                     // A bound cache service downloads directly. Otherwise the cache service is
                     // started with the play PendingIntent as its auto-play intent.
                     if (cacheService != null)
                     {
                        cacheService.downloadItem(item.uri, false, true, pending);
                     }
                     else
                     {
                        // Start the cache service with the auto-play option
                        Intent downloadIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD",
                           null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY_INTENT", pending);
                        startService(downloadIntent);
                     }
                     getBroadcastPrefix();
                     getActivityTitleForAnalytics();
                  }
                  else
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
               }
            }
            break;
         
         case 12: // Download
            if (playlist != null)
            {
               item = playlist.getItem(position);
               if (item != null && item.isCacheable() && !item.type.isLiveStream())
               {
                  if (cacheService == null)
                  {
                     intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", item.uri);
                     intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY", false);
                     startService(intent);
                  }
                  else
                     cacheService.download(item.uri);
               }
            }
            break;
         
         case 13: // Cancel download
            if (playlist != null && cacheService != null)
            {
               item = playlist.getItem(position);
               if (item != null)
                  cacheService.cancelDownload(item.uri);
            }
            break;
         
         case 14:
         case 15: // Play
            playTrackAt(position);
            getBroadcastPrefix();
            getActivityTitleForAnalytics();
            break;
         
         case 16: // Pause
            // Pause and stop act only when the row is the current track of the list the service is
            // playing.
            if (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
            {
               audioService.errorCount = 0;
               audioService.setResumePending(false);
               startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;
         
         case 17: // Stop
            if (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
            {
               audioService.errorCount = 0;
               audioService.setResumePending(false);
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
         
         case 18: // Restart track
            if (audioService != null && playlist != null)
            {
               boolean changed = false;
               // On the playing track, the player seeks to 0 and the stored progress is reset. On
               // any other row only the stored progress is reset, which requires the cache
               // service.
               if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
               {
                  audioService.errorCount = 0;
                  audioService.setResumePending(false);
                  audioService.seekTo(0);
                  if (cacheService != null)
                     cacheService.setItemProgress(playlist.getItemUri(position), 0);
                  changed = true;
               }
               else if (cacheService != null)
               {
                  cacheService.setItemProgress(playlist.getItemUri(position), 0);
                  changed = true;
               }
               
               if (changed)
               {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                     adapter.notifyDataSetChanged();
               }
            }
            break;
         
         case 19: // Delete from cache
            if (playlist != null)
            {
               item = playlist.getItem(position);
               if (item != null)
               {
                  if (cacheService == null)
                  {
                     intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", item.uri);
                     startService(intent);
                  }
                  else
                     cacheService.deleteItem(item.uri);
               }
            }
            break;
         
         default:
            return super.onContextItemSelected(menuItem);
      }
      
      return true;
   } // onContextItemSelected() method   
   
} // End Audio223090 class
