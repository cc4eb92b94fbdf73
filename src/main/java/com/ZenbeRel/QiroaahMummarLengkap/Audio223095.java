/*
 * Shows one audio playlist in a RecyclerView with transport, shuffle and repeat controls, and
 * plays it through a bound AudioService. The playlist is either built directly from four resource
 * arrays or, when those arrays make it expandable, loaded, expanded and saved by
 * Audio223095_PlaylistManager, which answers with local broadcasts. onStart binds the audio and
 * cache services and registers the receivers, and onStop releases them; between the two,
 * connection callbacks and broadcasts redraw the seek bar, title, buttons and rows. A background
 * CacheSyncTask aligns cache records with disk and playback. Context menu actions fetch track
 * info, manage downloads or set a track as a system sound after permission checks.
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
import android.graphics.Color;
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

public class Audio223095 extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener {

    /**
     * Returned to the base class as the analytics activity type; analyticsEventName() lowercases
     * it and appends a suffix, giving "audio_event".
     */
    private final static String analyticsActivityType = "Audio";

    /**
     * Ids for the managed dialogs passed to showDialog(). SHOW_TRACK_INFO displays metadata that
     * has already been gathered. GET_TRACK_INFO is a progress dialog, and preparing it in
     * onPrepareDialog() is what starts the metadata fetch.
     */
    private final static int SHOW_TRACK_INFO_DIALOG_ID = 2;
    private final static int GET_TRACK_INFO_DIALOG_ID = 3;

    /**
     * Context menu group ids. The item id of every entry is the track position, so
     * onContextItemSelected() switches on the group and reads the track from the id.
     * onCreateContextMenu() in this class adds groups 6, 1, 2 and 3, plus group 4 for sharing.
     */
    private final static int CONTEXT_MENU_TRACK_INFO_GENERATE_ID = 6;
    private final static int CONTEXT_MENU_RINGTONE_GENERATE_ID = 1;
    private final static int CONTEXT_MENU_NOTIFICATION_SOUND_GENERATE_ID = 2;
    private final static int CONTEXT_MENU_ALARM_SOUND_GENERATE_ID = 3;

    /**
     * Permission request codes, also passed as the soundType argument of requestSoundPermission().
     * Both there and in onRequestPermissionsResult() they map to setRingtone() types 1, 2 and 4,
     * so the alarm code 3 becomes type 4, not 3.
     */
    private final static int STORAGE_PERMISSION_REQUEST_SET_RINGTONE = 1;
    private final static int STORAGE_PERMISSION_REQUEST_SET_NOTIFICATION = 2;
    private final static int STORAGE_PERMISSION_REQUEST_SET_ALARM = 3;

    /**
     * Request code for the system write settings screen; onActivityResult() matches it to continue
     * a pending sound request once the user returns.
     */
    private final static int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. Passed to loadPlaylist() as the maximum playlist age on
     * a normal first start and when onRestart() finds a saved playlist.
     */
    private final static long ONE_DAY_MILLIS = 86400000L;

    /**
     * Track resource arrays. isExpandable() looks at the types and files arrays, fromResources()
     * reads all four, and expandPlaylist() sends all four ids to the playlist manager in the
     * EXPAND intent.
     */
    private final static int TRACK_TITLES_RES_ID =  R.array.Audio223095_track_titles;
    private final static int TRACK_FILES_RES_ID =  R.array.Audio223095_track_files;
    private final static int TRACK_DESCRIPTIONS_RES_ID =  R.array.Audio223095_track_descriptions;
    private final static int TRACK_TYPES_RES_ID =  R.array.Audio223095_track_types;

    private static boolean firstLaunch = true;

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable() queries
     * it with "material".
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

    // Index of this activity's content entry
    int contentIndex = -1;

    /**
     * Sound type and track position waiting on a rationale dialog, the runtime permission prompt
     * or the write settings screen. -1 means nothing is pending, and the decline, cancel and
     * completion paths reset both to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Replaced from PodcastPreferences in every onStart(), so STREAM only holds before the first
     * start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Toast singleton
    private Toast toast = null;

    /**
     * ringtoneEnabled, notificationEnabled, alarmEnabled and shareEnabled are each checked both
     * when the context menu is built and when an entry is chosen. shareActionEnabled only decides
     * whether the toolbar share item is kept.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Set by the connection callbacks. onServiceDisconnected() leaves audioService non-null, and
     * only onDestroy() clears it, so a non-null reference does not prove the binding is live.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * onStart() sets cacheBound from bindService()'s return value as well as through the callback.
     * A failed bind therefore leaves it false, and the bind is tried again at the next start;
     * cacheStatus is dropped on disconnect.
     */
    private boolean cacheBound;
    private CacheStatus cacheStatus;

    /**
     * The activity's own playlist. When onServiceConnected() finds a matching list in the service,
     * this becomes the service's very object, so index and mode changes then show up on both
     * sides.
     */
    private Playlist playlist;

    // For syncing download status of files
    private CacheSyncTask cacheSyncTask;

    /**
     * Views found on first use and cached. onStop() drops titleView and seekBar, so both are
     * looked up again when the activity comes back.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * State of the track info dialogs. It is saved in onSaveInstanceState() and restored in
     * onCreate(), so an open dialog or an unfinished fetch survives recreation.
     */
    View trackInfoView;
    /**
     * The item whose metadata was requested or is being fetched. It is parcelled into the saved
     * state, so a recreated activity can start the fetch again when the progress dialog is
     * prepared.
     */
    AudioItem pendingTrackInfoItem;
    MetadataTask metadataTask;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Volatile, so a write on one thread is seen by reads on others. A live stream whose URI
     * equals this value gets empty info without a fetch; the value is kept across recreation under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Last text passed to setTrackTitle(), kept even when no title view exists. It is saved across
     * recreation and compared with no_track to decide whether incoming titles may replace it.
     */
    private String statusText;

    private int toolbarColor;

    // Default color
    private int activeColor = -536870913;

    // State for active but inactive elements
    private int inactiveColor = -536870913;

    /**
     * bindRequested covers the gap between bindService() and onServiceConnected(). Because of it,
     * onStart() does not bind twice, and onStop() still unbinds a request that has not connected
     * yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * playlistIsExpandable decides whether the manager loads, saves and refreshes the playlist.
     * autoPlayPending requests track 0 once both the service and the playlist are ready;
     * refreshList() and onServiceConnected() consume it.
     */
    private boolean playlistIsExpandable;
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance(), which the framework calls during a
     * configuration change, and cleared in onPause().
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;

    // Used when the refresh menu item doesn't exist yet
    private boolean startProgressWhenReady;

    // Keeps track if the refresh menu option should be visible
    private boolean needRefreshAction;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    // Current time blinker state
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * showTrackInfo() and onPrepareDialog() run on the UI thread.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    // If non-negative, then use this track index to start playing immediately
    private int autoPlayIndex = -1;

    /**
     * Binding callbacks for AudioService. On connect the activity either adopts the service's
     * matching playlist or hands its own over, then starts any autoplay that was requested.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder, or the cast throws. serviceRef.get() may still
            // give null, and the checks below allow for that.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // When the service is already paused on this playlist, the current time starts
            // blinking at once instead of waiting for the next Paused broadcast.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist audioServiceList = audioService.getPlaylist();
                if (audioServiceList != null && audioServiceList.size() != 0) {
                    // A non-empty service list that matches() ours replaces the local object, so
                    // both sides share one current index and state. A non-empty list that does not
                    // match is left alone, and the local playlist stays separate.
                    if (playlist.matches(audioServiceList)) {
                        // Refresh
                        playlist = audioServiceList;
                        audioService.errorCount = 0;
                        audioService.setResumePending(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServiceList);
                        }
                    }
                } else {
                    // A service with no list, or an empty one, receives this activity's playlist
                    // with errors reset and no resume pending.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setResumePending(false);
                }

                // An explicit index from the launching intent wins over the generic
                // autoPlayPending request. Both are cleared after one use, so a later reconnect
                // does not replay.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if(autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes here; audioService keeps pointing at the old instance until
            // onDestroy() or a new connection.
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for AudioCacheService. A cache sync needs both this service and a
     * playlist, so a sync is started as soon as the service connects.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Points the cache service at the shared data file, then passes this activity's own
            // file name to mergeAndDeleteFile().
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Audio223095_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheStatus = null;
        }
    };

    /**
     * Each tick flips the current time label between visible and invisible, and blinkVisible holds
     * the phase. It is started while playback is paused and stopped by stopBlinking(), which also
     * leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(
            new Runnable() {
                @Override
                public final void run() {
                    if(currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

    // Updates seek bar and current time once a second during playback
    private Runnable progressUpdater = new Runnable() {
        // Refreshes the seek bar and current time, then posts itself again 1000 ms later, but only
        // while the service is playing, so the loop ends by itself on pause or stop. A position of
        // -1 means none is known and shows "0:00".
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio223095_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return analyticsActivityType;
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts from the audio service, the ringtone service and the playlist manager
        // are registered through this manager in onStart().
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio223095_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id its own layout gives it instead
            // of taking one from the stub.
            stub.setInflatedId(-1);
            // If inflation gives no view, the stub is hidden and the control lookups below find
            // nothing, which each of them tolerates.
            if(stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if it is not cached yet, and every click lands in
        // onClick().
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // recyclerView is dereferenced straight away and later without null checks, so the layout
        // must provide R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes in content do not
        // change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; share messages use it to name the app when no track text is
        // available.
        if (contentIndex == -1) {
            contentIndex = AppNames.getAppNameResId(this);
        }

        // True when track info is showing or was being fetched
        boolean trackInfoPending;

        // Restore. trackInfoPending becomes true when the info dialog was showing or a fetch was
        // pending, and it later shortens the playlist load.
        if(savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Make sure title is set in title view too
            if(statusText != null) {
                // setTrackTitle() stores statusText again and shows it in the title view if that
                // view is found.
                setTrackTitle(statusText);
            }

            // The refresh flags are restored before the options menu is rebuilt, so
            // onCreateOptionsMenu() keeps the refresh item and restarts its spinner if needed.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Read only on a fresh start, so a rotation does not restart playback. -1 means no
        // autoplay.
        if(intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Only when the manager is not already loading; otherwise its PLAYLIST_LOADED broadcast
        // delivers the list to PlaylistManagerReceiver.
        if (!Audio223095_PlaylistManager.isLoading(this)) {
            // No playlist known yet: load an expandable playlist or build the static one.
            playlistIsExpandable = Playlist.isExpandable(this, TRACK_TYPES_RES_ID, TRACK_FILES_RES_ID);
            if(playlistIsExpandable) {
                needRefreshAction = true;
                // A normal start passes ONE_DAY_MILLIS (86,400,000) as the maximum playlist age.
                // While the track info dialog is showing or its fetch is pending, 0L is passed
                // instead.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? ONE_DAY_MILLIS : 0L);
            } else {
                // Static playlist. It is built here from the resource arrays with the saved
                // shuffle and repeat modes, then attached through refreshList(), which also starts
                // autoplay if the service is already bound.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio223095/playlist_9";
                Playlist.PlaylistBuilder tracksBuilder =
                        builder.fromResources(this,
                                TRACK_FILES_RES_ID,
                                TRACK_TITLES_RES_ID,
                                TRACK_DESCRIPTIONS_RES_ID,
                                TRACK_TYPES_RES_ID);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.activityClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        } else {
            // A load is already running. The expandable flag is computed only on a fresh start,
            // because a saved state restored it above.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable =
                        Playlist.isExpandable(this, TRACK_TYPES_RES_ID, TRACK_FILES_RES_ID);
            }
            // startRefreshAnimation() only records the request through startProgressWhenReady
            // until the options menu exists.
            if (Audio223095_PlaylistManager.isExpanding(this)) {
                // This can occur after a screen orientation change.
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Fallback when an onToolbarSwatchReady() is not received in a timely fashion
        applyThemeColor(-1);
    }

    /**
     * Keys match those read in onCreate(). The track info strings are written even when null, and
     * the pending item only when one exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is stored and onCreate() falls back to 0.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restored in onCreate()
    }

    /**
     * A swatch of -1 means no color, so the controls keep their background; the label color is
     * applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int labelTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(labelTextColor);
    }

    /**
     * Tints the music controls. Color.WHITE is -1 as an int, so applyThemeColor(-1) from
     * onCreate() and a white label color both take the primary text color of the toolbar theme.
     * Without such a theme, activeColor stays as it was. inactiveColor, used by the shuffle and
     * repeat indicators, is derived by ThemeUtils from that theme and activeColor, and equals
     * activeColor when there is no theme.
     */
    private void applyThemeColor(int color) {
        if(color == Color.WHITE) {
            // No color given: take it from the toolbar theme
            int toolbarThemeAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if(toolbarThemeAttr != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeAttr));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }

        // State for active but inactive elements
        inactiveColor = activeColor;

        int toolbarThemeAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if(toolbarThemeAttr != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeAttr), activeColor);
        }

        // Music controls should be updated with an active and inactive state
        final ImageView playButton = (ImageView) findViewById(R.id.play);
        // These locals shadow the playButton and pauseButton fields; the tint goes to the same
        // views, found again by id.
        if(playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if(pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if(trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if(currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        final ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextButton = (ImageView) findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators start in the inactive tint; updateShuffleIndicator() and
        // updateRepeatIndicator() switch them to activeColor for active modes.
        final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = (TextView) findViewById(R.id.time_total);
        if(totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Gives "audio_event", built from analyticsActivityType.
     */
    private static String analyticsEventName() {
        return analyticsActivityType.toLowerCase() + "_event";
    }

    /**
     * The text helpers find their view once and cache it; a missing view makes them do nothing.
     */
    private void setCurrentTime(String currentTime) {
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if(totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * statusText is updated even when the view is missing, so saved state and later no_track
     * checks still see the text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if(titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if(titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The pause button shows only when playing is true and the service holds this playlist. If the
     * service plays a list that does not match, this screen keeps showing play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistPlaying();
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            if(showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Attaches the playlist to the recycler. The adapter is created once and afterwards only given
     * the new playlist. The method then restores the scroll position, starts a cache sync and, if
     * a service is bound, handles a pending autoplay.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio223095));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListIndex();
        startCacheSync();
        // When audioService is still null, nothing below runs, so autoPlayIndex is kept for
        // onServiceConnected().
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on a playlist that does not match. Example: with the service
                // playing anything, nothing starts, yet autoPlayIndex is still cleared below.
                if (audioService.isStopped()
                        || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                // Without an index, track 0 plays only if autoPlayPending was set.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shuffle and repeat choices live in this named preference file, separate from the
     * getPreferences() file that holds the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.ZenbeRel.QiroaahMummarLengkap.AudioActivity", MODE_PRIVATE);
    }

    /**
     * loadSavedRepeatMode() yields OFF when nothing is stored. So the playlist, service and OFF
     * fallbacks are reached only when it returns null, and it returns null only for a null
     * preferences object.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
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

    /**
     * Same order as getRepeatMode(), with SEQUENTIAL as both the stored default and the last
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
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

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        // valueOf() throws IllegalArgumentException for a stored name that is not a RepeatMode.
        // setRepeatMode() writes mode.name(), which always parses back.
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the first row saved by saveListState(), or to row 0 when nothing was saved.
     */
    private void restoreListIndex() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // The first fully visible row is stored; NO_POSITION, for example with an empty list,
            // is saved as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // The player state and current index are stored alongside it whenever a
                    // playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit() writes synchronously, so the values are on disk before onPause() or
                    // the refresh continues.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist that matches this one, whether it is playing,
     * paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Also called from CacheSyncTask's worker thread. A null or empty file name counts as absent,
     * and so does a bound cache service that is missing.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * With lastBadHtml null, any non-null URI counts as new; a null URI never does.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    // Hands the given playlist to the audio service, keeping its current track when possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers in this class assign the playlist field before calling, so here playlist
        // and newPlaylist are the same object and isSame() compares the service's list with the
        // incoming one. If the service holds a playlist that is not the same playlist at all, this
        // method returns and the service keeps its own list. If the service has no playlist yet,
        // the new one is handed over as it is, with no index mapping.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServiceList = audioService.getPlaylist();
            if (audioServiceList != null) {
                Playlist.prepareComparison();
                if (!audioServiceList.isSame(playlist)) {
                    if (!audioServiceList.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when it points at the item the
                    // service reports as current. Otherwise the playing item is looked up in the
                    // new list, first as an item and then by URI.
                    int index = audioServiceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(audioServiceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            index = newPlaylist.indexOf(playingItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in the new list, such as -1 when the item was not
                    // found, leaves the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state whenever the service had a list,
                // including when isSame() was true.
                newPlaylist.playerState = audioService.getState();
            }
            // In this class every setPlaylist() on the service is paired with resetting
            // errorCount to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates AudioService if it is not running. bindRequested marks the
        // request, so a second onStart() before the connection arrives does not bind again.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound takes bindService()'s return value, so a failed bind is tried again on the
        // next start.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered once per started period and removed in onStop(),
        // so broadcasts are handled only between onStart() and onStop().
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if(ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if(playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.Audio223095.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223095.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223095.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223095.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // While audioService is still null, as on a first start, the controls show the idle state
        // until onServiceConnected() redraws them.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable playlist, this picks up manager work that finished while the activity
        // was stopped. An EXPANDED status triggers another expansion, and a SAVED status a load of
        // the saved file with a one-day maximum age.
        if(playlistIsExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio223095_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_MILLIS);
            }
        }
    }

    /**
     * The list position is saved on every pause, so restoreListIndex() can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the expandable playlist unless a save is already running, cancels the sync task, then
     * unbinds both services and unregisters all three receivers.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistIsExpandable && !Audio223095_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested alone is enough to unbind, because bindService() has been called even if
        // no connection has arrived yet.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped, and the refresh spinner stops together with any deferred start
        // request.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels a running metadata fetch, forgets its item, stops the blinker and drops the service
     * reference before the base class destroys the activity.
     */
    @Override
    public void onDestroy() {
        if(metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track menu. Each entry's item id is the position, so the handler gets the
     * track back without any extra state.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            // A null item still gets the sound and share entries, but no track info entry.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO_GENERATE_ID, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only when the device reports a phone type, or when no
            // TelephonyManager is available.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_RINGTONE_GENERATE_ID, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND_GENERATE_ID, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_ALARM_SOUND_GENERATE_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Each time the menu is shown, the shuffle and repeat submenu entries are checked to match the
     * current modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set Shuffle Mode and Repeat Mode activity menu item
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item != null) {
            SubMenu subMenu = item.getSubMenu();
            if(subMenu != null) {
                MenuItem subItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on));
                if(subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if(item != null) {
            SubMenu subMenu = item.getSubMenu();
            if(subMenu != null) {
                MenuItem subItem = null;
                // Any mode other than ONE_TRACK or ALL_TRACKS falls through to the OFF entry.
                switch(getRepeatMode()) {
                    case OFF:
                    default:
                        subItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        subItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        subItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                }
                if(subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled, the share item is forced into the toolbar with the share icon;
        // otherwise it is removed from the menu.
        if(shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for an expandable playlist. If an expansion started before
        // the menu existed, its spinner starts here.
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * done set to true keeps the base class from also handling the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = false;
        switch(item.getItemId()) {
            case R.id.stop:
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                done = true;
                break;
            // Share text. With a prepared service it is the listening_to text for the now-playing
            // title (unless that title is empty or no_track), plus the URI for remote items.
            // Otherwise it is the description of the playlist's current track. Failing both, the
            // app name is used. A prepared service with no usable text skips the playlist and goes
            // straight to the app name.
            case R.id.share:
                String msg = "";
                if(audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // Example: now-playing "Song" on a remote item gives the listening_to text for
                    // "Song", then a space, then the item's URI.
                    if(currentItem != null && currentItem.isRemote()) {
                        if(msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = describeItem(playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppNames.getAppName(this, contentIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                done = true;
                break;
            // Saves the list position, then has the manager rebuild the whole playlist.
            case R.id.refresh:
                saveListState();
                // Reload the entire playlist
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                done = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat choices need a local playlist. Without one nothing changes, and the base
            // class receives the item.
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    done = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
                break;
        }
        // Keep handling options menu when item is not handled above.
        return done || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch(view.getId()) {
            // Play hands this playlist to the service and starts it at the playlist's current
            // index, or at 0 when there is no playlist.
            case R.id.play:
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if(audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.prev:
                // When the service holds this playlist, the service moves playback. Otherwise only
                // the local cursor moves and the rows are redrawn; nothing starts playing.
                if(isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if(isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if(playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            // Tapping the shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a
            // toast naming the new state.
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
            // toast for each step.
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. Before startService(), an
     * empty playlist carrying the name, source, current modes and class name is set as the
     * manager's current playlist, and the four resource ids and the JSON file name go into the
     * intent. The manager's reply is handled by PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223095.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio223095_PlaylistManager.class);

        // For this activity, use the current shuffle and repeat modes.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio223095/playlist_9";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio223095_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILES_RES_ID",
                TRACK_FILES_RES_ID);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TITLES_RES_ID",
                TRACK_TITLES_RES_ID);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                TRACK_DESCRIPTIONS_RES_ID);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                TRACK_TYPES_RES_ID);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME",
                "Audio223095_playlist.json");
        // Must tell PlaylistManager it's okay to save the expanded playlist.
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        // The spinner runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop() stops
        // it.
        startService(intent);
        startRefreshAnimation();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set in onCreateContextMenu(); -1 means no track
        // and is passed to super.
        int trackIndex = item.getItemId();
        if(trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // The fetch itself starts in onPrepareDialog() for GET_TRACK_INFO, which reads the
            // pendingTrackInfoItem set here.
            case CONTEXT_MENU_TRACK_INFO_GENERATE_ID:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        pendingTrackInfoItem = currentItem;
                        showDialog(GET_TRACK_INFO_DIALOG_ID);
                    }
                }
                break;
            case CONTEXT_MENU_RINGTONE_GENERATE_ID:
                if(ringtoneEnabled) {
                    // Setting a sound first needs the system write settings grant. Without it,
                    // requestWriteSettings() asks the user and onActivityResult() later continues
                    // with requestSoundPermission().
                    if (canWriteSettings()) {
                        requestSoundPermission(STORAGE_PERMISSION_REQUEST_SET_RINGTONE, trackIndex);
                        break;
                    }
                    requestWriteSettings(STORAGE_PERMISSION_REQUEST_SET_RINGTONE, trackIndex);
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_SOUND_GENERATE_ID:
                if(notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(STORAGE_PERMISSION_REQUEST_SET_NOTIFICATION, trackIndex);
                        break;
                    }
                    requestWriteSettings(STORAGE_PERMISSION_REQUEST_SET_NOTIFICATION, trackIndex);
                }
                break;
            case CONTEXT_MENU_ALARM_SOUND_GENERATE_ID:
                if(alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(STORAGE_PERMISSION_REQUEST_SET_ALARM, trackIndex);
                        break;
                    }
                    requestWriteSettings(STORAGE_PERMISSION_REQUEST_SET_ALARM, trackIndex);
                }
                break;
            // Shares one track as text built by describeItem(), falling back to the app name; a
            // missing item or playlist gives a toast instead.
            case 4:
                if(shareEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null) {
                            String msg = describeItem(currentItem);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, AppNames.getAppName(this, contentIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11: // Download a remote item and play it when it is cached
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null && currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
                        // Separate request codes from RequestCodes.next() keep the play
                        // PendingIntent and the playlist load PendingIntent from being matched to
                        // earlier ones whose intents differ only in extras.
                        final int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = currentItem.title;
                        Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio223095_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TITLE", title);
                        }
                        // Besides the track index, playlist id, manager prefix and title, the play
                        // intent carries a PendingIntent that loads the saved playlist file.
                        Intent loadIntent = Audio223095_PlaylistManager.createLoadIntent(this, "Audio223095_playlist.json");
                        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly. Otherwise the same request
                            // goes out as a DOWNLOAD intent carrying the autoplay PendingIntent.
                            if (cacheService != null) {
                                cacheService.downloadItem(currentItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI",
                                        currentItem.uri);
                                downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(downloadIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // Download a remote item without playing it
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null && currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
                        // An unbound cache service gets a DOWNLOAD intent with autoplay off; a
                        // bound one is called directly.
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI",
                                    currentItem.uri);
                            downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY",
                                    false);
                            startService(downloadIntent);
                        } else {
                            cacheService.download(currentItem.uri);
                        }
                    }
                }
                break;
            // This works only with a bound cache service; there is no intent fallback.
            case 13: // Cancel a download
                if (playlist != null && cacheService != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        cacheService.cancelDownload(currentItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(trackIndex);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service holds this playlist and the chosen row is
            // its current track; for other rows nothing happens.
            case 16: // Pause
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.errorCount = 0;
                    audioService.setResumePending(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.errorCount = 0;
                    audioService.setResumePending(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // For the current track the service seeks to 0 and the stored progress is reset. For
            // any other row only the stored progress is reset, which needs the cache service.
            case 18: // Rewind to the start of the track
                if (audioService != null && playlist != null) {
                    boolean notifyDataSetChanged = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.errorCount = 0;
                        audioService.setResumePending(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                        }
                        notifyDataSetChanged = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                        notifyDataSetChanged = true;
                    }
                    if (notifyDataSetChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletion goes directly to a bound cache service, or otherwise through a DELETE
            // intent.
            case 19: // Delete the cached file
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI",
                                    currentItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteItem(currentItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports true, even when its conditions let it do nothing.
        return true;
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The index is set first, so the playlist points at the track even if the adapter has
            // no item there and the method returns early.
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentItem = adapter != null ? adapter.getItem(index) : null;
        if (currentItem == null) {
            return;
        }
        // Playback needs an audioService reference; without one, only the index changes.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setResumePending(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing titleView makes updatePlaybackUi() take the new now-playing text even
            // though a title is already shown.
            titleView = null;    // Force refresh in updatePlaybackUi()
            // A reference without a live binding, as after onServiceDisconnected(), is bound again
            // with the same play intent.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if(playlist != null) {
            playlist.shuffleMode = mode;
            // The local playlist is reshuffled on every switch to SHUFFLE, even if it was already
            // shuffled.
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServiceList = null;
        if(audioService != null) {
            audioServiceList = audioService.getPlaylist();
        }
        if(audioServiceList != null) {
            audioServiceList.shuffleMode = mode;
            // The service's list is shuffled only when sameTracks() reports that it differs from
            // the local list, or when there is no local list.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !audioServiceList.sameTracks(playlist) : true)) {
                audioServiceList.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // The mode is saved under PLAYLIST_MODE for getShuffleMode(). A toast shows only for a
        // non-empty message, so menu choices, which pass null, are silent.
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if(msg != null && msg.length() > 0) {
            makeToast(msg);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(indicator != null) {
            int color;
            // SEQUENTIAL resets the shuffle icon and uses inactiveColor; SHUFFLE keeps the current
            // icon and uses activeColor.
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode goes to the service, then to the local playlist, then to the REPEAT_MODE
     * preference. The toast rule matches setShuffleMode().
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if(msg != null && msg.length() > 0) {
            makeToast(msg);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon, while OFF and ALL_TRACKS use the plain repeat
     * icon. OFF is tinted with inactiveColor, and the other two end with activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if(indicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Managed dialogs: the activity creates each id once and keeps it until removeDialog(), so the
     * work for each showing belongs in onPrepareDialog().
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case SHOW_TRACK_INFO_DIALOG_ID:
                // The inflated view is kept so onPrepareDialog() can fill it and
                // onSaveInstanceState() can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Clearing showingTrackInfo stops the dialog from being refilled
                                // or saved as open after it is dismissed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case GET_TRACK_INFO_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Only when a task exists: cancelling stops it, forgets the item and removes the
                // dialog, so the next request creates a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if(metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs on every showDialog(). It fills the info dialog from the stored fields, or, for the
     * progress dialog, starts the fetch that suits the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case SHOW_TRACK_INFO_DIALOG_ID:
                // Each field pairs a heading, a divider line and a text view; an empty or null
                // value hides all three.
                if(showingTrackInfo && trackInfoView != null) {

                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if(artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if(artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if(artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if(artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if(albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if(albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if(albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if(albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if(yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if(yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if(yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if(yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if(shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if(shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if(shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if(descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if(descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if(descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // Restore the scroll position once the dialog is laid out
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if(descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if(descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case GET_TRACK_INFO_DIALOG_ID:
                final AudioItem currentItem = pendingTrackInfoItem;
                // Without a pending item, for example after the fetch was cancelled, the progress
                // dialog is removed with a toast that no info came. The removal is posted so it runs
                // after the current show has finished.
                if(currentItem == null) {
                    if (handler != null) {
                        handler.post(new Audio223095UnableTrackInfoTask(this));
                    }
                    break;
                }
                // Live streams are read by MetadataTask2 from the stream URI. If that URI equals
                // lastBadHtml, empty info is shown at once instead.
                if(currentItem.type.isLiveStream()) {
                    if(isNewHtml(currentItem.uri)) {
                        pendingTrackInfoItem = currentItem;
                        MetadataTask.OnTrackInfoListener listener =
                                new Audio223095MetadataListener(this, currentItem);
                        MetadataTask2 streamTask = new MetadataTask2(listener);
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{currentItem.uri});
                    } else {
                        showTrackInfo(currentItem, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackInfoItem = currentItem;
                    TrackInfoCallback listener =
                            new Audio223095TrackInfoCallback(this, currentItem);
                    // Assets are opened as file descriptors with the playlist folder prefixed. For
                    // example, folder "audio" and URI "a.mp3" give "audio/a.mp3", while a null or
                    // empty folder leaves the URI as it is.
                    if(currentItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        metadataTask = assetTask;
                        try {
                            String mediaSourceName = currentItem.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            // Audio asset file path
                            String path = assetFolder != null && !"".equals(assetFolder)
                                    ? assetFolder + "/" + mediaSourceName : mediaSourceName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // When the asset cannot be opened, for example because it is missing,
                            // the fetch state is cleared and Audio223095ShowTrackInfoTask is
                            // posted for this item instead.
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio223095ShowTrackInfoTask(this, currentItem));
                            }
                        }
                    } else {
                        // Any other item is read by FileMetadataTask from its URI.
                        FileMetadataTask fileTask = new FileMetadataTask(listener);
                        metadataTask = fileTask;
                        fileTask.execute(new String[]{currentItem.uri});
                    }
                }
                break;
            default:
                break;
        }
    }

    private void setTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        String shoutcastInfo;
        // trackInfo is compared by reference with TrackInfo2.empty(). Any other non-null value
        // gives the item title, two line separators and the song title (or just the item title
        // when the song title is empty), plus a stream status block.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String crlf = System.getProperty("line.separator");
            trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? item.title + crlf + crlf + trackInfo.getSongTitle()
                    : item.title;
            // Stream block lines: online or offline depending on streamStatus != 0, then current
            // and unique listeners, peak, maximum and bitrate, each on its own line.
            shoutcastInfo = getString(trackInfo.streamStatus != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + crlf
                    + getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
                    trackInfo.uniqueListeners) + crlf
                    + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + crlf
                    + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + crlf
                    + getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are always set to "", so those sections stay hidden; the
        // description comes from the item itself.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when a fetch finishes. The fetch state is cleared at once; then, on the UI thread,
     * the progress dialog is replaced by the info dialog scrolled to the top.
     */
    void showTrackInfo(final AudioItem currentItem, final TrackInfo2 trackInfo) {
        metadataTask = null;
        pendingTrackInfoItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG_ID);
                    setTrackInfo(currentItem, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO_DIALOG_ID);
                    isNewHtml(currentItem.uri);
                }
            });
        }
    }

    /**
     * Builds "Title (Artist, Album, Year)" and leaves out empty parts, e.g. title "T", album "B",
     * year "1999" gives "T (B, 1999)". Web links get their URI after a space, an item without a
     * title falls back to its URI, and a non-empty result is wrapped in the listening_to string;
     * an empty one is returned as "".
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // More cases: artist only gives "T (A)", artist and year give "T (A, 1999)", and
                // year only gives "T (1999)"; with none of the three the title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // For remote items the URI follows after a space, for example "T (A)", a space,
                // then the URI.
                description = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // Without a title the URI alone is used; with neither, the result stays empty and
                // "" is returned.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    private void updatePlaybackUi() {
        // Looked up on every call, because onStop() clears the cached seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Only a service holding this playlist drives the bar; in every other case the
            // controls are reset to the idle state below.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached, no text was ever
                    // set, or the text reads no_track, so a title set by a broadcast survives.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String currentTime;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    // A duration of -1 shows "0:00" as the total time.
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // The once-a-second updater is started only while the service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // An unprepared service still enables the bar but leaves its position at 0.
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each call; it seeks only for user drags.
                seekBar.setOnSeekBarChangeListener(new SeekBarListener());
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // The rows are redrawn so they reflect the idle state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Runs a cache sync once both the cache service and the playlist are there, unless one is
     * still running.
     */
    private void startCacheSync() {
        // A new task is created each time because an AsyncTask runs only once. A task that is
        // pending or running blocks a new sync.
        if (cacheService != null && playlist != null && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.audioActivity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Checks every playlist item's cache record on a worker thread, then redraws the list on the
     * UI thread if any record changed.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by startCacheSync() before execute(); the task reads the activity's playlist and
         * services from its worker thread.
         */
        Audio223095 audioActivity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist activityPlaylist = audioActivity.playlist;
            AudioService audioService = audioActivity.audioService;
            boolean changed = false;
            if (activityPlaylist != null && audioActivity.cacheService != null) {
                // Both policy flags are read once per run and apply to every item.
                boolean keepDownloaded = CachePolicy.isCachingEnabled();
                boolean resumeQueued = CachePolicy.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean samePlaylist = activityPlaylist.matches(audioService.getPlaylist());
                    // Without a matching playlist, playingItem is AudioItem.empty(), and every
                    // branch below that uses isPlayingItem also tests samePlaylist.
                    AudioItem playingItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activityPlaylist.size();
                    for (int playlistIndex = 0; playlistIndex < playlistSize && !isCancelled(); playlistIndex++) {
                        AudioItem currentItem = activityPlaylist.getItem(playlistIndex);
                        if (currentItem != null) {
                            String currentUri = currentItem.uri;
                            boolean isPlayingItem = currentItem.matches(playingItem);
                            // Items that have no cache record skip the record checks, but can
                            // still receive the playing state below.
                            if (audioActivity.cacheService.isItemAvailable(currentUri)) {
                                CacheItem currentCacheItem = audioActivity.cacheService.getItem(currentUri);
                                // A downloaded flag whose file is gone, or set while caching is
                                // off, is cleared. A DOWNLOADED status without the flag gets the
                                // flag if the file exists and caching is on; otherwise its status
                                // drops to NONE.
                                if (currentCacheItem.downloaded) {
                                    if (!(keepDownloaded && audioActivity.isCachedFilePresent(currentCacheItem.fileName))) {
                                        audioActivity.cacheService.setItemFlag(currentUri, false);
                                        changed = true;
                                    }
                                } else if (currentCacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepDownloaded && audioActivity.isCachedFilePresent(currentCacheItem.fileName)) {
                                        audioActivity.cacheService.setItemFlag(currentUri, true);
                                    } else {
                                        audioActivity.cacheService.setItemStatus(currentUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = currentCacheItem.status;
                                // With auto-download on, queued items that are cacheable and not
                                // live are downloaded again. A PLAYING or STREAMING record that is
                                // not the service's current item of this playlist is set to
                                // STOPPED. Example: the service streams row 2 while row 5 still
                                // says PLAYING, so row 5 becomes STOPPED and row 2 becomes
                                // STREAMING below.
                                if (resumeQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
                                        audioActivity.cacheService.download(currentItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isPlayingItem)) {
                                    audioActivity.cacheService.setItemStatus(currentUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The item now playing takes the audio service's state
                            if (samePlaylist && isPlayingItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                // The current item takes STREAMING, PLAYING or PAUSED from the
                                // service; a stopped service leaves its record alone through
                                // continue.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        service = audioActivity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = audioActivity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    service = audioActivity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(currentUri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the downloaded flag and the DOWNLOADED status
                    // are checked, by the same rules as above.
                    int playlistSize = activityPlaylist.size();
                    for (int playlistIndex = 0; playlistIndex < playlistSize && !isCancelled(); playlistIndex++) {
                        AudioItem currentItem = activityPlaylist.getItem(playlistIndex);
                        if (currentItem != null) {
                            String currentUri = currentItem.uri;
                            if (audioActivity.cacheService.isItemAvailable(currentUri)) {
                                CacheItem currentCacheItem = audioActivity.cacheService.getItem(currentUri);
                                if (currentCacheItem.downloaded) {
                                    if (keepDownloaded && audioActivity.isCachedFilePresent(currentCacheItem.fileName)) {
                                        continue;
                                    }
                                    audioActivity.cacheService.setItemFlag(currentUri, false);
                                } else {
                                    if (currentCacheItem.status != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepDownloaded && audioActivity.isCachedFilePresent(currentCacheItem.fileName)) {
                                        audioActivity.cacheService.setItemFlag(currentUri, true);
                                    } else {
                                        audioActivity.cacheService.setItemStatus(currentUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only when a record was changed; the continue statements
                                // skip records that already agree.
                                changed = true;
                            }
                        }
                    }
                }
            } else if (audioActivity.playlist != null) {
                AudioCacheService service = audioActivity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Back on the UI thread, a run that changed records redraws the list, unless the task
            // was cancelled or the recycler is gone.
            if (!isCancelled() && changed && audioActivity.recyclerView != null) {
                RecyclerView.Adapter adapter = audioActivity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The service receives the new list only when it is bound and holds either no list or
            // a matching one; a service playing another playlist keeps that playlist.
            boolean updateService = true;
            if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223095.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                // The modes are read from preferences before the loaded list replaces the local
                // one, so the saved choices override the modes the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio223095_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist() copies the service's current track and state into the
                    // new list and hands it over when the lists match.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // A loaded playlist is saved again straight away through savePlaylist().
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updatePlaybackUi();
                    // As in onServiceConnected(), a service already paused on this playlist starts
                    // the blinker.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                return;
            }
            // No saved playlist could be loaded, so the playlist is built by expanding the
            // resource arrays instead.
            if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            // Same adoption as for a load, but with no save here, because expandPlaylist() asked
            // the manager to save after expanding. The spinner stops whether or not a playlist
            // arrived.
            if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223095.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio223095_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // Only ERROR is acted on, and only its ERROR_EXPANDING status stops the spinner;
            // PLAYLIST_SAVED needs no action.
            if (!"com.ZenbeRel.QiroaahMummarLengkap.Audio223095.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.ZenbeRel.QiroaahMummarLengkap.Audio223095.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf() throws for a status name outside PlaylistStatus.
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing to update
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this playlist, so playback of
            // another list never changes these controls.
            if(!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.STATE");
                intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
                // valueOf() throws NullPointerException when the state extra is missing and
                // IllegalArgumentException for an unknown name.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows the new title, the pause button and a zeroed position.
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
                    // Stopped resets the position and buttons and blanks a real title, leaving
                    // no_track as it is.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if(statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing redraws everything through updatePlaybackUi(), which also restarts
                    // the once-a-second updater.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and blinks the current time until playback
                    // resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after any state change so their per-track indicators
                // follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only once the seek bar has been found.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.NOW_PLAYING_TEXT");
                // An empty title becomes no_track. While the service is stopped, a non-empty title
                // is blanked unless statusText is null or already reads no_track.
                if(title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if("com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if("com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR".equals(action)) {
                // An error message replaces the title and stays until a later title update.
                String errorMessage = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view. Before the menu exists it only records the request,
     * and onCreateOptionsMenu() starts the spinner later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // Start once the refresh menu item exists
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared in every case, so a later menu build does not start the spinner again.
        startProgressWhenReady = false;
    }

    /**
     * Asks the manager to write the playlist to the JSON file. The playlist itself goes through
     * setCurrentPlaylist() before the SAVE intent is sent, not in the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223095.PlaylistManager.action.SAVE",
                null, this, Audio223095_PlaylistManager.class);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME",
                "Audio223095_playlist.json");
        Audio223095_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the JSON file, passing the maximum age as an extra; the reply is
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxPlaylistAgeMillis) {
        Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223095.PlaylistManager.action.LOAD",
                null, this, Audio223095_PlaylistManager.class);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME",
                "Audio223095_playlist.json");
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxPlaylistAgeMillis);
        startService(intent);
    }

    /**
     * The label is forced visible because the blinker may have stopped in its hidden phase.
     * Without a known view nothing happens, not even stopping the timer.
     */
    private void stopBlinking() {
        if(blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Maps the request codes to setRingtone() types 1, 2 and 4. An empty grantResults array
        // means the prompt was cancelled, and nothing is set.
        switch (requestCode) {
            case STORAGE_PERMISSION_REQUEST_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, 1);
                }
                break;
            case STORAGE_PERMISSION_REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, 2);
                }
                break;
            case STORAGE_PERMISSION_REQUEST_SET_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not.
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    private void makeToast(String msg) {
        if(msg == null || msg.length() <= 0) {
            return;
        }
        if(toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if(toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write settings screen. If the grant is still missing, the pending request
        // is dropped. If it is granted and a request is remembered, the storage permission step
        // runs for that track.
        if(requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
            if(canWriteSettings()) {
                if(permissionRequestCode != -1 &&
                        pendingItemIndex != -1) {
                    requestSoundPermission(permissionRequestCode, pendingItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of setting a sound, which needs permission to write external storage. If that is
     * already granted, the sound is set at once. Otherwise a rationale dialog or the system prompt
     * is shown, and onRequestPermissionsResult() finishes the request.
     */
    private void requestSoundPermission(int soundType, int itemIndex) {
        permissionRequestCode = soundType;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // permissionRequestCode is read when the button is
                                        // pressed, so it must still hold the sound type at that
                                        // point.
                                        ActivityCompat.requestPermissions(Audio223095.this, new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        };
                showConfirmDialog(msg, clickListener, cancelListener);
            } else {
                // The sound type itself is the request code that onRequestPermissionsResult()
                // switches on.
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            // Codes 1, 2 and 3 become setRingtone() types 1, 2 and 4.
            switch(soundType) {
                case STORAGE_PERMISSION_REQUEST_SET_RINGTONE:
                    setRingtone(itemIndex, 1);
                    break;
                case STORAGE_PERMISSION_REQUEST_SET_NOTIFICATION:
                    setRingtone(itemIndex, 2);
                    break;
                case STORAGE_PERMISSION_REQUEST_SET_ALARM:
                    setRingtone(itemIndex, 4);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * First step of setting a sound: it explains why the app needs to modify system settings. OK
     * opens the system screen for this package with WRITE_SETTINGS_PERMISSION_REQUEST_CODE;
     * cancel, dismissal or any other button drops the request.
     */
    private void requestWriteSettings(int soundType, int itemIndex) {
        permissionRequestCode = soundType;
        pendingItemIndex = itemIndex;
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ZenbeRel.QiroaahMummarLengkap"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
        showConfirmDialog(msg, clickListener, cancelListener);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Only user drags seek, and only while the service holds this playlist; the time label follows
     * the thumb either way.
     */
    class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public final void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
                // Must call service to really move seek position
                if(isCurrentPlaylistPlaying()) {
                    audioService.seekTo(progress);
                }
                setCurrentTime(TimeFormatter.format(progress));
            }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar s) {
        }

        @Override
        public final void onStopTrackingTouch(SeekBar s) {
        }
    }

    /**
     * Before Android M there is no write settings grant to check, so it is treated as given.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; PHONE_TYPE_NONE, as on a device
        // without a phone radio, does not.
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Names sound types 1, 2 and 4 for toasts; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int id;
        switch(soundType) {
            case 1:
                id = R.string.ringtone;
                break;
            case 2:
                id = R.string.notification_sound;
                break;
            case 4:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(id);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and, for type 1, that telephony is present; any failure shows a
     * toast. Only then does SetRingtoneService receive the item, the playlist folder and the type.
     */
    private void setRingtone(int itemIndex, int soundType) {
        if(isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem currentItem = playlist.isValidIndex(itemIndex) ?
                        playlist.getItem(itemIndex) :
                        null;
                if (currentItem != null) {
                    if(currentItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if(!hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_ITEM",
                            currentItem);
                    intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_TYPE",
                            soundType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }
}
