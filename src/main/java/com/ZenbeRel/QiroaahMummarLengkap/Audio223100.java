/*
 * An Android activity that lists an audio playlist in a RecyclerView and controls playback through
 * a bound AudioService, a bound AudioCacheService and the Audio223100_PlaylistManager service.
 * onCreate either builds the playlist straight from array resources or asks the manager to load or
 * expand it. onStart binds both services and registers three local broadcast receivers, and onStop
 * undoes all of that. The services and the manager report back through broadcasts, and the
 * receivers keep the seek bar, time labels, title, play/pause buttons and list rows in step.
 * Repeat and shuffle modes are kept in shared preferences, and per-track context menu entries set
 * sounds, share, cache, play or fetch track info, which is shown through managed dialogs 3
 * (progress) and 2 (details).
 */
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
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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

import com.ZenbeRel.QiroaahMummarLengkap.Playlist.RepeatMode;
import com.ZenbeRel.QiroaahMummarLengkap.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Passes itself to the PlaylistAdapter it creates as the item click and context menu listener, and
 * to the player control buttons as their click listener, so taps on rows and controls all come
 * back to methods of this class.
 */
public class Audio223100 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Shared by every instance; isParentReachable asks it whether the "material" parent can be
     * reached from this activity.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    private static boolean firstLaunch = true;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * When true, track 0 is played as soon as both the playlist and the service exist;
     * onServiceConnected and refreshList each clear it after acting, so it fires at most once per
     * request.
     */
    private boolean autoPlayPending;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Playlist playlist;

    /**
     * True when the playlist comes from the manager's load/expand path instead of being built
     * directly from resources; it is saved in the instance state and drives the saving in onStop
     * and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only on the expandable
     * path and survives recreation through the instance state.
     */
    private boolean refreshNeeded;
    /**
     * Records a refresh-progress request made before the refresh menu item existed, so
     * onCreateOptionsMenu can replay it once the item is found.
     */
    private boolean progressPending;
    private boolean retainedInstance;
    /**
     * Set from the return value of bindService in onStart, so it is already true while the
     * connection is still pending, and set again in onServiceConnected; onStop unbinds only while
     * it is true.
     */
    private boolean cacheBound;

    /**
     * pendingPermRequest holds the ringtone group (1 ringtone, 2 notification, 3 alarm) and
     * pendingPermPosition the list position. -1 in either means nothing is waiting for a permission.
     */
    private int pendingPermRequest = -1;
    private int pendingPermPosition = -1;

    /**
     * Taken from the binder's serviceRef in onServiceConnected and null until then; it is kept
     * after onStop unbinds and only cleared in onDestroy, so UI code may still read it while
     * unbound.
     */
    private AudioService audioService;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private TextView currentTimeView;
    private TextView totalTimeView;

    private TextView titleView;
    private SeekBar seekBar;
    /**
     * The last text passed to setTrackTitle; it is saved and restored with the instance state, and
     * several paths compare it with the no_track string to decide whether the title may be
     * overwritten.
     */
    private String statusText;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Reused by showToast, so rapid mode changes update one toast's text instead of queueing
     * several toasts.
     */
    private Toast toast = null;

    private int toolbarColor;
    /**
     * Replaced by applyThemeColors at the end of onCreate; primaryColor tints the play, pause,
     * prev and next controls and texts, and also marks an active repeat or shuffle indicator.
     */
    private int primaryColor = -536870913;
    /**
     * Derived from primaryColor through the toolbar theme in applyThemeColors; an inactive repeat
     * or shuffle indicator is tinted with it.
     */
    private int secondaryColor = -536870913;
    /**
     * -1 until onCreate fills it from AppNames.getAppNameResId; the share paths pass it to
     * AppNames.getAppName when a track yields no description.
     */
    int accentColor = -1;

    /**
     * Found in onCreateOptionsMenu only while refreshNeeded is true and null otherwise;
     * showRefreshProgress and hideRefreshProgress expand or collapse its action view and leave it
     * alone while it is null.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set true by onServiceConnected and false by onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so a second onStart before the connection arrives does
     * not bind twice; onStop clears it together with serviceBound after unbinding.
     */
    private boolean bindRequested = false;

    /**
     * These flags gate which context menu entries are added and handled and whether share is
     * forced into the toolbar; all start true and nothing in this class changes them.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareIcon = true;

    /**
     * The visibility the blinker applies to the elapsed-time text on its next tick; it is flipped
     * after every tick.
     */
    private boolean blinkVisible = false;
    private CacheStatus cacheStatus;
    /**
     * At most one CacheSyncTask is started at a time: startCacheSync creates a new one only when
     * this is null or finished, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheService cacheService;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The display rotation captured at the end of onCreate.
     */
    private int rotation = -1;

    /**
     * Vertical scroll offset of the track info dialog; it is saved with the instance state,
     * reapplied by onPrepareDialog and reset to 0 whenever new track info is shown.
     */
    int trackInfoScrollY;

    /**
     * Track index from the "AutoPlayTrack" intent extra on a fresh start, -1 meaning none; it is
     * played once both the playlist and the service are there and is then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Handles the playback broadcasts sent by AudioService; every broadcast is dropped unless the
     * service holds a playlist matching this activity's, so another screen's playback never
     * touches these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED".equals(action))
            {
                // The state arrives as the enum constant's name and is turned back into a
                // PlaybackState below.
                String stateName = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.STATE");
                intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws NullPointerException when the STATE extra is missing and
                // IllegalArgumentException when the name matches no constant, so the sender must
                // supply a valid name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state)
                {
                    case Stopped:
                    {
                        // onStop sets seekBar to null, so the view is looked up again before being
                        // reset.
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // The title is blanked only when it currently shows something other than
                        // the no_track placeholder, so the placeholder stays in place after a
                        // stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }

                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        // While paused the blinker flashes the elapsed time; the Preparing,
                        // Playing and Stopped branches all call stopBlinking, which leaves the
                        // text visible.
                        if (blinker != null)
                            blinker.start();
                        break;
                    }

                    case Preparing:
                    {
                        // The title is taken from the service as soon as preparation starts,
                        // before any duration is known.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        // Passing true shows the pause button because the early return above
                        // already guaranteed that the service is on this playlist.
                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Playing:
                    {
                        // updatePlaybackUi re-reads duration and position from the service and
                        // starts the one-second progress polling.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;
                    }
                }

                // Every state change redraws the whole list so that the rows are rendered again
                // against the service's new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position is put on the seek bar unscaled; updatePlaybackUi sets the bar's
                // maximum from getDuration, so both are in the service's units and TimeFormatter
                // renders the same value as text.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }

            else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.NOW_PLAYING_TEXT");

                // Empty or missing text becomes the no_track placeholder; for example an empty
                // extra shows no_track, while a real title arriving after the service has stopped
                // and the title already shows real text blanks the title instead.
                if ((text == null) || (text.length() == 0))
                    text = getString(R.string.no_track);

                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && ((statusText != null) && !statusText.equals(getString(R.string.no_track))))
                {
                    text = "";
                }

                setTrackTitle(text);
            }

            else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED".equals(action))
                ;

            else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR".equals(action))
            {
                // A missing message leaves the current title as it is.
                String errorText = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.ERROR_MESSAGE");

                if (errorText != null)
                    setTrackTitle(errorText);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }

            else if ("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Receives the manager's results: LOADED and EXPANDED adopt the playlist the manager leaves in
     * its static getLoadedPlaylist slot rather than anything in the intent, NOT_LOADED falls back
     * to expanding from the array resources, and ERROR_EXPANDING only hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223100.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced: the service is given the new
                // playlist below only if it had no playlist or its playlist matched the old one,
                // so a service busy with another playlist is left alone. A null service makes this
                // false.
                boolean playlistIsCurrent = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

                // Read before the swap because the getters fall back on the current playlist;
                // copying them onto the loaded playlist lets the stored preferences win over the
                // modes held in the loaded data.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio223100_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current track index over to the loaded playlist and
                    // hands that playlist to the service.
                    combineForServiceUpdate(playlist);

                    // Rebinds the adapter, restores the scroll position, starts a cache sync and
                    // handles any pending auto-play.
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A freshly loaded playlist is written back through the manager at once; the
                    // EXPANDED branch below does not save here, because expandPlaylist already
                    // asks the manager to save after expanding.
                    savePlaylist();

                    if (playlistIsCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    // Called even when the service is on another playlist, in which case the
                    // controls fall back to the idle state.
                    updatePlaybackUi();

                    // When the service is paused on this playlist, the elapsed-time blinking
                    // restarts, matching what the Paused broadcast would have done.
                    if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }

            else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();

            else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223100.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same flow as PLAYLIST_LOADED without the save, and here the refresh progress is
                // hidden whether or not a playlist came back.
                boolean playlistIsCurrent = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio223100_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    combineForServiceUpdate(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistIsCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                hideRefreshProgress();
            }

            else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223100.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                ;

            else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223100.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The manager sends the failing PlaylistStatus by name; a missing name is ignored,
                // while an unknown one makes valueOf throw IllegalArgumentException.
                String statusName = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status)
                    {
                        // Only an expansion failure needs handling here, because it is the one
                        // that left the refresh progress showing.
                        case ERROR_EXPANDING:
                        {
                            hideRefreshProgress();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * On connection it adopts the service, refreshes the controls, reconciles the two playlists,
     * runs any pending auto-play and redraws both mode indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;

            // serviceRef may return null, which is why every use of audioService below is guarded
            // again.
            audioService = (AudioService)(binder.serviceRef.get());
            serviceBound = true;

            updatePlaybackUi();

            // If the service is already paused on this playlist when the connection arrives, the
            // blinking resumes as it would on a Paused broadcast.
            if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                if (blinker != null)
                    blinker.start();
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no playlist or an empty one is given the activity's playlist with
                // a clean error count and no pending resume.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setResumePending(false);
                }

                // The service already holds this playlist, so the activity adopts the service's copy.

                else if (playlist.matches(servicePlaylist))
                {
                    playlist = servicePlaylist;

                    audioService.errorCount = 0;
                    audioService.setResumePending(false);

                    // The adapter is pointed at the service's copy so the rows show the index and
                    // state the service is actually using.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // An explicit track from the intent takes priority over autoPlayPending, and both
                // are cleared so auto-play runs only once per request.
                if (autoPlayTrack >= 0)
                {
                    Audio223100.this.playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }

                else if (autoPlayPending)
                {
                    Audio223100.this.playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are refreshed here because both getters can fall back on the service
            // once it is known.
            ShuffleMode shuffleMode = getShuffleMode();

            updateShuffleIndicator(shuffleMode);

            RepeatMode repeatMode = getRepeatMode();

            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection it selects audio_cache.dat as the cache service's current file, passes
     * Audio223100_cache.dat to mergeAndDeleteFile, and then starts the first cache sync, which
     * startCacheSync cannot do before cacheService is set.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;

            // No null check follows, so the three calls below rely on serviceRef returning the
            // service.
            cacheService = (AudioCacheService)binder.serviceRef.get();

            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Audio223100_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;

            // The cacheService reference itself is kept after a disconnect.
            cacheStatus = null;
        }
    };

    // Toggles the elapsed time text on and off while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (Audio223100.this.currentTimeView == null)
                return;

            // Shows the text when blinkVisible is true and hides it otherwise, so successive ticks
            // alternate between visible and invisible.
            if (Audio223100.this.blinkVisible)
                Audio223100.this.currentTimeView.setVisibility(View.VISIBLE);

            else
                Audio223100.this.currentTimeView.setVisibility(View.INVISIBLE);

            blinkVisible = !blinkVisible;
        }
    });

    /**
     * Polls the service once a second while it plays: each run updates the bar and the elapsed
     * time and reposts itself only if the service is still playing, so the chain ends on pause or
     * stop and updatePlaybackUi starts it again.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // onStop nulls seekBar, so a tick that runs after onStop returns without reposting and
            // the polling ends.
            if (audioService == null)
                return;

            if (seekBar == null)
                return;

            int position = Audio223100.this.audioService.getCurrentPosition();

            if (position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            }

            else
            {
                // A position of -1 means none is known; ProgressBar clamps the -1 to its minimum,
                // so the bar shows empty while the text reads 0:00.
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (Audio223100.this.audioService.isPlaying())
                seekBar.postDelayed(progressRunnable, 1000);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base onCreate runs first and calls the setContentView override below, so every
        // findViewById in this method sees the audio_main layout.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio223100_activity_title);

        // The player controls live in a ViewStub that is filled with the music_controls layout
        // here; with NO_ID as the inflated id, the inflated root keeps the id from its own layout
        // instead of taking the stub's.
        ViewStub controls = findViewById(R.id.music_controls);

        if (controls != null)
        {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);

            if (controls.inflate() == null)
                controls.setVisibility(View.GONE);
        }

        // The buttons can only be found after the stub has been inflated, because they belong to
        // the inflated controls.
        if (playButton == null)
            playButton = findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button;

        button = findViewById(R.id.prev);

        if (button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.next);

        if (button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.indicator_shuffle);

        if (button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.indicator_repeat);

        if (button != null)
            button.setOnClickListener(this);

        // recyclerView is dereferenced without null checks here and by the receivers, playTrack
        // and updatePlaybackUi, so audio_main must contain R.id.recycler.
        recyclerView = findViewById(R.id.recycler);

        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size,
        // so it can skip a full relayout when rows change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only filled while still at its -1 default.
        if (accentColor == -1)
            accentColor = AppNames.getAppNameResId(this);

        // Becomes true when the restored state shows the track info dialog was open or a fetch was
        // still pending; it then forces an immediate expansion below.
        boolean showTrackInfo = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showTrackInfo = showingTrackInfo;

            // The saved key is read as "LastBad7Html"; it must match the key written in
            // onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved item means a track info fetch was in progress when the activity was
            // destroyed.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null)
                showTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Reapplying the saved title keeps the last message visible across a rotation until
            // the service reports again.
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
                setTrackTitle(statusText);

            // These three flags are restored here because the busy-manager branch below only
            // recomputes them on a fresh start.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // Intent extras are read only on a fresh start, so recreating the activity after a
        // rotation does not replay the auto-play.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is not already loading or expanding, the playlist is set up now;
        // otherwise the running job reports back through PlaylistManagerReceiver.
        if (!Audio223100_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Whether the track types and files arrays describe a playlist that has to go through
            // the manager.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio223100_track_types, R.array.Audio223100_track_files);

            if (playlistExpandable)
            {
                refreshNeeded = true;

                // Without track info involved the saved playlist file is accepted if it is younger
                // than 24 * 60 * 60 * 1000 = 86,400,000 ms; with the track info dialog open or a
                // fetch pending the age limit is 0.
                long maxAge = (showingTrackInfo || showTrackInfo) ? (0) : (24 * 60 * 60 * 1000); // 0 == expand immediately

                loadPlaylist(maxAge);
            }

            else
            {
                // The non-expandable path builds the playlist synchronously from the four track
                // arrays and binds it to the list at once, without the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist gives its playlist the same name.
                builder.name = "Audio223100/playlist_13";

                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Audio223100_track_files,
                        R.array.Audio223100_track_titles,
                        R.array.Audio223100_track_descriptions,
                        R.array.Audio223100_track_types);

                // Shuffle and repeat come from the stored preferences here, since the playlist
                // field is still null and the service is not bound yet.
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.activityClassName = getClass().getName();

                playlist = tracksBuilder.build();

                refreshList();
            }
        }

        else
        {
            // On a fresh start while the manager is busy the flags are not in a bundle, so they
            // are recomputed; refreshNeeded and playlistExpandable get the same value.
            if (savedInstanceState == null)
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio223100_track_types, R.array.Audio223100_track_files);

            // If the menu does not exist yet, showRefreshProgress only sets progressPending, and
            // onCreateOptionsMenu shows the progress later.
            if (Audio223100_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = findViewById(R.id.contentAdLayout);

        AdHelper.loadContentAd(this, adLayout);

        // getDefaultDisplay can return null, in which case rotation stays -1.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            rotation = display.getRotation();

        // -1 means no swatch colour is known yet, so the colours are taken from the toolbar theme
        // until onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Only expandable playlists are refreshed on restart: an EXPANDED status triggers a new
     * expansion, a SAVED status reloads the file if it is younger than 24 hours, and any other
     * status leaves the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            // AdHelper is reset only on this expandable path.
            AdHelper.reset();

            PlaylistStatus status = Audio223100_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();

            else if (status == PlaylistStatus.SAVED)
            {
                long maxAge = 24 * 60 * 60 * 1000; // 24 hours

                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * A toolbar colour of -1 means none was found and the control background is left unchanged;
     * the text colour is passed on, where -1 again means the theme's colour is used.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbar, int text)
    {
        if (toolbar != -1)
        {
            toolbarColor = toolbar;

            // The background is set only if a LinearLayout with this id is found in the inflated
            // controls.
            LinearLayout musicControls = findViewById(R.id.music_controls);

            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(text);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio223100_activity_title);
    }

    /**
     * Delegates to the shared static ParentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes taps on the player controls; transport actions go to the service as started-service
     * intents carrying the service's own action strings, while prev/next without a matching
     * service playlist only move the local index.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // The service is given this playlist and a zero error count before the play
                // intent, so play always applies to the list on this screen; the index sent is the
                // playlist's current one, or 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);

                // Sending the action through startService keeps the service running beyond the
                // binding, so playback continues after onStop unbinds.
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }

        else if (id == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }

        else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }

        else if (id == R.id.prev)
        {
            // When the service is on this playlist it moves to the previous track itself;
            // otherwise only the local playlist's current index moves and the rows are redrawn,
            // without starting playback.
            if (isPlayingCurrentPlaylist())
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));

            else if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        else if (id == R.id.next)
        {
            // Same split as prev: the service advances itself, or the local playlist advances with
            // reason MANUAL and nothing plays.
            if (isPlayingCurrentPlaylist())
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));

            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        else if (id == R.id.indicator_shuffle)
        {
            // Flips between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

            else
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }

        else if (id == R.id.indicator_repeat)
        {
            // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, for example three
            // taps from OFF return to OFF, each step showing its own toast.
            RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Everything saved here is read back under the same keys in onCreate.
        super.onSaveInstanceState(outState);

        // The item is stored only while a track info fetch is pending, and onCreate treats its
        // presence as a reason to show track info again.
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is taken from the live dialog only while it is showing; otherwise the
        // last stored trackInfoScrollY is not written at all.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Ticks the submenu entries that match the current modes: shuffle_mode_off for SEQUENTIAL,
     * shuffle_mode_on otherwise, and repeat_mode_off unless the mode is ALL_TRACKS or ONE_TRACK.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        ShuffleMode shuffleMode;

        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null)
            {
                shuffleMode = getShuffleMode();

                int itemId = (shuffleMode == ShuffleMode.SEQUENTIAL) ? (R.id.shuffle_mode_off) : (R.id.shuffle_mode_on);

                item = submenu.findItem(itemId);

                if (item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null)
            {
                RepeatMode repeatMode = getRepeatMode();

                int itemId = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    default:
                        break;
                }

                item = submenu.findItem(itemId);

                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu, forces share into the toolbar with its icon when showShareIcon is
     * set, and keeps the refresh item only when the playlist can be refreshed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareIcon)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        else
            menu.removeItem(R.id.share);

        if (refreshNeeded)
        {
            // Now that the refresh item exists, a progress request recorded earlier is shown.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending)
                showRefreshProgress();
        }

        else
        {
            // Clearing the field makes the refresh-progress helpers do nothing while there is no
            // refresh item.
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        // Hands over to the base class's three-argument menu setup after this class's own changes.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // The fetch task is cancelled and dropped so its callback no longer has work to hand back,
        // and the blinker is stopped so it no longer touches currentTimeView.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;
        if (blinker != null)
        {
            blinker.stop();
        }
        // The service reference is dropped here rather than in onStop, which already unbound the
        // connection.
        audioService = null;

        super.onDestroy();
    }

    /**
     * handled true consumes the item; false passes it on to the base class. The repeat entries are
     * consumed only while a playlist exists, and the shuffle entries apply the mode and then still
     * go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // This entry only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);

                else
                    handled = false;

                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                    setRepeatMode(RepeatMode.OFF, null);

                else
                    handled = false;

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                    setRepeatMode(RepeatMode.ONE_TRACK, null);

                else
                    handled = false;

                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.share:
            {
                // The share text comes from the service when it has a prepared track, for example
                // title "Song" on a remote item gives listening_to("Song") followed by a space and
                // the item's uri; otherwise the playlist's current item is described, and as a
                // last resort the app name is used.
                String description = "";

                if ((audioService != null) && (audioService.isPrepared()))
                {
                    String title = audioService.getNowPlayingText();

                    // The no_track placeholder is not treated as a real title.
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))))
                        description = getString(R.string.listening_to, title);

                    AudioItem audioItem = audioService.getCurrentItem();

                    if ((audioItem != null) && audioItem.isRemote())
                    {
                        if (description.length() > 0)
                            description += " ";

                        description += audioItem.uri;
                    }
                }

                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    AudioItem audioItem = playlist.getCurrentItem();

                    description = buildTrackDescription(audioItem);
                }

                if (description.length() == 0)
                    description = getString(R.string.listening_to, AppNames.getAppName(this, accentColor));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);

                startActivity(intent);
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());

                    startService(intent);
                }

                break;
            }

            case R.id.refresh:
            {
                // The scroll position is stored first so that refreshList, after the expanded
                // playlist arrives, scrolls back to the same row.
                saveListPosition();

                expandPlaylist();

                getEventName();

                getActivityTitleForAnalytics();

                break;
            }

            default:
            {
                handled = false;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The menu item id carries the list position (onCreateContextMenu adds every entry with
        // the position as its id), and the group id chooses the action.
        int position = item.getItemId();

        if (position == RecyclerView.NO_POSITION)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        switch (groupId)
        {
            // Groups 1, 2 and 3 set the track as ringtone, notification sound or alarm sound;
            // without write-settings access the user is first sent to the system screen, and
            // onActivityResult resumes the request with the stored group and position.
            case 1:
            {
                // Ringtone menu

                if (showRingtoneMenu)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(1, position);

                    else
                        requestWriteSettingsPermission(1, position);
                }

                break;
            }

            case 2:
            {
                // Notification sound menu

                if (showNotificationMenu)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(2, position);

                    else
                        requestWriteSettingsPermission(2, position);
                }

                break;
            }

            case 3:
            {
                // Alarm sound menu

                if (showAlarmMenu)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(3, position);

                    else
                        requestWriteSettingsPermission(3, position);
                }

                break;
            }

            case 4:
            {
                // Share menu

                Intent shareIntent = null;

                // Shares a text description of the chosen track instead of the playing one,
                // falling back to the app name when the description is empty.
                if (showShareMenu)
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            String description = buildTrackDescription(audioItem);

                            if (description.length() == 0)
                                description = getString(R.string.listening_to, AppNames.getAppName(this, accentColor));

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                        }

                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }

                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }

                break;
            }

            // Stores the item and opens the progress dialog 3; onPrepareDialog then starts the
            // fetch, and the result replaces it with dialog 2.
            case 6:
            {
                // Track Info menu

                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null)
                    {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }

                break;
            }

            // Groups 11 to 19 act on the selected track's cache entry or playback. Group 11
            // downloads a remote, non-live track and starts playing it when the download finishes.
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem trackToCacheAndPlay = playlist.getItem(position);

                    // Local and live-stream items are not cached, so nothing happens for them.
                    if ((trackToCacheAndPlay != null) && trackToCacheAndPlay.isRemote() && !trackToCacheAndPlay.type.isLiveStream())
                    {
                        // The play and load PendingIntents each take their own RequestCodes.next()
                        // code, because PendingIntents that differ only in extras would otherwise
                        // be treated as the same one and replace each other.
                        int requestCode = RequestCodes.next();

                        String trackTitle = trackToCacheAndPlay.title;

                        Intent playIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.audio.action.PLAY", null,
                                this, AudioService.class);

                        playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);

                        if (playlist != null)
                            playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_ID", playlist.id);

                        // The manager's action prefix travels with the play intent alongside the
                        // playlist id.
                        String prefix = Audio223100_PlaylistManager.getActionPrefix();

                        playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_MANAGER_PREFIX", prefix);

                        if ((trackTitle != null) && (!trackTitle.isEmpty()))
                            playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TITLE", trackTitle);

                        // A PendingIntent that reloads the saved playlist file is attached to the
                        // play intent.
                        Intent loadIntent = Audio223100_PlaylistManager.createLoadIntent(this, "Audio223100_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);

                        playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pendingIntent != null)
                        {
                            // With the cache service bound the download is requested directly with
                            // the play PendingIntent as its follow-up; otherwise the same request
                            // is sent as a DOWNLOAD intent carrying AUTOPLAY and AUTOPLAY_INTENT.
                            if (cacheService != null)
                                cacheService.downloadItem(trackToCacheAndPlay.uri, false, true, pendingIntent);

                            else
                            {
                                Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", trackToCacheAndPlay.uri);
                                intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY", true);

                                intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }

                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }

                break;
            }

            // Group 12 only downloads, for the same remote, non-live items, either through the
            // bound cache service or with a DOWNLOAD intent whose AUTOPLAY is false.
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                            cacheService.download(audioItem.uri);

                        else
                        {
                            Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }

                break;
            }

            // Cancelling a download needs the bound cache service; without it the entry does
            // nothing.
            case 13:
            {
                if ((playlist != null) && (cacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }

                break;
            }

            // Both groups simply play the track at the chosen position.
            case 14:
            case 15:
            {
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 16:
            {
                // Pause in group 16 and stop in group 17 act only when the chosen row is the
                // current track of the playlist the service holds; any other row is ignored.
                boolean isCurrentTrack = ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position));

                if (isCurrentTrack)
                {
                    audioService.errorCount = 0;
                    audioService.setResumePending(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            }

            case 17:
            {
                boolean isCurrentTrack = ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position));

                if (isCurrentTrack)
                {
                    audioService.errorCount = 0;
                    audioService.setResumePending(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            }

            // Group 18 restarts a track: for the service's current track it seeks to 0 and zeroes
            // the stored progress, for any other track it only zeroes the progress and only if the
            // cache service is bound; without a service nothing happens.
            case 18:
            {
                if (audioService != null)
                {
                    if (playlist != null)
                    {
                        boolean isCurrentTrack = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                        boolean changed = false;

                        if (isCurrentTrack)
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
                            // The rows are redrawn only when something was reset.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            // Group 19 deletes the cached copy, directly through the bound service or with a
            // DELETE intent otherwise.
            case 19:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null)
                    {
                        if (cacheService != null)
                            cacheService.deleteItem(audioItem.uri);

                        else
                        {
                            Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", audioItem.uri);

                            startService(intent);
                        }
                    }
                }

                break;
            }

            // Unknown groups go to the base class, and only this path can return false.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saves the top visible row, player state and current index whenever the activity leaves
        // the foreground.
        saveListPosition();

        retainedInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when the activity hands over a non-configuration instance during a configuration
        // change, and cleared again in onPause.
        retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Reloaded on every start so a change made elsewhere is picked up.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds the audio service at most once per start, using the START action so the service
        // can tell a bind from this screen apart from a play request.
        if ((!serviceBound) && (!bindRequested))
        {
            bindRequested = true;

            Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.audio.action.START", null,
                    this, AudioService.class);

            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);

            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // bindService reports whether binding began, so cacheBound is true from here on even
        // before onServiceConnected runs.
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);

        LocalBroadcastManager lbm = localBroadcastManager;

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters and nulls it, so a receiver is never registered twice.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                lbm.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                lbm.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.Audio223100.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223100.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223100.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223100.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                lbm.registerReceiver(playlistReceiver, filter);
        }

        // Uses whatever audioService is still held from before an earlier onStop, so the controls
        // may show the old state until the new connection arrives.
        updatePlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The playlist is handed to the manager for saving unless the manager is already saving or
        // expanding.
        if (playlistExpandable && (!Audio223100_PlaylistManager.isSavingOrExpanding(this)))
            savePlaylist();

        // A running cache sync is cancelled because the cache service is about to be unbound.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindRequested)
        {
            // audioService keeps its reference until onDestroy; bindRequested also covers a bind
            // that is still pending or whose service has disconnected.
            unbindService(audioServiceConnection);

            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        LocalBroadcastManager lbm = localBroadcastManager;

        if (audioServiceReceiver != null)
        {
            lbm.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            lbm.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            lbm.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so the next update looks them up again; currentTimeView and
        // totalTimeView are kept.
        titleView = null;
        seekBar = null;

        // Progress is hidden because the receiver that would hide it is gone until the next
        // onStart.
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code of the write-settings screen.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // pendingPermRequest holds the ringtone group and pendingPermPosition the list
                // position, in the order requestWriteSettingsPermission stored them, which is the
                // order setRingtoneWithPermission expects.
                if ((pendingPermRequest != -1) && (pendingPermPosition != -1))
                    setRingtoneWithPermission(pendingPermRequest, pendingPermPosition);
            }

            else
            {
                // Write access is still missing, so the pending ringtone request is abandoned.
                pendingPermRequest = -1;
                pendingPermPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            // The request code is the ringtone group passed to requestPermissions, so cases 1 to 3
            // map straight to the RingtoneManager types. pendingPermPosition supplies the list
            // position.
            case 1:
            {
                // Each case acts only when the first result is PERMISSION_GRANTED; an empty result
                // array, as when the request is interrupted, counts as denied.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneOrSound(pendingPermPosition, RingtoneManager.TYPE_RINGTONE);

                break;
            }

            case 2:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneOrSound(pendingPermPosition, RingtoneManager.TYPE_NOTIFICATION);

                break;
            }

            case 3:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneOrSound(pendingPermPosition, RingtoneManager.TYPE_ALARM);

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared whatever the outcome, including request codes the base
        // class handled.
        pendingPermRequest = -1;
        pendingPermPosition = -1;
    }

    /**
     * Returns "audio_event": "Audio" lowercased to "audio" plus the "_event" suffix.
     */
    private static String getEventName()
    {
        String event = "Audio";

        event = event.toLowerCase() + "_event";

        return event;
    }

    /**
     * Builds the per-track menu only for a valid index; each entry uses the list position as its
     * item id and a group id that onContextItemSelected maps to an action (6 track info, 1
     * ringtone, 2 notification, 3 alarm, 4 share).
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);

                // Track info is offered only when the item itself could be read.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }

            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (showRingtoneMenu)
            {
                // The ringtone entry is added only when hasPhoneService() is true, that is when the
                // device reports a phone type other than none, or has no TelephonyManager.
                if (hasPhoneService())
                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationMenu)
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);

            if (showAlarmMenu)
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

            if (showShareMenu)
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Returns the stored REPEAT_MODE, OFF when nothing is stored, and null only when getPrefs
     * returns null; a stored name that matches no constant makes valueOf throw.
     */
    private RepeatMode getSavedRepeatMode()
    {
        RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));

        return repeatMode;
    }

    /**
     * The stored preference wins; only when it is null does the value come from the playlist, then
     * the service, then OFF.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode repeatMode = getSavedRepeatMode();

        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;

            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();

            else
                repeatMode = RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same pattern as getSavedRepeatMode under the "PLAYLIST_MODE" key, defaulting to SEQUENTIAL.
     */
    private ShuffleMode getSavedShuffleMode()
    {
        ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
            shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));

        return shuffleMode;
    }

    /**
     * The stored preference wins; only when it is null does the value come from the playlist, then
     * the service, then SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode shuffleMode = getSavedShuffleMode();

        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;

            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();

            else
                shuffleMode = ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Applies the mode to the service and the playlist, redraws the indicator and stores it;
     * commit writes synchronously. The menu passes a null text, so only the indicator button shows
     * a toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
            showToast(toastText);
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, shuffling each on
     * SHUFFLE, redraws the indicator, stores the mode and optionally shows a toast.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = (audioService != null) ? (audioService.getPlaylist()) : (null);

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            // The service's playlist is shuffled only when sameTracks says it does not hold the
            // same tracks as the activity's playlist, which was shuffled just above.
            if ((shuffleMode == ShuffleMode.SHUFFLE) && ((playlist == null) || !servicePlaylist.sameTracks(playlist)))
                servicePlaylist.shuffle();
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
            showToast(toastText);
    }

    /**
     * A named preference file holds the repeat and shuffle modes; the list position uses the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.ZenbeRel.QiroaahMummarLengkap.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * One click listener serves both buttons and tells them apart by its which argument; the
     * cancel listener covers the back key and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message);

        builder.setPositiveButton(android.R.string.ok, okListener);
        builder.setNegativeButton(android.R.string.cancel, okListener);

        builder.setOnCancelListener(cancelListener);

        final AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Sets primaryColor from the given swatch text colour, or from the toolbar theme's primary
     * text colour when -1 is passed, then derives secondaryColor and tints the player controls
     * with them.
     */
    private void applyThemeColors(int color)
    {
        // -1 means no swatch color: derive the control color from the toolbar theme.

        if (color == -1)
        {
            int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

            if (theme != 0)
            {
                Context themedContext = ThemeUtils.createThemedContext(this, theme);

                // With -1 and no toolbar theme, primaryColor keeps its previous value.
                primaryColor = ThemeUtils.getPrimaryTextColor(themedContext);
            }
        }

        else
            primaryColor = color;

        // secondaryColor equals primaryColor unless a toolbar theme supplies its own secondary
        // text colour.
        secondaryColor = primaryColor;

        int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

        if (theme != 0)
        {
            Context themedContext = ThemeUtils.createThemedContext(this, theme);

            secondaryColor = ThemeUtils.getSecondaryTextColor(themedContext, primaryColor);
        }

        ImageView playImageView = findViewById(R.id.play);

        if (playImageView != null)
            playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseImageView = findViewById(R.id.pause);

        if (pauseImageView != null)
            pauseImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView trackTextView = findViewById(R.id.track_title);

        if (trackTextView != null)
            trackTextView.setTextColor(primaryColor);

        TextView timeTextView = findViewById(R.id.time_current);

        if (timeTextView != null)
            timeTextView.setTextColor(primaryColor);

        ImageView imageView = findViewById(R.id.prev);

        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.next);

        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.indicator_shuffle);

        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.indicator_repeat);

        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        timeTextView = findViewById(R.id.time_total);

        if (timeTextView != null)
            timeTextView.setTextColor(primaryColor);
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS and OFF the plain repeat icon; the active
     * modes are tinted primaryColor and OFF stays on secondaryColor.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode)
    {
        ImageView imageView = findViewById(R.id.indicator_repeat);

        if (imageView != null)
        {
            int color = secondaryColor;
            Drawable drawable;

            switch (repeatMode)
            {
                case ALL_TRACKS:
                {
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                }

                case ONE_TRACK:
                {
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    color = primaryColor;
                    break;
                }

                case OFF:
                default:
                {
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    break;
                }
            }

            imageView.setImageDrawable(drawable);
            // This SRC_IN filter is set last and replaces any filter set in the switch above.
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE only changes the tint to primaryColor and keeps the current drawable; SEQUENTIAL
     * resets the drawable and keeps secondaryColor.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode)
    {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);

        if (imageButton != null)
        {
            int color = secondaryColor;

            switch (shuffleMode)
            {
                case SHUFFLE:
                {
                    color = primaryColor;
                    break;
                }

                default:
                case SEQUENTIAL:
                {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                }
            }

            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks the manager to read Audio223100_playlist.json if it is no older than the given age; the
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223100.PlaylistManager.action.LOAD", null, this, Audio223100_PlaylistManager.class);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", "Audio223100_playlist.json");
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(intent);
    }

    /**
     * Seeds the manager's static playlist slot with an empty playlist carrying this screen's name,
     * modes and class, then sends the four track array ids so the manager can fill and save it;
     * the answer comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223100.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio223100_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio223100/playlist_13";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = this.getClass().getName();

        // The slot is set before startService so the playlist is there when the manager handles
        // the intent.
        Audio223100_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio223100_track_files);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio223100_track_titles);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio223100_track_descriptions);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio223100_track_types);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", "Audio223100_playlist.json");
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The progress stays up until the EXPANDED or ERROR_EXPANDING broadcast, or onStop, hides
        // it.
        showRefreshProgress();
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223100.PlaylistManager.action.SAVE", null, this, Audio223100_PlaylistManager.class);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", "Audio223100_playlist.json");

        // The manager saves whatever sits in its static slot, so the current playlist is placed
        // there before the intent is sent.
        Audio223100_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Dialog 2 shows the track details and dialog 3 is the indeterminate progress shown while they
     * are fetched; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 2:
            {
                // Track info dialog

                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true);

                builder.setView(trackInfoView);

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Both closing the dialog with OK and cancelling it clear the flag, so a
                        // later recreation does not reopen it.
                        showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();

                break;
            }

            case 3:
            {
                // Progress dialog shown while the track info is being fetched

                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress cancels the fetch, forgets the item and removes
                        // dialog 3, but only if a fetch task is present.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);

                            infoTask = null;
                            trackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Dialog 2 is filled here each time it is shown; each optional section hides its heading, line
     * and text together when its value is null or empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView textView;
                View headingView;

                textView = trackInfoView.findViewById(R.id.title_text);

                if (textView != null)
                {
                    String text;

                    // A missing title is replaced by the track_has_no_title text rather than left
                    // blank.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        text = trackInfoTitle;

                    else
                        text = getString(R.string.track_has_no_title);

                    textView.setText(text);
                }

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView detailTextView = trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (detailTextView != null)
                    {
                        detailTextView.setText(trackInfoArtist);
                        detailTextView.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (detailTextView != null)
                        detailTextView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                detailTextView = trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (detailTextView != null)
                    {
                        detailTextView.setText(trackInfoAlbum);
                        detailTextView.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (detailTextView != null)
                        detailTextView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                detailTextView = trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (detailTextView != null)
                    {
                        detailTextView.setText(trackInfoYear);
                        detailTextView.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (detailTextView != null)
                        detailTextView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                detailTextView = trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (detailTextView != null)
                    {
                        detailTextView.setText(trackInfoShoutcast);
                        detailTextView.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (detailTextView != null)
                        detailTextView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                detailTextView = trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (detailTextView != null)
                    {
                        detailTextView.setText(trackInfoDescription);
                        detailTextView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new description text has been
                        // laid out; scrolling earlier would be limited by the old content height.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }

                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (detailTextView != null)
                        detailTextView.setVisibility(View.GONE);
                }
            }
        }

        else if (id == 3)
        {
            // Starts the task that fetches the track info for trackInfoItem.

            if (trackInfoItem != null)
            {
                // Live streams fetch stream metadata, assets read tags from an asset file
                // descriptor, and any other item reads them from its uri; each task reports to a
                // listener that ends in showTrackInfo.
                final AudioItem audioItem = trackInfoItem;

                if (audioItem.type.isLiveStream())
                {
                    String plsUrl = audioItem.uri;

                    // A url equal to lastBadHtml, or a null url, skips the fetch and shows the
                    // item's own details with empty stream info.
                    if (hasChangedHtml(plsUrl))
                    {
                        MetadataTask.OnTrackInfoListener listener = new Audio223100MetadataListener(this, audioItem);

                        MetadataTask2 task = new MetadataTask2(listener);
                        infoTask = task;

                        task.execute(new String[] {plsUrl});
                    }

                    else
                        showTrackInfo(audioItem, TrackInfo2.empty());
                }

                else
                {
                    TrackInfoCallback listener = new Audio223100TrackInfoCallback(this, audioItem);

                    if (audioItem.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;

                        String path = null;
                        String uri = null;
                        AssetFileDescriptor afd = null;

                        try
                        {
                            uri = audioItem.uri;

                            // Asset paths are relative to the playlist folder, for example folder
                            // "audio" and uri "a.mp3" give "audio/a.mp3"; with no folder or an
                            // empty one the uri is used as is.
                            String folder = (playlist != null) ? playlist.folder : null;

                            if ((folder != null) && (!"".equals(folder)))
                                path = folder + "/" + uri;

                            else
                                path = uri;

                            afd = this.getAssets().openFd(path);

                            task.execute(new AssetFileDescriptor[] {afd});
                        }

                        catch (IOException e)
                        {
                            // When the asset cannot be opened the fetch is abandoned and
                            // Audio223100ShowTrackInfoTask is posted for the item.
                            e.printStackTrace();

                            infoTask = null;

                            trackInfoItem = null;

                            if (handler != null)
                                handler.post(new Audio223100ShowTrackInfoTask(this, audioItem));
                        }
                    }

                    else
                    {
                        FileMetadataTask task = new FileMetadataTask(listener);
                        infoTask = task;

                        String uri = audioItem.uri;

                        task.execute(new String[] {uri});
                    }
                }
            }

            else if (handler != null)
                handler.post(new Audio223100UnableTrackInfoTask(this));
        }
    }

    /**
     * True only for a non-null url that differs from lastBadHtml.
     */
    private boolean hasChangedHtml(String url)
    {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Called by the fetch listeners; the task fields are cleared at once, and the dialog work is
     * posted to handler so it runs on the thread that created the activity.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo)
    {
        infoTask = null;
        trackInfoItem = null;

        if (handler != null)
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Dialog 3 is removed rather than dismissed, so it is created afresh for the
                    // next fetch.
                    Audio223100.this.removeDialog(3);

                    setStreamTrackInfo(audioItem, trackInfo);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    Audio223100.this.showDialog(2);

                    Audio223100.this.hasChangedHtml(audioItem.uri);
                }
            });
    }

    private void setStreamTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo)
    {
        String shoutcastText;

        // Compared by reference with TrackInfo2.empty(), so only that shared instance counts as no
        // data.
        if ((trackInfo != null) && (trackInfo != TrackInfo2.empty()))
        {
            String newline = System.getProperty("line.separator");

            // The song title, when present, follows the item title after two line separators.
            trackInfoTitle = (trackInfo.getSongTitle().length() > 0) ? (audioItem.title + newline + newline + trackInfo.getSongTitle()) : (audioItem.title);

            // The stream block has five lines: online or offline (streamStatus != 0 means online),
            // current and unique listeners, peak listeners, maximum listeners and bitrate.
            shoutcastText = getString((trackInfo.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline
                    + getString(R.string.metadata_bitrate, trackInfo.bitrate);
        }

        else
        {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are cleared, so onPrepareDialog hides those sections for this
        // item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * The running track info fetch; onDestroy and cancelling the progress dialog cancel it, and
     * showTrackInfo clears it when a result arrives.
     */
    MetadataTask infoTask;
    private View trackInfoView;

    /**
     * volatile, so a write from any thread is seen by the next hasChangedHtml check.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; it is non-null only between choosing the menu entry
     * and the result arriving.
     */
    AudioItem trackInfoItem;

    private void setTrackTitle(String label)
    {
        // statusText is updated even when the view is missing, so the text can still be saved and
        // restored.
        statusText = label;

        if (titleView == null)
            titleView = findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(label);
    }

    /**
     * Re-finds the seek bar each time because onStop nulls it. When the service is on this
     * playlist it shows the live duration, position and title and enables seeking; otherwise it
     * resets every control to the idle state.
     */
    private void updatePlaybackUi()
    {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if ((audioService != null) && (isPlayingCurrentPlaylist()))
            {
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    int duration = audioService.getDuration();

                    seekBar.setMax(duration);

                    // The service's title replaces only a missing title or the no_track
                    // placeholder, so an error message or a blank title set by a broadcast stays.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getCurrentPosition();

                    String timeText;

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    }

                    else
                    {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    setCurrentTimeText(timeText);

                    duration = audioService.getDuration();
                    // A duration of -1 is shown as 0:00.
                    timeText = (duration != -1) ? TimeFormatter.format(duration) : "0:00";

                    setTotalTimeText(timeText);

                    // Starts the one-second polling only while the service is actually playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }

                else
                    seekBar.setProgress(0);

                // A fresh listener is installed on every call; drags by the user seek the service
                // only while it is on this playlist, but the elapsed text follows the thumb either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingCurrentPlaylist())
                                    audioService.seekTo(progress);

                                Audio223100.this.setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // The service is known to be non-null in this branch, so its isPlaying result
                // decides which button shows.
                updatePlayPauseButtons(audioService.isPlaying());
            }

            else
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
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing is true and the service
     * holds this playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean playShowing = true;

        if (playing && isPlayingCurrentPlaylist())
            playShowing = false;

        if (playButton == null)
            playButton = findViewById(R.id.play);

        if (playButton != null)
        {
            if (playShowing)
                playButton.setVisibility(View.VISIBLE);

            else
                playButton.setVisibility(View.GONE);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (playShowing)
                pauseButton.setVisibility(View.GONE);

            else
                pauseButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True whenever the service holds a playlist matching this one, whatever its playback state,
     * including paused and stopped.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Creates the adapter on the first call and rebinds it to the current playlist later, restores
     * the scroll position and starts a cache sync, then runs pending auto-play once both playlist
     * and service exist.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            // The activity is passed as context, item click listener and context menu listener.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio223100);
            recyclerView.setAdapter(adapter);
        }

        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();
        startCacheSync();

        if ((playlist != null) && (audioService != null))
        {
            // The requested track plays if the service is stopped, or paused on a different
            // playlist; a service that is playing, or paused on this playlist, is not interrupted,
            // and the request is cleared in every case.
            if (autoPlayTrack >= 0)
            {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());

                if (((audioService.isStopped())) || (((audioService.isPaused()) && !isCurrentPlaylist)))
                    Audio223100.this.playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            }

            else if (!autoPlayPending)
                ;

            else
            {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());

                if (((audioService.isStopped())) || (((audioService.isPaused()) && !isCurrentPlaylist)))
                    Audio223100.this.playTrack(0);

            }

            // Pending auto-play is cleared whenever this block runs; when the service is not bound
            // yet it stays set for onServiceConnected.
            autoPlayPending = false;
        }
    }

    /**
     * Hands a new playlist to the service while keeping the track the service is on: unless the
     * service's playlist isSame as the activity's, a service on an unrelated playlist is left
     * untouched, and a matching one has its current track located in the new playlist.
     */
    private void combineForServiceUpdate(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                // prepareComparison is called before the isSame and matches checks below.
                Playlist.prepareComparison();

                if (!servicePlaylist.isSame(playlist))
                {
                    if (!servicePlaylist.matches(newPlaylist))
                        return;

                    // Carries the service's current track over to the new playlist.

                    int currentIndex = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only if it still points at the service's
                    // current item; otherwise the item is searched for in the new playlist by item
                    // and then by uri. For example, if the current item sits at index 5 of the new
                    // list while the service's index is 3, the new current index is 5.
                    if ((currentIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem itemToFind = audioService.getCurrentItem();

                        if (itemToFind != null)
                        {
                            currentIndex = newPlaylist.indexOf(itemToFind);

                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(itemToFind.uri);
                        }

                        else
                            currentIndex = -1;
                    }

                    // An index not found (-1) leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }

                // The new playlist takes over the service's playback state.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);

            audioService.errorCount = 0;
        }
    }

    /**
     * Marks the track as current, reads the item through the adapter (so refreshList must have
     * run), hands the playlist to the service and sends a play intent with the index; without a
     * service or item only the index moves.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        AudioItem audioItem = ((adapter != null)) ? (adapter.getItem(position)) : (null);

        if ((audioItem != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);

            audioService.errorCount = 0;

            audioService.setResumePending(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", position);

            startService(intent);

            // Cleared so the next title update finds the view again.
            titleView = null;

            // If the connection is gone, the same intent is used to bind again, so the UI catches
            // up once onServiceConnected runs.
            if (!serviceBound)
            {
                bindRequested = true;

                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }

            else
                updatePlaybackUi();
        }
    }

    /**
     * The text is made visible after stopping, because the blinker may have stopped while it was
     * hidden.
     */
    private void stopBlinking()
    {
        if ((blinker != null) && (currentTimeView != null))
        {
            blinker.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setCurrentTimeText(String s)
    {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(s);
    }

    private void setTotalTimeText(String s)
    {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(s);
    }

    /**
     * Scrolls to the row saved under "listIndex" in the activity's own preferences, or to row 0
     * when none is saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            int lastIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(lastIndex);
        }
    }

    /**
     * Stores the first completely visible row (0 when none is completely visible), plus the
     * playlist's player state name and current index; playerState must be non-null here because
     * name() is called on it.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int firstVisibleItemPos = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisibleItemPos == RecyclerView.NO_POSITION)
                firstVisibleItemPos = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisibleItemPos);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as a row no longer bound to the adapter, are ignored.
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private boolean canWriteSettings()
    {
        // From API 23 write access to system settings is a separate grant checked with
        // Settings.System.canWrite; earlier versions treat it as granted.
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);

        return true;
    }

    // True unless the device reports that it has no phone radio.
    private boolean hasPhoneService()
    {
        boolean results = false;

        TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);

        if (tm == null)
            results = true;

        else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            results = true;

        return results;
    }

    /**
     * Remembers the ringtone group and position, then asks the user to open the system
     * write-settings screen; OK opens it with request code 50 for onActivityResult, while Cancel,
     * the back key or any other button drop the request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int position)
    {
        pendingPermRequest = ringtoneType;
        pendingPermPosition = position;

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermRequest = -1;
                pendingPermPosition = -1;
            }
        };

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data uri limits the settings screen to this app's own entry.
                        intent.setData(Uri.parse("package:com.ZenbeRel.QiroaahMummarLengkap"));

                        Audio223100.this.startActivityForResult(intent, 50);
                        break;
                    }

                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        pendingPermRequest = -1;
                        pendingPermPosition = -1;
                        break;
                    }
                }
            }
        };

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, listener, cancelListener);
    }

    private void showToast(String toastText)
    {
        if ((toastText != null) && (toastText.length() > 0))
        {
            // The toast is created once with empty text and then reused with new text.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private static boolean isExternalStorageMounted()
    {
        // Only the MEDIA_MOUNTED state counts; read-only and other states are treated as not
        // mounted.
        boolean results = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        return results;
    }

    /**
     * Builds share text from an item: title "T" with artist "A" and year "Y" but no album gives "T
     * (A, Y)", a title alone gives "T", a remote item appends a space and its uri, and an item
     * without a title falls back to its uri.
     */
    private String buildTrackDescription(AudioItem audioItem)
    {
        String results = "";

        if (audioItem != null)
        {
            String title = audioItem.title;

            if ((title != null) && (title.length() > 0))
            {
                String artist = audioItem.artist;

                boolean haveArtist = (artist != null) && (artist.length() > 0);

                String album = audioItem.album;
                boolean haveAlbum = (album != null) && (album.length() > 0);

                String year = audioItem.year;
                boolean haveYear = (year != null) && (year.length() > 0);

                if (!haveArtist && !haveAlbum && !haveYear)
                    results = title;

                else
                {
                    results = title + " (";

                    if (haveArtist)
                    {
                        results += artist;

                        if (haveAlbum)
                            results += ", " + album;

                        if (haveYear)
                            results += ", " + year;
                    }

                    else if (haveAlbum)
                    {
                        results += album;

                        if (haveYear)
                            results += ", " + year;
                    }

                    else if (haveYear)
                        results += year;

                    results += ")";
                }

                if (audioItem.isRemote())
                {
                    if (results.length() > 0)
                        results += " ";

                    results += audioItem.uri;
                }
            }

            else
            {
                String s = audioItem.uri;

                if ((s != null) && (s.length() > 0))
                    results = audioItem.uri;
            }
        }

        // A non-empty result is wrapped in the listening_to text; an empty one stays "".
        if (results.length() > 0)
            results = getString(R.string.listening_to, results);

        return results;
    }

    /**
     * Without a refresh item the request stays pending in progressPending until
     * onCreateOptionsMenu finds the item.
     */
    private void showRefreshProgress()
    {
        progressPending = true;

        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
    }

    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);

        // The pending flag is cleared even without an item, so a hide also cancels a request that
        // had not been shown yet.
        progressPending = false;
    }

    /**
     * Stores the group and position, then checks the storage write permission; if it is missing
     * the ringtone group itself is used as the request code, so onRequestPermissionsResult can
     * resume from it, and if granted the group is mapped to its RingtoneManager type right away.
     */
    private void setRingtoneWithPermission(int ringtoneType, int position)
    {
        pendingPermRequest = ringtoneType;
        pendingPermPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale is due, a confirm dialog explains the request
            // first; only its OK button leads to the system permission prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermRequest = -1;
                        pendingPermPosition = -1;
                    }
                };

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                String[] items = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

                                // pendingPermRequest at click time is the group stored on entry,
                                // unless another request replaced it meanwhile.
                                ActivityCompat.requestPermissions(Audio223100.this, items, pendingPermRequest);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingPermRequest = -1;
                                pendingPermPosition = -1;
                                break;
                            }
                        }
                    }
                };

                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, listener, cancelListener);
            }

            else
            {
                final String[] ITEMS =
                        {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        };

                ActivityCompat.requestPermissions(this, ITEMS, ringtoneType);
            }
        }

        else
        {
            switch (ringtoneType)
            {
                case 1:
                {
                    setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2:
                {
                    setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3:
                {
                    setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
                    break;
            }

            // The pending pair is cleared only on this path; on the request paths it waits for the
            // permission result.
            pendingPermRequest = -1;
            pendingPermPosition = -1;
        }
    }

    /**
     * Checks external storage, the playlist, the index, that the item is not a live stream and,
     * for ringtones only, phone support, and then asks SetRingtoneService to apply the item with
     * its folder and the RingtoneManager type; each failed check shows its own toast.
     */
    private void setRingtoneOrSound(int position, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(position) ? (playlist.getItem(position)) : (null);

                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                        Toast.makeText(Audio223100.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();

                    else
                    {
                        // A ringtone is refused when hasPhoneService() is false, meaning the device
                        // reports phone type none.
                        if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE))
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        }
                    }
                }

                else
                    Toast.makeText(Audio223100.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }

            else
                Toast.makeText(Audio223100.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        else
            Toast.makeText(Audio223100.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws
     * IllegalArgumentException for any other value; the callers only pass those three.
     */
    private String getRingtoneTypeName(int type)
    {
        String results = "";

        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
            {
                results = getString(R.string.alarm_sound);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                results = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_RINGTONE:
            {
                results = getString(R.string.ringtone);
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        }

        return results;
    }

    private boolean isCachedFileExists(String fileName)
    {
        // A null or empty file name counts as missing, and the path comes from the cache service's
        // getItemPath.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Created with the activity, so it posts to the thread that built the activity; the track info
     * callbacks use it to run dialog work there.
     */
    private final Handler handler = new Handler();

    /**
     * Runs a cache sync once both the cache service and the playlist are there, unless one is
     * still running.
     */
    private void startCacheSync()
    {
        // A new sync starts only when the previous task is null or FINISHED, so a call while one
        // is pending or running does nothing.
        if ((cacheService != null) && (playlist != null) && ((cacheTask == null) || (cacheTask.getStatus() == AsyncTask.Status.FINISHED)))
        {
            cacheTask = new CacheSyncTask();
            // The task reads the activity's fields through this reference rather than through the
            // outer instance.
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    // Brings the cache states of the playlist's items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask
    {
        Audio223100 activity;

        /**
         * Runs off the main thread. With a service it fixes each item's downloaded flag against
         * its file, queues downloads, resets stale playing states and copies the player's state
         * onto the current item; without a service it only reconciles the flags. It returns
         * whether any cache entry changed and stops early once cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            AudioService currentService = activity.audioService;
            boolean changed = false;

            if ((currentPlaylist != null) && (activity.cacheService != null))
            {
                boolean storageReady = CachePolicy.isCachingEnabled();
                boolean canDownload = CachePolicy.isAutoDownloadEnabled();

                if (currentService != null)
                {
                    boolean isCurrentPlaylist = currentPlaylist.matches(currentService.getPlaylist());
                    // isCurrentItem only matters together with isCurrentPlaylist, so the empty
                    // item used for other playlists has no effect on any row.
                    AudioItem currentItem = isCurrentPlaylist ? currentService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();

                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem audioItem = currentPlaylist.getItem(i);

                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.matches(currentItem);

                            if (activity.cacheService.isItemAvailable(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // A flag that says downloaded is cleared when caching is off or
                                // the file is gone; a DOWNLOADED status without the flag gets the
                                // flag if the file exists, or is reset to NONE otherwise.
                                if (cacheItem.downloaded)
                                {
                                    if (!(storageReady && activity.isCachedFileExists(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }

                                else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageReady && activity.isCachedFileExists(cacheItem.fileName))
                                        activity.cacheService.setItemFlag(uri, true);

                                    else
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);

                                    changed = true;
                                }

                                // The status comes from the cacheItem fetched at the top of this
                                // iteration.
                                CacheItem.CacheState status = cacheItem.status;

                                // Queued remote, non-live items are downloaded only when
                                // auto-download is enabled.
                                if (canDownload && (status == CacheItem.CacheState.QUEUED))
                                {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream())
                                        activity.cacheService.download(audioItem.uri);
                                }

                                else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) && (!isCurrentPlaylist || !isCurrentItem))
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            if (isCurrentPlaylist && isCurrentItem)
                            {
                                CacheItem.CacheState status;

                                // The current item becomes STREAMING or PLAYING while the player
                                // plays and PAUSED while it is paused; in any other player state
                                // it is left as it is.
                                if (currentService.isPlaying())
                                {
                                    if (currentService.isStreaming())
                                        status = CacheItem.CacheState.STREAMING;

                                    else
                                        status = CacheItem.CacheState.PLAYING;
                                }

                                else
                                {
                                    if (!currentService.isPaused())
                                        continue;

                                    status = CacheItem.CacheState.PAUSED;
                                }

                                activity.cacheService.setItemStatus(uri, status);
                                changed = true;
                            }
                        }
                    }
                }

                else
                {
                    int count = currentPlaylist.size();

                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem audioItem = currentPlaylist.getItem(i);

                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;

                            if (activity.cacheService.isItemAvailable(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // Without a service only the downloaded flag and the file are
                                // reconciled: a consistent entry is skipped, and every entry that
                                // is altered counts as a change.
                                if (cacheItem.downloaded)
                                {
                                    if (storageReady && activity.isCachedFileExists(cacheItem.fileName))
                                        continue;

                                    activity.cacheService.setItemFlag(uri, false);
                                }

                                else
                                {
                                    if (cacheItem.status != CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    if (storageReady && activity.isCachedFileExists(cacheItem.fileName))
                                        activity.cacheService.setItemFlag(uri, true);

                                    else
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread; the Boolean returned by doInBackground triggers a full list
         * redraw only when the task was not cancelled and something changed.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;

            if (!isCancelled() && changed && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
