package com.ZenbeRel.QiroaahMummarLengkap;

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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

/**
 * The activity is its own click listener for the player buttons and its own item-click and
 * context-menu listener for the PlaylistAdapter; refreshList passes this three times when it
 * creates the adapter.
 */
public class Audio223098 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    protected RecyclerView recyclerView;                // The list of tracks
    protected LinearLayoutManager layoutManager;        // To scroll the list
    private CacheSyncTask cacheMonitor;                 // Cleared when the audio-cache service disconnects
    private View trackInfoView;                         // The view for showing track info

    private static ParentChecker parentHelper = new ParentChecker(); // Helper class for checking whether this activity can reach its parent activity
    private static boolean enabled = true;

    /**
     * Managed-dialog IDs passed to showDialog and removeDialog; onCreateDialog builds the dialog
     * for each ID, and onPrepareDialog refills it every time it is shown.
     */
    protected static final int DIALOG_TRACK_INFO =              2;  // A dialog that shows track info
    protected static final int DIALOG_GETTING_TRACK_INFO =      3;  // A dialog that shows an indeterminate progress indicator while track info is being fetched

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms. It is the MAX_AGE_MILLISECS sent with the
     * LOAD request in onCreate and onRestart; onCreate sends 0 instead when track info is wanted.
     */
    private static final long ONE_DAY = 86400000L;      // Maximum age of a saved playlist, in milliseconds

    private AudioServiceReceiver audioReceiver;         // Receiver for broadcasts from AudioService
    private SetRingtoneReceiver ringtoneReceiver;       // Receiver for broadcasts from SetRingtoneService
    private PlaylistManagerReceiver playlistReceiver;   // Receiver for broadcasts from the playlist manager
    private LocalBroadcastManager broadcastManager;     // Broadcast manager for local broadcasts
    private AudioService audioService;                  // An instance of the audio service
    private AudioCacheService audioCacheService;        // An instance of the audio-cache service
    private boolean cacheBound = false;                 // Indicates if the audio-cache service is bound
    private CacheSyncTask cacheSyncTask;                // Syncs the list with the cache contents
    /**
     * Binding to AudioCacheService is requested in onStart and released in onStop. On connection
     * it points the service at the shared cache file, folds this activity's own cache file into
     * it, and then starts a cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder whose serviceRef holds the
            // AudioCacheService instance; any other binder type would throw a ClassCastException
            // here.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audio223098_cache.dat");
            // startCacheSync needs both audioCacheService and playlist; refreshList is the other
            // caller, so whichever of the two arrives second is the one that starts the sync.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The service instance itself is kept, but the sync task reference is dropped so that
            // the next startCacheSync call creates a new task instead of waiting on this one.
            cacheBound = false;

            cacheSyncTask = null;
        }
    };

    private Playlist playlist;                          // The playlist
    private String statusText;                          // Text that should be shown in the "now playing" area
    private int rotation = -1;                          // The device's display rotation
    /**
     * Both colors are placeholders until applyToolbarColors runs at the end of onCreate;
     * onToolbarSwatchReady may replace them again later.
     */
    private int primaryColor =              0xDFFFFFFF; // Primary color for use in the foreground
    private int secondaryColor =            0xDFFFFFFF; // Color for the shuffle and repeat indicators
    private int toolbarColor;                           // The app's toolbar color

    // Service binder
    private boolean serviceBound = false;   // Indicates if the audio service is bound
    /**
     * Set as soon as bindService is called, before any connection arrives. It stops onStart from
     * binding twice, and it lets onStop unbind a binding that was requested but never connected.
     */
    private boolean bindRequested = false;

    // Settings
    private boolean shareEnabled = true;                // Should context menu have a "share" button?
    private boolean showShareAction = true;             // Should share toolbar action button be shown?
    private boolean playlistExpandable;                 // Can the playlist be expanded?
    private boolean refreshNeeded;                      // True if toolbar should have a "refresh" button
    private boolean autoPlayPending;                    // True to auto-play the first track when possible
    /**
     * -1 means none. The value comes from the starting Intent on a fresh start only, and is
     * consumed by whichever runs first with a playlist and a service: the audio-service connection
     * or refreshList.
     */
    private int autoPlayTrack = -1;                     // Track to auto-play, as requested by the starting Intent

    // Context menu
    private boolean ringtoneEnabled = true;             // Should context menu have a "use as ringtone" button?
    private boolean notificationEnabled = true;         // Should context menu have a "use as notification sound" button?
    private boolean alarmEnabled = true;                // Should context menu have a "use as alarm sound" button?

    // Info cards
    boolean showingTrackInfo;                           // True if the track info dialog is showing
    /**
     * Saved in onSaveInstanceState, restored in onCreate, applied by onPrepareDialog once the view
     * has laid out, and reset to 0 by showTrackInfo for each newly shown track.
     */
    int trackInfoScrollY;                               // Scroll position of the track info dialog
    String trackInfoTitle;                              // Title of the track
    String trackInfoAlbum;                              // Album of the track
    String trackInfoArtist;                             // Artist of the track
    String trackInfoYear;                               // Year the track was released
    String trackInfoShoutcast;                          // Stream status info
    String trackInfoDescription;                        // Description of the track
    /**
     * Also saved as a Parcelable, so after a configuration change the restored progress dialog
     * runs onPrepareDialog again and restarts the fetch for the same item.
     */
    AudioItem pendingItem;                              // An audio item for which track info is being fetched
    MetadataTask pendingTask;                           // An asynchronous task for fetching track info in the background
    /**
     * isDifferentFrom compares a live stream's URI against this value; a match skips the metadata
     * fetch and shows the track's own title and description. The value survives recreation under
     * the "LastBad7Html" key.
     */
    volatile String lastBadHtml;                        // URL for which no metadata should be fetched
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * here by showTrackInfo and onPrepareDialog may touch views.
     */
    private final Handler handler = new Handler();

    // Context menu group IDs, for determining what item was tapped
    private static final int CONTEXT_MENU_RINGTONE = 1;
    /**
     * onCreateContextMenu puts the command in each item's group ID and the track index in its item
     * ID. CONTEXT_MENU_RINGTONE, NOTIFICATION_SOUND and ALARM_SOUND are also reused as
     * runtime-permission request codes, which is why onRequestPermissionsResult switches on them.
     */
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_THEN_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_TO_CACHE = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_STREAM_LIVE = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESTART = 18;
    private static final int CONTEXT_MENU_REMOVE_FROM_CACHE = 19;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches on it.
     */
    private static final int REQUEST_CODE_PERMISSION_SET_RINGTONE = 50; // Request code for system permission to set ringtone/notification/alarm sound
    /**
     * These values travel as the RINGTONE_TYPE extra to SetRingtoneService and pick the label in
     * getSoundTypeName; checkStoragePermission maps the context-menu group IDs onto them.
     */
    private static final int SOURCE_RINGTONE = 1; // RingtoneType for setting the ringtone
    private static final int SOURCE_NOTIFICATION = 2; // RingtoneType for setting a notification sound
    private static final int SOURCE_ALARM = 4; // RingtoneType for setting an alarm sound
    /**
     * Both stay -1 while no request is waiting. They are set before a permission dialog is shown
     * and cleared once the sound is set, the request is refused or the dialog is cancelled.
     */
    private int pendingType = -1; // Permission request (the context menu group) that is waiting for a result
    private int pendingTrackIndex = -1; // Track index of ringtone or sound to set

    /**
     * Reloaded from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * -1 until onCreate fills it from AppNames; it selects the app name used in the fallback share
     * text.
     */
    private int themeIndex = -1;
    private SeekBar seekBar; // The player seekbar
    private TextView currentTimeView; // View for displaying current elapsed time
    private TextView totalTimeView; // View for displaying the track duration
    private TextView titleView; // View for the "now playing" text
    private MenuItem refreshItem; // Toolbar "refresh" button, used when expanding the playlist
    private boolean progressWanted; // True if the refresh item should show progress once the menu exists
    private ImageButton playButton; // The play button
    private ImageButton pauseButton; // The pause button

    /**
     * One Toast is kept and its text replaced, so quick taps on the shuffle and repeat indicators
     * update a single message rather than queuing several.
     */
    private Toast toast = null; // Toast for displaying brief messages
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in every onPause.
     */
    private boolean configChanging; // Indicates if the activity is being destroyed due to config change

    // Connection for binding audio service
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Runs once the AudioService binding requested in onStart or playTrack connects; it
        // reconciles the activity's playlist with the service's and carries out any pending
        // auto-play.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {

            // Same ServiceBinder pattern as the cache connection; a binder of another type would
            // throw here.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Redraws the player from the service's state before the playlist is swapped below, so
            // the seekbar and times appear as soon as the service is known.
            refreshPlaybackUi();

            // If the player is paused, then blink the current time
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // With no playlist yet, reconciliation and auto-play wait for the playlist to arrive
            // in refreshList or the manager's broadcast.
            if (playlist != null && audioService != null) {

                // Three cases follow: the service holds this playlist, so its copy replaces the
                // local one and keeps the service's current index and state; it holds none, so the
                // local one is handed over; or it holds a different non-empty playlist, which is
                // left untouched.
                Playlist servicesPlaylist = audioService.getPlaylist();

                // If the service has a playlist, then use it
                if (servicesPlaylist != null && servicesPlaylist.size() != 0) {

                    // If the service is holding this playlist, then use the service's copy
                    if (playlist.matches(servicesPlaylist)) {

                        // From here on the activity and the service share one Playlist object, so
                        // index changes made by either side show in the list.
                        playlist = servicesPlaylist;
                        // Every hand-over of a playlist to the service in this class resets the
                        // service's error counter, and most also clear its pending-resume flag.
                        audioService.errorCount = 0;
                        audioService.setResumePending(false);

                        // Update the list
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicesPlaylist);
                        }
                    }
                }

                // Else if the service does not have a playlist, then send the current playlist to the service
                else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setResumePending(false);
                }

                // Auto-play a track if requested by an Intent
                if (autoPlayTrack >= 0) {
                    // An explicit track from the Intent wins over the generic request to play
                    // track 0; both markers are cleared so a later reconnection does not start
                    // playback again.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The playlist may have changed above, and the shuffle and repeat icons reflect its
            // modes.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy, so later
            // code can still reach the old instance.
            serviceBound = false;
        }
    };

    // Receives broadcasts from the playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles the manager's LOADED, NOT_LOADED, EXPANDED and ERROR broadcasts; SAVED arrives
         * too but changes nothing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // If the playlist just loaded, then pass it to the service and update the UI
            if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223098.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Give the new playlist to the service only if the service has no playlist or holds this one
                boolean giveToService = true;
                // This is checked against the playlist held before the swap below. Example: if the
                // service is playing a different playlist, the loaded one is not forced on it
                // here.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    giveToService = false;
                }

                // The modes are read before the field is replaced, so the loaded playlist takes
                // the user's stored modes rather than the ones saved with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the playlist over through a static getter, not through the
                // broadcast Intent; if it returns null, nothing in the UI changes.
                Playlist loadedPlaylist = Audio223098_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Gives the service the new playlist when it is idle or holds a matching one,
                    // after first copying the service's current track index and player state into
                    // it.
                    mergeSavedDataIntoPlaylist(playlist);

                    refreshList();
                    updateModeIcons();

                    // The freshly loaded playlist is written back through the manager's SAVE
                    // action.
                    savePlaylist();

                    if (giveToService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    // Update the UI
                    refreshPlaybackUi();

                    // Same paused-blink rule as on connection, because refreshPlaybackUi stops the
                    // blinking when this list is not the one being played.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }

            // If no playlist could be loaded, then expand the built-in list of tracks
            if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist is available, the list is rebuilt from the resource
                // arrays as on a first run; the result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
                return;
            }

            // Use the playlist, which just got expanded
            if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223098.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same hand-over rule as for a loaded playlist. No save is requested here, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean giveToService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    giveToService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio223098_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {

                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeSavedDataIntoPlaylist(playlist);
                    refreshList();
                    updateModeIcons();

                    if (giveToService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // Stop the toolbar's "refresh" progress
                hideRefreshItem();
                // The toolbar progress is hidden even when the manager had no playlist to give.
                return;
            }

            // Only the ERROR action passes this test; PLAYLIST_SAVED falls through without effect.
            if (!"com.ZenbeRel.QiroaahMummarLengkap.Audio223098.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ZenbeRel.QiroaahMummarLengkap.Audio223098.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusExtra = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {

                    // valueOf throws IllegalArgumentException if the STATUS extra is not a
                    // PlaylistStatus name. Only ERROR_EXPANDING has an effect: it stops the
                    // toolbar progress started by expandPlaylist.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Receives broadcasts from SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!"com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Receives broadcasts from AudioCacheService
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Receives broadcasts from AudioService
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every broadcast is ignored unless the service is holding this activity's playlist, so a
         * player driven from another playlist does not change this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // If this activity's playlist isn't the one being played, then ignore this broadcast
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            // Set playback state (stopped, preparing, playing, paused)
            if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED".equals(action)) {

                // The STATE extra must hold a PlaybackState name; if it is missing or unknown,
                // valueOf throws.
                String playbackStateExtra = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.STATE");
                intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(playbackStateExtra)) {

                    // Preparing shows the pause button so the user can stop the track while it
                    // loads, and rewinds the seekbar and elapsed time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped blanks the title unless it already shows the "no track" text, which
                    // is kept.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing goes through refreshPlaybackUi, which reads the duration and
                    // position and, while the service plays, schedules progressUpdater.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused blinks the elapsed time, and the play button is shown again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Show the playlist with the new indicator icons
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Each state change redraws the list, so the rows' playing or paused indicators
                // follow the service.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // Advance the seekbar as the track plays, & update the current time
            if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the seekbar maximum, which
                    // refreshPlaybackUi takes from getDuration, and TimeFormatter turns it into
                    // the elapsed-time text.
                    int position = intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }

            // Change the player's "now playing" text
            if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String title = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.NOW_PLAYING_TEXT");

                // A non-empty title is blanked while the service is stopped, unless the current
                // text is the "no track" message; an empty or missing title is replaced by that
                // message.
                if (title != null && title.length() != 0) {
                    // If the player is actually stopped, then use an empty "now playing" string
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                // If there is no "now playing" text then use "No track"
                else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
                return;
            }

            // Error
            if (!"com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch; TRACK_CHANGED is registered in onStart but has
                // no effect here. The error message replaces the "now playing" text.
                String message = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Starts false, so the first blink hides the elapsed time.
     */
    private boolean blinkVisible = false; // True if the current-time text should be made visible on the next blink

    // Swaps the visibility of the current-time text, to make it blink while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each run flips the elapsed-time view between visible and invisible; stopBlinking makes
        // it visible again, so it is never left hidden.
        @Override
        public void run() {

            if (currentTimeView != null) {

                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // Invert the visibility next time
                blinkVisible = !blinkVisible;
            }
        }
    });

    // If the playlist is expandable, then check whether it got expanded or saved in the background
    @Override
    protected void onRestart() {
        super.onRestart();

        // The playlist manager may have finished while the activity was stopped. An EXPANDED
        // status starts expandPlaylist again, and a SAVED status reloads the saved file if it is
        // no older than ONE_DAY.
        if (playlistExpandable) {

            AdHelper.reset();
            PlaylistStatus status = Audio223098_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Names of the activities that may act as this one's parent; parentHelper uses the list in
     * isParentReachable.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio223098_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    /**
     * Restores saved state, builds or requests the playlist, wires the controls and colors the
     * player; binding and receivers wait until onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio223098_activity_title);

        // Inflate the player controls
        ViewStub playerLayout = (ViewStub) findViewById(R.id.music_controls);
        // The player controls come from a ViewStub, so they exist only after inflate(); NO_ID
        // leaves the inflated root with the ID from its own layout file.
        if (playerLayout != null) {
            playerLayout.setLayoutResource(R.layout.music_controls);
            playerLayout.setInflatedId(ViewStub.NO_ID);
            View controls = playerLayout.inflate();
            if (controls == null)
                playerLayout.setVisibility(View.GONE);
        }

        // The play and pause buttons are cached here, and updatePlayPauseButtons looks them up
        // again if they are still null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Previous-track button
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        // Previous, next, shuffle and repeat are not cached; onClick tells them apart by view ID.
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Next-track button
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Playlist source
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list view must exist in audio_main; unlike the other views it is used without a null
        // check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppNames.getAppNameResId(this);
        }

        // True when the track-info dialog was open or its fetch was still running; loadPlaylist
        // then gets an age limit of 0 instead of ONE_DAY.
        boolean trackInfoWanted;
        if (savedInstanceState != null) {
            trackInfoWanted = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoWanted;
            // Every key read here must match the key written in onSaveInstanceState, including the
            // exact spelling "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // If track info was being fetched, then note that track info is wanted
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoWanted = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restores the title text before any service state is known; refreshPlaybackUi later
            // replaces it only when it is null or the "no track" text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags are restored here because the branch below skips recomputing them
            // when the manager is already busy and there is saved state.
            progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoWanted = false;
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so rotating the screen does not
        // restart the chosen track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Nothing in onCreate requests auto-play of track 0, so only an explicit AutoPlayTrack
        // from the Intent can start playback.
        autoPlayPending = false;

        // If there is no saved playlist, then load or build one
        if (!Audio223098_PlaylistManager.isLoadingOrExpanding(this)) {

            // If the manager is idle, the playlist is decided here; if it is already loading or
            // expanding, its broadcast will deliver the playlist instead.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio223098_track_types, R.array.Audio223098_track_files);

            if (playlistExpandable) {

                // An expandable playlist shows a toolbar refresh button that lets the user rebuild
                // the list.
                refreshNeeded = true;

                // Accept a saved playlist of any age while track info is being shown
                loadPlaylist(!showingTrackInfo && !trackInfoWanted ? ONE_DAY : 0L);
            }

            // Else the playlist is not expandable, so just load the raw resources into the playlist
            else {
                // A non-expandable playlist is built right away from the four resource arrays, and
                // no manager round-trip is needed.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same name is given to the playlist that expandPlaylist builds.
                builder.name = "Audio223098/playlist_11";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Audio223098_track_files, R.array.Audio223098_track_titles, R.array.Audio223098_track_descriptions, R.array.Audio223098_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.activityClassName = getClass().getName();
                // refreshList also creates the adapter the first time and starts the cache sync
                // once the cache service is connected.
                playlist = tracksBuilder.build();
                refreshList();
            }

        }

        // Else the playlist has been saved
        else {

            // On a fresh start while the manager is busy, the two flags are recomputed; after
            // recreation they already came from the saved state.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio223098_track_types, R.array.Audio223098_track_files);
            }

            // If the playlist is being loaded in the background, then show progress in the toolbar
            if (Audio223098_PlaylistManager.isExpanding(this)) {
                // If the menu does not exist yet, showRefreshItem only records the request, and
                // onCreateOptionsMenu shows the progress later.
                showRefreshItem();
            }
        }

        // Makes the hardware volume keys adjust music volume on this screen even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC); // Allows the volume to be changed during playback

        // The same call runs again from onDelayedAdLoad.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 derives the control colors from the toolbar theme; onToolbarSwatchReady may repaint
        // them once a swatch is known.
        applyToolbarColors(-1);
    }

    // Saves the activity's state (eg the track info dialog)
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Every key written here has a matching read in onCreate; onRestoreInstanceState does not
        // read them.
        super.onSaveInstanceState(savedInstanceState);

        // Saving the item whose info is still being fetched lets the restored activity restart the
        // fetch.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is open; otherwise no value is written
        // and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // The deferred-progress, refresh-button and expandable flags are saved because onCreate
        // does not always recompute them.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWanted);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    // All of the restoring is done in onCreate
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTextColor) {
        // -1 means no swatch color, and the toolbar color stays as it was; the text color is still
        // passed on, and -1 there again means "derive from the theme".
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(swatchTextColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // Creates dialogs, such as the dialog for showing info about the selected track
    @Override
    protected Dialog onCreateDialog(int id) {
        // Called once for each ID until removeDialog discards the cached dialog; field values are
        // filled in onPrepareDialog, not here.
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill its
                // fields and onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so the dialog's fields are not
                // refilled and the flag is not saved as open.
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO: {
                // An indeterminate spinner stays up while a metadata task runs; onPrepareDialog
                // starts that task.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the running task with interruption and forgets the
                        // item. removeDialog drops the cached dialog, so the next request builds a
                        // fresh one and a recreated activity does not restore it.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs on every showDialog and when managed dialogs are restored, so both dialogs rebuild
     * their content from fields rather than from the earlier display.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Show the track info
        if (id == DIALOG_TRACK_INFO) {
            // Skips filling the dialog when it is being restored without track info being wanted.
            if (showingTrackInfo && trackInfoView != null) {

                // Show the title
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty or null title falls back to the track_has_no_title string.
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Show the artist, if the item has one
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                // Each optional section has a heading, a divider line and a text view; all three
                // are shown only when the value is non-empty and hidden with GONE otherwise.
                // Album, year, stream status and description follow the same pattern.
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                // Show the album, if the item has one
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                // Show the year, if the item has one
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                // Show the stream status
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                // Show the description, and restore its scroll position
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                // Only the description section restores the scroll position, since it is the one
                // that can grow past the dialog's height.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting waits until the new text has been laid out; scrolling
                            // earlier would be clamped to the old, shorter content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The progress dialog picks one of three fetch paths for pendingItem: stream metadata
            // for a live stream, AssetInfoTask for a packaged asset, or FileMetadataTask for any
            // other URI. Each task reports to a listener built from this activity and the item.
            final AudioItem item = pendingItem;
            if (item != null) {

                // For a live stream, a URI equal to lastBadHtml, or a null URI, skips the fetch.
                if (item.type.isLiveStream()) {

                    // Fetch the stream's metadata, unless its URL is known to have none
                    if (isDifferentFrom(item.uri)) {
                        pendingItem = item;
                        // The task receives the stream URI as its only parameter; pendingTask is
                        // kept so the dialog's cancel, or onDestroy, can stop it.
                        MetadataTask2 streamTask = new MetadataTask2(new Audio223098MetadataListener(this, item));
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }

                    // With empty metadata, fillTrackInfo falls back to the item's own title and
                    // description and leaves the stream-status section blank.
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }

                pendingItem = item;
                TrackInfoCallback listener = new Audio223098TrackInfoCallback(this, item);

                if (item.isAsset()) {

                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    pendingTask = assetTask;

                    try {
                        String filename = item.uri;
                        String assetFolderName = playlist != null ? playlist.folder : null;
                        // Example: folder "audio" with URI "track1.mp3" gives the asset path
                        // "audio/track1.mp3"; a null or empty folder uses "track1.mp3" alone.
                        String path = assetFolderName != null && !"".equals(assetFolderName) ? assetFolderName + "/" + filename : filename;

                        // openFd throws an IOException for a missing asset or one stored
                        // compressed, which leads to the catch block below.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // On failure the fetch state is cleared and the track's own details are
                        // shown through a posted task, so the progress dialog does not hang.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;

                        // Show the track's own title and description
                        if (handler != null) {
                            handler.post(new Audio223098ShowTrackInfoTask(this, item));
                        }
                        return;
                    }
                }

                // Any remaining item, neither a live stream nor an asset, has its URI read by
                // FileMetadataTask.
                FileMetadataTask fileTask = new FileMetadataTask(listener);
                pendingTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }

            // There is no item, so close the dialog and say so
            if (handler != null) {
                // Reached when there is no pending item, for example after the fetch was
                // cancelled; the posted task handles closing the progress dialog.
                handler.post(new Audio223098UnableTrackInfoTask(this));
            }
        }
    }

    // Destroys the activity
    @Override
    public void onDestroy() {

        // Cancel the metadata task if it is running
        if (pendingTask != null) {
            // A fetch still running here is cancelled with interruption, so it does not try to
            // show a dialog on a destroyed activity.
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        // Stopping the blinker keeps its runnable from toggling a view that belongs to a destroyed
        // activity.
        if (blinker != null) {
            blinker.stop();
        }

        // Unbinding already happened in onStop; this only drops the reference that
        // onServiceDisconnected keeps.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Indicate that the activity is changing due to a configuration change
        configChanging = true;

        // Called only when the activity is being recreated for a configuration change, which makes
        // it the place to raise configChanging.
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Inflates the Toolbar's overflow menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share and refresh items are kept or removed according to the settings, before the
        // superclass adds its own handling.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Configure the Share toolbar button
        if (showShareAction) {
            // The share item is pinned to the toolbar with its own icon when showShareAction is
            // set; otherwise it is removed from the menu.
            MenuItem button = menu.findItem(R.id.share);
            if (button != null) {
                button.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (button != null) {
                    button.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    button.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Enable or disable the refresh button
        if (refreshNeeded) {
            // The refresh item is kept so showRefreshItem and hideRefreshItem can expand and
            // collapse its action view to show progress.
            refreshItem = menu.findItem(R.id.refresh);

            // If progress was requested before the menu existed, then show it now
            if (progressWanted) {
                // A progress request made before the menu existed is carried out now.
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // Called when the user taps a toolbar button
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // handled stays true for items fully dealt with here; a false value passes the item on to
        // the superclass at the end.
        boolean handled = true;

        switch (item.getItemId()) {

            // Change shuffle mode; the superclass still gets to handle these
            case R.id.shuffle_mode_off:
                // The shuffle items are applied here and then passed to the superclass as well.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Change repeat mode
            case R.id.repeat_mode_off:
                // Without a playlist the repeat items are left to the superclass and the stored
                // mode does not change.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.goto_current_track:
                // This item only shows the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Share what is being listened to
            case R.id.share: {
                // Example: while the service is prepared on remote track "Song" at an http URI,
                // the share text is the listening_to string for "Song", then a space, then the
                // URI. Otherwise the playlist's current item is described, and with nothing at all
                // the app name fills the listening_to string.
                String shareText = "";
                // Only a prepared service supplies now-playing text; the "no track" placeholder is
                // never shared.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // When the service is not prepared, the playlist's own current index, if any,
                    // picks the track to describe.
                    shareText = getListeningText(playlist.getCurrentItem());
                }
                String text = shareText.length() == 0 ? getString(R.string.listening_to, AppNames.getAppName(this, themeIndex)) : shareText;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;
            }

            // Stop the player
            case R.id.stop:
                // The stop command is sent as an Intent to the running service class instead of a
                // direct call.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Expand the track list
            case R.id.refresh:

                // Remember the current scroll position, so that it can be restored after the list is reloaded
                saveScrollPosition();

                // The scroll position was saved just before, so when the expanded playlist
                // arrives, refreshList scrolls back to the same row.
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();
                break;

            // Unrecognized, so let the superclass handle it
            default:
                handled = false;
                break;
        }

        // A handled item returns true without calling the superclass; every other item goes to
        // super.
        return handled || super.onOptionsItemSelected(item);
    }

    // Called when a toolbar item needs to be initialized
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Update the ticks beside the shuffle-mode and repeat-mode items
        MenuItem submenu = menu.findItem(R.id.shuffle_mode);
        // Ticks the submenu entry that matches the stored shuffle mode; anything other than
        // SEQUENTIAL ticks "on".
        if (submenu != null) {
            SubMenu sub = submenu.getSubMenu();
            if (sub != null) {
                MenuItem button = sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (button != null) {
                    button.setChecked(true);
                }
            }
        }
        submenu = menu.findItem(R.id.repeat_mode);
        if (submenu != null) {
            SubMenu sub = submenu.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat starts on the "off" item, and ONE_TRACK and ALL_TRACKS switch to their
                // own items.
                int buttonId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        buttonId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        buttonId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem button = sub.findItem(buttonId);
                if (button != null) {
                    button.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Binds the audio service and registers the broadcast receivers
    @Override
    public void onStart() {
        // Binding, cache binding and receiver registration happen here and are all undone in
        // onStop.
        super.onStart();

        // Get the user's player type preference
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service so we can see when it's playing/paused/seeking etc
        if (!serviceBound && !bindRequested) {

            // bindRequested is raised before bindService returns, so a second onStart, or
            // playTrack, does not bind again while the connection is pending.
            bindRequested = true;

            // BIND_AUTO_CREATE creates AudioService if it is not running. The bind Intent carries
            // the START action and player type 0.
            Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns true when binding was requested, not when it has connected;
            // audioCacheService stays unset until cacheConnection runs.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Create a receiver for communicating with the audio service
        if (audioReceiver == null) {

            // The five AudioService actions handled by AudioServiceReceiver; registering through
            // LocalBroadcastManager limits them to broadcasts sent inside this process.
            IntentFilter intentFilter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Receivers are created only when null; onStop unregisters each and sets it back to
            // null, so each start registers exactly once.
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Create a receiver for communicating with SetRingtoneService
        if (ringtoneReceiver == null) {
            // SetRingtoneService reports success or error on these two actions.
            IntentFilter intentFilter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Receive broadcasts from the playlist manager, so that loaded playlists can be used
        if (playlistReceiver == null) {
            // The five playlist-manager actions, which must match the strings
            // PlaylistManagerReceiver compares against.
            IntentFilter intentFilter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.Audio223098.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223098.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223098.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223098.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Show the player's current state in the UI
        refreshPlaybackUi();
    }

    /**
     * Everything that onStart set up is torn down here, and the playlist is saved first.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist if it hasn't been saved yet
        if (playlistExpandable && !Audio223098_PlaylistManager.isSavingOrExpanding(this)) {
            // The save is skipped while the manager is already saving or expanding, because an
            // expansion started by expandPlaylist saves when it finishes.
            savePlaylist();
        }

        // A running sync is cancelled; its loop checks isCancelled between tracks, and
        // onPostExecute skips the redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even if the connection was only requested, then resets both flags so the next
        // onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these view references ends the progressUpdater loop, which stops when seekBar
        // is null; refreshPlaybackUi and setTrackTitle look the views up again.
        titleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Called when the user taps a track
    @Override
    public final void onItemClick(int trackIndex) {

        // A negative index, such as a row without a position, is ignored.
        if (trackIndex < 0) {
            return;
        }

        // playTrack sets the current index even when the service is not yet bound, but playback
        // starts only once audioService is known.
        playTrack(trackIndex);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    // Called when the user long-taps a track to show a context menu for it
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackIndex) {

        // If the track exists, then add a context menu
        if (playlist != null && playlist.isValidIndex(trackIndex)) {

            // The menu is built only for a valid index. Every item stores the track index as its
            // item ID so onContextItemSelected can find the track again.
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // The "track info" item is added only when the track exists.
                menu.setHeaderTitle(item.title);

                // Add a "track info" item
                menu.add(CONTEXT_MENU_INFO, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                // With a valid index but no item, a generic title is shown and only the sound and
                // share items can appear.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone item needs the setting enabled and a device that reports phone service.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(CONTEXT_MENU_RINGTONE, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_ALARM_SOUND, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The track index travels in the item ID; -1 marks an item not created by this class's
        // context menu.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // The group ID chooses the command; the constants are defined with the fields.
        int commandId = item.getGroupId();
        switch (commandId) {

            // Show info about the selected track
            case CONTEXT_MENU_INFO:
                // pendingItem must be set before showDialog, because onPrepareDialog reads it to
                // start the fetch.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        pendingItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Set the track as ringtone, notification sound or alarm sound, asking for permissions first if needed
            case CONTEXT_MENU_RINGTONE:
                // On API 23 and later, setting a sound first needs the write-settings grant, then
                // the storage permission; on older versions canWriteSettings is always true and
                // only the storage check runs.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(CONTEXT_MENU_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, trackIndex);
                    }
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(CONTEXT_MENU_NOTIFICATION_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION_SOUND, trackIndex);
                    }
                }
                break;
            case CONTEXT_MENU_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(CONTEXT_MENU_ALARM_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_ALARM_SOUND, trackIndex);
                    }
                }
                break;

            // The share text is built with the same rules as the toolbar share, but for the tapped
            // track instead of the current one.
            case CONTEXT_MENU_SHARE:
                if (shareEnabled) {

                    Intent shareIntent = null;
                    if (playlist != null) {

                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {

                            String listeningText = getListeningText(track);
                            // An empty listening text, for a track without title or URI, falls
                            // back to the app-name message.
                            String title = listeningText.length() == 0 ? getString(R.string.listening_to, AppNames.getAppName(this, themeIndex)) : listeningText;

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Download a track, then start playing it
            case CONTEXT_MENU_DOWNLOAD_THEN_PLAY:
                // Only cacheable, non-live tracks are downloaded. The cache service receives a
                // PendingIntent that can start AudioService on this track after the download.
                if (playlist != null) {

                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {

                        // Each PendingIntent gets its own request code from RequestCodes.next();
                        // PendingIntents with equal Intents and the same code would otherwise be
                        // shared.
                        int playIntentCode = RequestCodes.next();
                        // This local has the same name as the field and refers to the same
                        // playlist.
                        Playlist playlist = this.playlist;
                        String title = track.title;

                        // Create the play-music Intent
                        Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.audio.action.PLAY", null, this, AudioService.class);
                        // The PLAY Intent names the track by index and the playlist by ID, plus
                        // the manager prefix, which is enough to play it without this activity.
                        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio223098_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TITLE", title);
                        }

                        // Make the playlist-load Intent, in case the playlist isn't available when playback starts
                        Intent playlistLoadIntent = Audio223098_PlaylistManager.createLoadIntent(this, "Audio223098_playlist.json");
                        // The load request is wrapped as a service PendingIntent with its own
                        // request code, so the receiver can start the playlist manager later.
                        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));

                        // Create the pending-intent
                        PendingIntent pendingIntent = PendingIntent.getService(this, playIntentCode, intent, 0);
                        // If the PendingIntent cannot be created, the user is told that the audio
                        // service could not be started, and no download begins.
                        if (pendingIntent != null) {

                            // If the AudioCacheService is bound, then hand it the download directly
                            if (audioCacheService != null) {
                                // When the cache service is bound, the download is handed over
                                // directly; otherwise the service is started with the same request
                                // in an Intent.
                                audioCacheService.downloadItem(track.uri, false, true, pendingIntent);
                            }

                            // Else start the AudioCacheService with the download request
                            else {
                                Intent serviceIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", track.uri);
                                serviceIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(serviceIntent);
                            }

                            getEventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download a track to cache
            case CONTEXT_MENU_DOWNLOAD_TO_CACHE:
                // Same rules as the previous case, but without auto-play; the cache service is
                // started with AUTOPLAY false when it is not bound.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {

                        if (audioCacheService == null) {
                            Intent serviceIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", track.uri);
                            serviceIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        } else {
                            audioCacheService.download(track.uri);
                        }
                    }
                }
                break;

            // Cancel a track's download
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; there is no Intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;

            // Play a track
            case CONTEXT_MENU_PLAY:
            // Playing and streaming live use the same path; the service decides how to handle the
            // track.
            case CONTEXT_MENU_STREAM_LIVE:
                playTrack(trackIndex);

                getEventKey();
                getActivityTitleForAnalytics();
                break;

            // Pause the track, if it is the current track of the playing playlist
            case CONTEXT_MENU_PAUSE:
                // Pause and stop act only on the current track of the playlist the service is
                // playing; on any other row they do nothing.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.errorCount = 0;
                    audioService.setResumePending(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            // Stop the track, if it is the current track of the playing playlist
            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.errorCount = 0;
                    audioService.setResumePending(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Start the track over from the beginning
            case CONTEXT_MENU_RESTART:
                // On the current track of the playing list, restart seeks to 0 and clears the
                // saved progress. On any other track, only the saved progress is cleared, and only
                // when the cache service is bound.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.errorCount = 0;
                        audioService.setResumePending(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                        changed = true;
                    }
                    // The rows are redrawn only when something changed, so they show the cleared
                    // progress.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Delete a track from the cache
            case CONTEXT_MENU_REMOVE_FROM_CACHE:
                // Removal falls back to a DELETE Intent when the cache service is not bound, like
                // the download cases.
                if (playlist != null) {

                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {

                        if (audioCacheService == null) {
                            Intent serviceIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", track.uri);
                            startService(serviceIntent);
                        } else {
                            audioCacheService.deleteItem(track.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Any command handled above consumes the selection, even if its conditions let it do
        // nothing.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // resultCode is not consulted; the write-settings grant is checked again directly once the
        // user returns from the settings screen.
        if (requestCode == REQUEST_CODE_PERMISSION_SET_RINGTONE) {

            if (canWriteSettings()) {

                // If a ringtone/sound is waiting for this permission, then continue with it now
                if (pendingType != -1 && pendingTrackIndex != -1) {
                    // A waiting request moves on to the storage-permission step with the same
                    // command and track.
                    checkStoragePermission(pendingType, pendingTrackIndex);
                }
            }
            // Permission is not allowed
            else {
                // Without the grant, the waiting request is dropped.
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void savePlaylist() {

        // Only the file name rides in the Intent; the playlist itself is handed to the manager
        // through setCurrentPlaylist just before the service is started.
        Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223098.PlaylistManager.action.SAVE", null, this, Audio223098_PlaylistManager.class);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", "Audio223098_playlist.json");
        Audio223098_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands a newly loaded playlist to the audio service, keeping the service's current track
    private void mergeSavedDataIntoPlaylist(Playlist newPlaylist) {

        // The new playlist is given to the service at the end, unless the service holds a playlist
        // that differs from both the activity's and the new one; in that case the method returns
        // early.
        if (audioService != null && newPlaylist != null) {

            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {

                // prepareComparison is called before isSame and matches are used on these
                // playlists.
                Playlist.prepareComparison();
                if (!servicePlaylist.isSame(playlist)) {

                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Keeps the service's current index only if the item at that index is the one
                    // it is playing. Example: index 3 holds item A but the service plays B, so B
                    // is searched in the new list, first as an item and then by URI; found at 5,
                    // the new current index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1, or one outside the new list, leaves the new playlist's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's playback state is copied into the new playlist whenever the
                // service holds a playlist.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    private void refreshList() {

        // Called before onCreate sets recyclerView, nothing happens; the list is refreshed later.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once with this activity as all three listeners; later calls only
        // swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio223098));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll position comes from saveScrollPosition, which runs in onPause and before a
        // refresh, so a reloaded list opens at the same row.
        restoreScrollPosition();
        // Each new playlist triggers a cache sync if the cache service is already connected.
        startCacheSync();

        // If auto-play was requested, then start playing the desired track
        if (playlist != null && audioService != null) {

            // Auto-play needs both a playlist and a service; without either, the request waits for
            // the service connection.
            if (autoPlayTrack >= 0) {

                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Auto-play starts only if the service is stopped, or paused on another playlist.
                // Example: paused on this same playlist, the Intent's track is dropped and the
                // paused track stays.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The explicit track is cleared whether or not it played, so it is used at most
                // once.
                autoPlayTrack = -1;
            } else {

                // Nothing pending ends the method here.
                if (!autoPlayPending) {
                    return;
                }

                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            // Both markers are cleared here, whether or not playback started.
            autoPlayPending = false;
        }
    }

    // Asks the playlist manager to load the saved playlist, if it isn't older than maxFileAge
    private void loadPlaylist(long maxFileAge) {

        // PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts that answer this
        // request.
        Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223098.PlaylistManager.action.LOAD", null, this, Audio223098_PlaylistManager.class);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", "Audio223098_playlist.json");
        // A larger age accepts older saved files; onCreate passes 0 while track info is wanted.
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAge);
        startService(intent);
    }

    // Shows progress on the toolbar's "refresh" item, or remembers to do so once the menu has been created
    private void showRefreshItem() {
        // Expanding the action view shows the progress and clears any deferred request; without a
        // menu, the request is stored in progressWanted for onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWanted = false;
        } else {
            progressWanted = true;
        }
    }

    // Removes the progress from the toolbar's "refresh" item
    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cleared even when the menu does not exist yet, so a deferred progress request is
        // cancelled too.
        progressWanted = false;
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
            // example in an empty list, and that is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            // getPreferences is this activity's own preference file, separate from the shuffle and
            // repeat file in getPrefs.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The player state and current track are stored next to the scroll row,
                        // but only when a playlist exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the row is on disk before the activity
                    // pauses further.
                    editor.commit();
                }
            }
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // A missing value scrolls to row 0.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private SharedPreferences getPrefs() {
        // One preference file holds both the PLAYLIST_MODE and REPEAT_MODE keys used by the
        // shuffle and repeat settings.
        return getSharedPreferences("com.ZenbeRel.QiroaahMummarLengkap.AudioActivity", Context.MODE_PRIVATE);
    }

    // Loads the shuffle mode from preferences
    private Playlist.ShuffleMode loadShuffleMode() {

        SharedPreferences prefs = getPrefs();
        // The default SEQUENTIAL name makes the result non-null whenever the preference file
        // opens, so getShuffleMode's fallbacks apply only without one. A stored string that is not
        // a ShuffleMode name makes valueOf throw.
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    // Loads the repeat mode from preferences
    private Playlist.RepeatMode loadRepeatMode() {

        SharedPreferences prefs = getPrefs();
        // Same rule as loadShuffleMode, with OFF as the default.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, updates the icon,
     * stores it, and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {

        // Tell the local playlist to use the new mode
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Turning shuffle on reshuffles at once; turning it off only changes the mode and
            // leaves the order as it is.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Tell the audio-service's playlist to use the new mode
        Playlist playlist = (audioService != null ? audioService.getPlaylist() : null);
        // This local shadows the field and refers to the service's playlist.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // When sameTracks says the service holds the same tracks as the local list, such as
            // the same object adopted on connection, the shuffle already done above is not
            // repeated.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !playlist.sameTracks(this.playlist) : true)) {
                playlist.shuffle();
            }
        }

        // Update the button's icon
        updateShuffleIcon(mode);

        // Save the new setting to the user's preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode reads the new value right away.
                editor.commit();
            }
        }

        // If the caller specified text for a toast message, then show it
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {

        // Tell the audio service to use the new mode
        if (audioService != null) {
            // The service gets the mode through its own setter, the local playlist through its
            // field.
            audioService.setRepeatMode(mode);
        }

        // Tell the local playlist to use the new mode
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update the button's icon
        updateRepeatIcon(mode);

        // Save the new setting to the user's preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // Stored under REPEAT_MODE, which loadRepeatMode reads.
                editor.commit();
            }
        }

        // If the caller specified text for a toast message, then show it
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {

        // The indicator is looked up on each call; if it is missing the method does nothing.
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                // Shuffle on keeps the current drawable and switches only the tint to the primary
                // color; off, and any other mode, use the secondary tint.
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            // Example: ONE_TRACK shows the repeat-one icon tinted with the primary color, OFF
            // shows the plain icon tinted with the secondary color, and ALL_TRACKS shows the plain
            // icon tinted with the primary color.
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Updates the shuffle and repeat indicators to the current modes
    private void updateModeIcons() {
        // Reads the stored modes, so the icons match the preferences rather than any single
        // playlist.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private Playlist.ShuffleMode getShuffleMode() {

        // Precedence: stored preference, then the activity's playlist, then the service, then
        // SEQUENTIAL.
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {

        // Same precedence as getShuffleMode, ending with OFF.
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private void playTrack(int index) {

        // Change the current track
        if (playlist != null) {
            // The index is set before looking up the track, so even a failed play changes the
            // selection.
            playlist.setCurrentIndex(index);
        }

        // Get the track
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The track is fetched through the adapter, so a call before refreshList has created one
        // returns here without playing.
        AudioItem track = (adapter != null ? adapter.getItem(index) : null);
        if (track == null) {
            return;
        }

        // Tell the audio service to play the track
        if (audioService != null) {

            // The service is given this playlist before PLAY, so the TRACK_INDEX in the Intent
            // refers to it.
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setResumePending(false);

            // The play command carries the track index in its Intent.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing titleView makes refreshPlaybackUi fetch the new now-playing text, because
            // it overwrites the title only when the view, the text or the "no track" state
            // requires it.
            titleView = null;
            // If the service is known but not bound, the play Intent is also used to bind it.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    // Updates the seekbar, times, title and buttons to match the playback state of the audio service
    private void refreshPlaybackUi() {

        // The seekbar is looked up on every call, because onStop clears the field; without a
        // seekbar in the layout nothing is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // If the service is running & this list is being played, then show the track position
        if (audioService != null && isCurrentPlaylistPlaying()) {

            // The seekbar is enabled only while the service holds this playlist, whatever its play
            // state.
            seekBar.setEnabled(true);

            if (audioService.isPrepared()) {
                // The seekbar maximum is the service's duration, so progress values and seek
                // targets use the same units.
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when no view is cached, no text is set, or it shows
                // "no track", so an error message set by the receiver stays visible.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                // A position of -1 means none is known and is shown as 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                // Keep the position updated while playing
                if (audioService.isPlaying()) {
                    // While the service plays, progressUpdater is scheduled one second later and
                    // reschedules itself from then on.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // An unprepared service leaves the maximum, the times and the title as they were
                // and only rewinds the bar.
                seekBar.setProgress(0);
            }

            // The listener is installed on each refresh; only drags by the user seek, and only
            // while this playlist is the service's.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The buttons show the service's real state; the pause button appears only while it is
            // playing.
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }

        // Else this list is not being played, so disable the seekbar and reset the player
        seekBar.setEnabled(false);
        // When another playlist or no service is active, every control returns to its idle state.
        seekBar.setProgress(0);

        updatePlayPauseButtons(false);

        setCurrentTime("0:00");
        setTotalTime("0:00");

        // This also sets statusText to the "no track" text, which the receivers test before
        // blanking the title.
        setTrackTitle(getString(R.string.no_track));

        stopBlinking();

        // The rows are redrawn so no playing indicator stays on this list.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    // Updates the seekbar and current time once per second while playing
    private Runnable progressUpdater = new Runnable() {
        // Reschedules itself every 1000 ms while the service reports playing; the loop ends once
        // playback stops or onStop has cleared seekBar.
        @Override
        public void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    // -1 means no position is known, and the elapsed time then shows 0:00.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Asks the playlist manager to expand the playlist and shows progress in the toolbar
    private void expandPlaylist() {

        // The manager builds the expanded list; this method only seeds it and starts the work.
        Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223098.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio223098_PlaylistManager.class);
        // The seed playlist has a name, source, modes and activity class but no tracks; it is
        // handed over through the static setter, like the one in savePlaylist.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio223098/playlist_11";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio223098_PlaylistManager.setCurrentPlaylist(builder.build());
        // The manager receives resource IDs, not the arrays themselves, and reads the four arrays
        // on its side.
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio223098_track_files);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio223098_track_titles);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio223098_track_descriptions);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio223098_track_types);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", "Audio223098_playlist.json");
        // Asks the manager to save after expanding, which is why the EXPANDED branch of the
        // receiver does not save again.
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The progress is hidden again by the EXPANDED broadcast, or by an ERROR broadcast with
        // status ERROR_EXPANDING.
        showRefreshItem();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save the scroll position so that the list can be restored the next time
        saveScrollPosition();

        // configChanging is lowered on every pause; only onRetainCustomNonConfigurationInstance
        // raises it again.
        configChanging = false;
    }

    // Builds the "listening to" text for a track
    private String getListeningText(AudioItem item) {

        // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". For a
        // remote item the URI is added after a space. With no title, the URI alone is used. If the
        // result is empty the method returns "", otherwise the text wrapped in the listening_to
        // string.
        String trackTitle = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {

                final String artistSeparator = ", ";

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parentheses appear only if at least one of artist, album or year is
                // non-empty, and the parts are joined with ", ".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += artistSeparator + album;
                        }
                        if (hasYear) {
                            title += artistSeparator + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += artistSeparator + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }
                // Remote tracks have their URI appended, so the shared text carries a playable
                // address.
                if (item.isRemote()) {
                    trackTitle = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    trackTitle = title;
                }
            } else {
                // A track with no title is described by its URI, unless that is empty too.
                String streamHref = item.uri;
                if (streamHref != null && streamHref.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }

        return trackTitle.length() == 0 ? "" : getString(R.string.listening_to, trackTitle);
    }

    // Called when the user taps one of the player buttons
    @Override
    public void onClick(View view) {
        // Dispatches on the tapped view's ID. Play, pause and stop need the service; previous and
        // next fall back to moving the local selection when this playlist is not the one playing.
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {

            if (audioService != null) {

                // Play hands this playlist to the service and plays its current index, or index 0
                // when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
                this.startService(intent);

                getEventKey();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {

            // Pause and stop are forwarded only when the service is known; otherwise the taps do
            // nothing.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {

            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {

            // isCurrentPlaylistPlaying also proves that audioService is not null, so the service
            // actions below can be read safely.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    // When this list is not playing, previous and next only move the local current
                    // index and redraw the rows; no playback starts.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {

            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {

            // If shuffling is currently off, then turn it on
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                // The shuffle indicator toggles between the two modes and confirms the new one in
                // a toast.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {

            // Rotate through "repeat off", "repeat one song" and "repeat all songs"
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // The repeat indicator cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for
            // each step.
            switch (repeatMode) {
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
        }
    }

    /**
     * statusText is updated even when the title view is missing, because the receivers and
     * onSaveInstanceState depend on it.
     */
    private void setTrackTitle(String trackTitle) {

        // Remember the text, so that it can be restored and compared later
        statusText = trackTitle;

        // The view is looked up lazily and cached; onStop and playTrack clear the cache to force a
        // new lookup.
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Lazily finds and caches the elapsed-time view; it is also the view the blinker toggles.
     */
    private void setCurrentTime(String elapsedTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(elapsedTime);
        }
    }

    /**
     * Lazily finds and caches the total-time view.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Rewinds the seekbar and the elapsed time, looking the seekbar up again if onStop cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Starts the blinker that toggles the elapsed-time view.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Blinking stops only once the elapsed-time view is known; it is then made visible so it is
     * never left hidden halfway through a blink.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {

        // A play state from another playlist never shows the pause button here. Exactly one of
        // play and pause is visible after each call.
        playing = (playing && isCurrentPlaylistPlaying());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Colors the player controls; -1 means derive the color from the toolbar theme
    private void applyToolbarColors(int textColor) {

        // -1 asks for the text color of the toolbar theme. If the theme attribute is 0, the
        // previous primary color is kept.
        if (textColor == -1) {
            int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, theme));
                primaryColor = textColor;
            }
        } else {
            primaryColor = textColor;
        }
        // The secondary color starts equal to the primary one and is replaced by the theme's
        // secondary text color when a toolbar theme is found.
        secondaryColor = primaryColor;
        int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, theme), primaryColor);
        }

        // The play, pause, previous and next buttons, the title and both times get the primary
        // color; the shuffle and repeat indicators get the secondary one, until updateShuffleIcon
        // and updateRepeatIcon recolor them by mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Setting a sound needs mounted external storage, and setAsSound checks this first.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * "Playing" here means the service holds a playlist that matches this one, whatever its
     * playback state; a stopped service holding this playlist still counts.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    // Asks SetRingtoneService to set the track as ringtone, notification sound or alarm sound
    private void setAsSound(int trackIndex, int type) {

        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // and phone service for ringtones. The first failure shows a message and stops the
        // request.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Get the track that the user selected
        AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
        // An out-of-range index gives a null item and is reported the same way as a missing one.
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // A live stream can't be used as a sound
        if (item.type.isLiveStream()) {
            // A live stream has no file that could be set as a sound, so it is refused for every
            // sound type.
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // A ringtone can only be set on a device with phone service
        else if (!hasPhoneService() && type == SOURCE_RINGTONE) {
            // Only the ringtone needs phone service; notification and alarm sounds are allowed on
            // any device.
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The service receives the item, the playlist's folder to find the file, and the SOURCE_
        // type; its result is broadcast to SetRingtoneReceiver.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Any value other than the three SOURCE_ constants throws IllegalArgumentException;
     * setAsSound, its only caller, always passes one of them.
     */
    private String getSoundTypeName(int type) {

        int stringId;
        switch (type) {
            case SOURCE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case SOURCE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case SOURCE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringId);
    }

    /**
     * A null URL counts as not different, so a live stream without a URI also skips the metadata
     * fetch.
     */
    private boolean isDifferentFrom(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    // Fills in the track info fields from a track and its stream metadata
    private void fillTrackInfo(AudioItem item, TrackInfo2 metadata) {

        String statusInfo;
        // Metadata that is null, or the very object returned by TrackInfo2.empty(), gives a
        // title-only view with a blank stream-status section.
        if (metadata != null && metadata != TrackInfo2.empty()) {

            String eol = System.getProperty("line.separator");

            // When the stream reports a song title, it goes below the track title after a blank
            // line, separated by the platform line separator.
            trackInfoTitle = (metadata.getSongTitle().length() > 0 ? item.title + eol + eol + metadata.getSongTitle() : item.title);

            // The status block has five lines: online or offline, current and unique listeners,
            // peak listeners, maximum listeners and bitrate. A streamStatus of 0 means offline.
            statusInfo = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + eol + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                    + eol + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + eol + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + eol + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            statusInfo = "";
        }

        // Artist, album and year are always blanked, so onPrepareDialog hides those sections; the
        // description comes from the item itself.
        trackInfoShoutcast = statusInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Shows a popup with track info, and removes the "getting info" dialog
    protected void showTrackInfo(final AudioItem item, final TrackInfo2 metadata) {

        // The pending fields are cleared first, so a later cancel or onDestroy does not try to
        // cancel a task that has already finished.
        pendingTask = null;
        pendingItem = null;

        // Show the info on the main thread
        if (handler != null) {
            // The work is posted to the main-thread handler, so this method may also be called
            // from a background task's callback.
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // The progress dialog is removed before the info dialog is shown, so the two
                    // never appear together.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // fields only while it is true.
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFrom(item.uri);
                }
            });
        }
    }

    // Asks the user to allow the app to change system settings, needed to set ringtones and sounds
    private void requestWriteSettingsPermission(int type, int trackIndex) {

        // Remember the request, so that it can be continued after the user returns from the settings screen
        pendingType = type;
        // Saved before the prompt, because onActivityResult continues from these fields once the
        // user returns from the system settings screen.
        pendingTrackIndex = trackIndex;

        // Only the positive button opens the settings screen; the negative button, any other
        // button and a cancel all drop the waiting request.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The settings page is opened for this app's own package, with the request
                        // code that onActivityResult checks.
                        intent.setData(Uri.parse("package:com.ZenbeRel.QiroaahMummarLengkap"));
                        startActivityForResult(intent, REQUEST_CODE_PERMISSION_SET_RINGTONE);
                        break;
                    default:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private boolean canWriteSettings() {

        // Settings.System.canWrite exists from API 23 on; earlier versions need no separate grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Both buttons share one listener, so the listener must tell them apart by the button code it
     * receives.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Checks for the WRITE_EXTERNAL_STORAGE permission before setting a ringtone/sound,
    // then sets the track as the ringtone/sound
    private void checkStoragePermission(final int type, final int trackIndex) {

        // Recorded so onRequestPermissionsResult knows which track to use; the command value
        // itself serves as the permission request code.
        pendingType = type;
        pendingTrackIndex = trackIndex;

        // On API levels below 23, checkSelfPermission returns granted when the permission is
        // declared, and the sound is set right away.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {

            // Explain what the permission is for, if needed
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // When the system advises a rationale, the app's explanation comes first, and only
                // OK goes on to the system permission prompt.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),

                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    // Positive button tells us to show the system permissions dialog
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType equals type here, so the request code is
                                        // again the context-menu group ID.
                                        ActivityCompat.requestPermissions(Audio223098.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingType);
                                        break;

                                    default:
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },

                        // User canceled the dialog
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }

            // Without a rationale to show, the system prompt appears at once; its answer comes to
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }

        // With permission held, the group ID maps to its SOURCE_ type: ringtone → 1, notification
        // → 2, alarm → 4.
        switch (type) {
            case CONTEXT_MENU_RINGTONE:
                setAsSound(trackIndex, SOURCE_RINGTONE);
                break;
            case CONTEXT_MENU_NOTIFICATION_SOUND:
                setAsSound(trackIndex, SOURCE_NOTIFICATION);
                break;
            case CONTEXT_MENU_ALARM_SOUND:
                setAsSound(trackIndex, SOURCE_ALARM);
                break;
            default:
                break;
        }

        // The waiting request is cleared once it has been handled.
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    // Called when the user allows/denies permission to save a file in external storage
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {

        // The request code is the context-menu group ID set in checkStoragePermission;
        // grantResults is empty when the prompt was interrupted, and then nothing is set.
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, SOURCE_RINGTONE);
                }
                break;

            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, SOURCE_NOTIFICATION);
                }
                break;

            case CONTEXT_MENU_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, SOURCE_ALARM);
                }
                break;

            // Request codes other than the three sound groups belong to the superclass.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The waiting request is cleared on every result, whether granted or not.
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    // Returns true unless the device reports that it has no phone
    private boolean hasPhoneService() {

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE hides
        // the ringtone option and blocks setting it.
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // Displays a brief toast message
    private void showToast(String message) {
        // Empty messages are ignored, and the Toast is created once and reused for later messages.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Checks whether a cached file exists
    private boolean isCachedFileAvailable(String fileName) {
        // True only with the cache service bound, a non-empty file name, and that file present at
        // the path the service reports.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Runs a cache sync once both the cache service and the playlist are there, unless one is
     * still running.
     */
    private void startCacheSync() {
        // At most one sync runs at a time; a task that is unset or FINISHED is replaced with a new
        // one.
        if (audioCacheService != null && playlist != null && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheSyncTask = new CacheSyncTask();
            // activity must be assigned before execute, because doInBackground reads every field
            // through it.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    // Syncs the cache states of the playlist's tracks with the cache contents and the player state
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by startCacheSync; the task reads this activity's playlist and services from a
         * background thread.
         */
        Audio223098 activity;

        @Override
        protected Object doInBackground(Object[] parameters) {

            // The fields are copied once, so the whole pass uses the same playlist and service
            // even if the activity swaps them meanwhile.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            // Without a playlist or a bound cache service, the pass reports no change.
            if (playlist != null && activity.audioCacheService != null) {

                // Both policy flags are read once for the whole pass.
                boolean cacheUsable = CachePolicy.isCachingEnabled();
                boolean downloadAllowed = CachePolicy.isDownloadAllowed();

                if (audioService != null) {

                    // Get the service's current track, if it is playing this playlist
                    boolean audioServiceActive = playlist.matches(audioService.getPlaylist());
                    // When the service plays another playlist, an empty placeholder item is used,
                    // so no track in this list counts as now playing.
                    AudioItem nowPlayingItem = (audioServiceActive ? audioService.getCurrentItem() : AudioItem.empty());

                    int count = playlist.size();
                    changed = false;
                    // The loop checks cancellation before each track, so onStop's cancel ends it
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {

                            String uri = item.uri;
                            boolean isNowPlaying = item.matches(nowPlayingItem);

                            // Only tracks known to the cache are reconciled. A flagged download
                            // whose file is missing, or whose cache is disabled, loses the flag;
                            // an unflagged DOWNLOADED status gets the flag if the file exists, and
                            // is reset to NONE otherwise.
                            if (activity.audioCacheService.isItemAvailable(uri)) {
                                CacheItem cache = activity.audioCacheService.getItem(uri);
                                if (cache.downloaded) {
                                    if (!(cacheUsable && activity.isCachedFileAvailable(cache.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cache.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheUsable && activity.isCachedFileAvailable(cache.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // cache.status was read before the setState calls above, so an item
                                // just reset to NONE is still seen as DOWNLOADED here.
                                CacheItem.CacheState state = cache.status;
                                // Queued tracks start downloading during the pass when downloading
                                // is allowed, but only cacheable tracks that are not live streams.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!audioServiceActive || !isNowPlaying)) {
                                    // A PLAYING or STREAMING state left on a track the service is
                                    // no longer playing is set to STOPPED.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The now-playing track's cache state follows the player: STREAMING or
                            // PLAYING while it plays, PAUSED while paused, and no change while
                            // stopped.
                            if (audioServiceActive && isNowPlaying) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                // Else only check whether each item is cached
                else {

                    // Without the audio service, only the downloaded flag and status are
                    // reconciled. Example: a flagged track whose file still exists is skipped by
                    // continue and does not count as a change.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isItemAvailable(uri)) {
                                CacheItem cache = activity.audioCacheService.getItem(uri);
                                if (cache.downloaded) {
                                    if (cacheUsable && activity.isCachedFileAvailable(cache.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    // Unflagged tracks matter only when their status says
                                    // DOWNLOADED; every other status is skipped.
                                    if (cache.status != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheUsable && activity.isCachedFileAvailable(cache.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after a flag or status was rewritten above, so the
                                // list is redrawn only when needed.
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // If a track's cache state changed, then the list needs to be refreshed
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // onPostExecute runs on the main thread, so it may redraw the list; a cancelled pass,
            // or one that changed nothing, leaves the rows as they are.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
