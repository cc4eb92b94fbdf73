/*
 * Shows a playlist of audio tracks in a RecyclerView and controls playback through a bound
 * AudioService, while a bound AudioCacheService tracks downloads and cached files. The playlist is
 * either built in place from resource arrays or loaded and expanded by
 * Audio223092_PlaylistManager, which answers with local broadcasts that PlaylistManagerReceiver
 * applies. Playback changes come back from the audio service as local broadcasts, and
 * AudioServiceReceiver turns them into seek bar, time, title and button updates. Binding and
 * receiver registration happen in onStart and are undone in onStop, so the service fields can be
 * null at any time and every use checks them. Shuffle and repeat modes are stored in shared
 * preferences, and setting a track as a ringtone, notification or alarm sound first passes through
 * write-settings and storage permission requests.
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

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the player buttons and as the adapter's row-click and
 * context-menu listener, so the adapter built in refreshPlaylistView calls back into onItemClick
 * and onCreateContextMenu with playlist positions.
 */
public class Audio223092 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    protected RecyclerView recyclerView = null;
    protected LinearLayoutManager layoutManager = null;
    /**
     * Stays -1 until onCreate fills it from AppNames.getAppNameResId, unless a value is already
     * present; both share actions pass it to AppNames.getAppName for their fallback text.
     */
    int themeId = -1;

    private static boolean autoStart = true;
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

    /**
     * Lower-cases the type name and appends "_event", giving "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio223092_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int buttonColor) {
        // A swatch of -1 means no color was extracted, so the controls bar keeps its background;
        // applyThemeColors still runs, and it treats a -1 button color as a request for
        // theme-derived colors.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(buttonColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // After the base class's delayed load, fills contentAdLayout; onCreate makes the same call
        // at startup.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * File the playlist manager loads, saves and writes after expanding; every manager intent from
     * this class passes this same name.
     */
    private static final String PLAYLIST_FILENAME = "Audio223092_playlist.json";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Unlike the keys around them, these three go into the activity's own getPreferences file,
     * written by saveListPosition; only the list index is read back, by restoreListPosition.
     */
    private static final String STATE_LIST_INDEX = "listIndex";
    private static final String STATE_PLAYER_STATE = "playerState";

    /**
     * Keys for the instance-state Bundle: onSaveInstanceState writes each one and onCreate reads
     * it back, so a key changed on only one side silently loses that value after recreation.
     */
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_CURRENT_TRACK = "currentTrack";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_TRACK_INFO_BY_ID = "GettingTrackInfo";
    private static final String STATE_LAST_HTML =  "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Ids for the managed dialogs of showDialog, onCreateDialog and onPrepareDialog.
     * DIALOG_TRACKINFO shows the collected details; DIALOG_TRACK_INFO_BY_QUERY is the
     * indeterminate progress dialog whose preparation starts the metadata query.
     */
    protected static final int DIALOG_TRACKINFO = 2;
    protected static final int DIALOG_TRACK_INFO_BY_QUERY = 3;

    /**
     * Keys in the shared preferences file returned by getPrefs, each holding an enum constant name
     * that savedShuffleMode and savedRepeatMode turn back into a mode with valueOf.
     */
    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Extras on the play intents sent to the audio service: the playlist index to start at and the
     * player type, which this class always sets to PLAYER_TYPE_STREAM.
     */
    private static final String EXTRA_TRACK_INDEX = "com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE";
    private static final int PLAYER_TYPE_STREAM = 0;
    /**
     * Launch-intent extra naming a track to start; onCreate reads it only when there is no saved
     * state, so a recreation after rotation does not start the track a second time.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * 86,400,000 ms is 24 hours. It is the maximum age on load requests from onCreate and
     * onRestart, except that onCreate passes 0 instead while track info is shown or being fetched.
     */
    private static final long PLAYLIST_LOAD_MAX_AGE_MSECS = 86400000L;

    /**
     * Group ids carried by context menu items: the group selects the action in
     * onContextItemSelected and the item id carries the playlist position. onCreateContextMenu
     * here adds groups 1 to 4 and 6; the other groups are acted on whenever items carrying them
     * arrive.
     */
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    private static final int CONTEXT_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_ALARM = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_TRACKINFO = 6;
    private static final int CONTEXT_GROUP_DOWNLOAD_THEN_PLAY = 11;
    private static final int CONTEXT_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_PLAY = 14;
    private static final int CONTEXT_GROUP_PLAY_DIFFERENT_SONG = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_UNPLAYED = 18;
    private static final int CONTEXT_GROUP_DELETE = 19;

    /**
     * True when the resource arrays describe a playlist the manager has to expand. It chooses
     * between loading through the manager and building in place, and gates the save in onStop and
     * the reload in onRestart. It survives recreation through the Bundle.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 starts as soon as both a playlist and the service are available;
     * onServiceConnected and refreshPlaylistView clear it once they act on it, and onCreate resets
     * it.
     */
    private boolean autoPlayPending;
    /**
     * Keeps the refresh item in the options menu; when false onCreateOptionsMenu removes that item
     * and forgets refreshMenuItem.
     */
    private boolean needRefreshAction;
    private boolean retainingInstance;

    /**
     * Sound-type request code (1 to 3) waiting for a permission, or -1 when none. It and
     * pendingPosition live in fields because the answer arrives later, in a dialog listener,
     * onRequestPermissionsResult or onActivityResult, none of which receive the original
     * arguments.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist position of the track waiting for a permission result. -1 means nothing
     * is pending.
     */
    private int pendingPosition = -1;

    /**
     * These codes both identify the runtime permission request and pick the RingtoneManager type
     * once it is granted; WRITE_SETTINGS_REQUEST is the startActivityForResult code for the system
     * write-settings screen.
     */
    private static final int PERMISSION_REQUEST_WRITE_STORAGE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_WRITE_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_WRITE_STORAGE_ALARM = 3;
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Set when a refresh spinner is requested before the refresh menu item exists;
     * onCreateOptionsMenu starts the spinner then. It is saved across recreation so a running
     * expansion keeps showing its spinner.
     */
    private boolean progressRunning;
    /**
     * Background color for the music_controls bar, taken from the toolbar swatch once one is
     * reported.
     */
    private int toolbarColor;
    /**
     * Starting tint until applyThemeColors replaces it. accentColor tints play, pause, prev, next
     * and the time and title texts, and marks an active shuffle or repeat mode; iconColor tints
     * those two indicators when they are inactive.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;

    /**
     * Each flag gates one context menu entry and is checked both when the menu is built and when
     * an entry is chosen; shareMenuEnabled decides whether the toolbar share item is kept or
     * removed.
     */
    private boolean alarmEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on every titleBlinker tick so the current-time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean titleBlinkOn = false;

    /**
     * Set in onServiceConnected and set to null in onDestroy; it is null before the first
     * connection, so each use checks it first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * bindRequested is set as soon as bindService is called, serviceBound only once the connection
     * arrives; onStart checks both so it never binds twice, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    /**
     * Holds bindService's return value from onStart and is set again on connect, so a bind that
     * returned false is tried again at the next onStart.
     */
    private boolean cacheBound;
    private boolean bindRequested = false;
    /**
     * The playlist this screen shows. It can be replaced by the service's own instance when the
     * two match, or by the one the playlist manager loads, so a reference kept elsewhere can go
     * stale.
     */
    private Playlist playlist;
    private CacheStatus cacheTracker;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * One Toast is created lazily and reused, so quick successive shuffle or repeat messages
     * replace each other instead of queueing.
     */
    private Toast toast = null;

    /**
     * At most one sync runs at a time, as startCacheSync checks its status; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog and filled in onPrepareDialog each time the info dialog is shown;
     * onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;
    /**
     * Last text given to setTrackTitle, kept even when no title view exists. It is saved across
     * recreation and compared with the no_track string to decide whether a stopped player blanks
     * the title.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * Vertical scroll offset of the info dialog's ScrollView; saved in onSaveInstanceState,
     * reapplied in onPrepareDialog, and reset to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * Item whose details are being fetched. It is set before the progress dialog is shown, read by
     * onPrepareDialog to start the query, and cleared when results arrive, the query is cancelled
     * or the activity is destroyed. It is saved as a Parcelable so a query can restart after
     * recreation.
     */
    AudioItem pendingItem;
    /**
     * Texts shown by the info dialog, written by fillTrackInfo and restored from the Bundle.
     * fillTrackInfo sets artist, album and year to empty strings, which hides their rows in
     * onPrepareDialog.
     */
    String trackInfoArtist;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoShoutcast;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * True while the info dialog is open; its OK button or a cancel clears it. It is saved so the
     * recreated activity shows the dialog again, and onCreate uses it to request a load with
     * maximum age 0.
     */
    boolean showingTrackInfo;
    /**
     * Running metadata task, if any; it is cancelled with interruption when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    MetadataTask pendingTask;
    /**
     * Uri of the last stream whose status page could not be read (codes -1 and -3). It is saved
     * across recreation.
     */
    volatile String lastHtml;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there; query results are posted through it before any dialog call.
     */
    private final Handler handler = new Handler();

    /**
     * The menu's refresh item, or null before the menu exists or after the item was removed; both
     * spinner methods check it.
     */
    private MenuItem refreshMenuItem;

    private static final String STATE_LAUNCHED_FROM_NOTIFICATION = "fromNotification";

    /**
     * Rotation read from the default display in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Playlist index from the launch intent, or -1. Whichever of onServiceConnected and
     * refreshPlaylistView first finds both a playlist and the service consumes it and resets it to
     * -1; it takes priority over autoPlayPending.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for AudioService. On connect it redraws the controls, reconciles this screen's
     * playlist with the one the service already holds, then starts any pending autoplay; autoplay
     * comes last because playTrackAt needs the service field set.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder exposes the service through serviceRef; get() may give null, which the
            // checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlayerUi();

            // Playback may already be paused on this playlist when the screen comes back, so
            // blinking resumes here instead of waiting for a Paused broadcast.
            if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                final Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no tracks takes this playlist. In both branches the error count
                // restarts at 0 and setResumePending(false) is called.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    // Every hand-over of a playlist to the service in this class resets errorCount
                    // to 0.
                    audioService.errorCount = 0;
                    audioService.setResumePending(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.errorCount = 0;
                    audioService.setResumePending(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit index from the launch intent wins over autoPlayPending; each is
                // consumed once so a later reconnection does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);

                    autoPlayPending = false;
                }
            }

            // Repaints the indicators because currentShuffleMode and currentRepeatMode can now
            // fall back to the service's modes.
            updateShuffleIcon(currentShuffleMode());
            updateRepeatIcon(currentRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. On connect it points the service at "audio_cache.dat",
     * merges this screen's own cache file into it, and starts a cache sync, which needs
     * audioCacheService set. A disconnect clears the bound flag and cacheTracker.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audio223092_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            cacheTracker = null;
        }
    };

    /**
     * Each tick toggles the current-time label, which must already have been looked up by
     * setCurrentTime; before that the ticks change nothing.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);

                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Redraws position and time once, then reposts itself after 1000 ms only while the service
     * reports playing, so a pause ends the loop without any explicit removal. A position of -1
     * shows "0:00". It is posted through the seek bar, so it depends on that view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();

                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Only the base class restores here; this class reads its own saved values in onCreate.
     */
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Label for a RingtoneManager type, used inside toasts. Only TYPE_RINGTONE, TYPE_NOTIFICATION
     * and TYPE_ALARM are accepted; any other value throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    /**
     * If storage permission is missing, the request goes out directly or after a rationale
     * dialog, and the result reaches onRequestPermissionsResult under the request code. If
     * already granted, the sound is set now and the pending values are cleared.
     */
    private void requestStoragePermissionThenSet(final int requestCode, final int position) {
        // Stored first because the rationale dialog's listener requests with pendingRequestCode
        // and onRequestPermissionsResult sets the sound from pendingPosition.
        pendingRequestCode = requestCode;
        pendingPosition = position;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // True when the user refused before without blocking further prompts; the rationale
            // dialog then comes first and its OK button sends the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio223092.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // User refused to grant or denied permission. Stop trying to set.

                                pendingRequestCode = -1;
                                pendingPosition = -1;

                                break;

                        }
                    }
                };

                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // Cancelling the dialog is equivalent to denying permission. Stop trying to set.

                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), positive, cancel);
            } else {
                // No explanation needed. This is the first time we're asking them for permission.

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {       // Permission was already granted.
            // The request code picks the RingtoneManager type. An unknown code sets nothing but
            // still clears the pending values.
            switch (requestCode) {
                case PERMISSION_REQUEST_WRITE_STORAGE_RINGTONE:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);

                    break;

                case PERMISSION_REQUEST_WRITE_STORAGE_NOTIFICATION:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);

                    break;

                case PERMISSION_REQUEST_WRITE_STORAGE_ALARM:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);

                    break;
            }

            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    // Moves the loaded playlist's current index to the track the service is playing, then hands it to the service.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Nothing happens without a service or a loaded playlist. When the service holds this
        // screen's current playlist object, the index is left alone and only the player state is
        // copied; a service playlist that neither is that object nor matches the loaded one causes
        // an early return with no hand-over.
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepareComparison();

                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // If the service playlist has no current index, or its item there differs from
                    // what the service plays, the playing item is searched in the loaded playlist,
                    // first as an item and then by uri. Example: the service plays uri X, found at
                    // index 4, so the loaded playlist's index becomes 4; if it is not found, index
                    // is -1 and isValidIndex leaves the current index unchanged.
                    if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the service's playback state into the loaded playlist.
                loadedPlaylist.playerState = audioService.getState();
            }

            // Also reached when the service holds no playlist; the loaded one replaces it there
            // and the error count restarts at 0.
            audioService.setPlaylist(loadedPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Applies load, expand and error results broadcast by the playlist manager. For load and
     * expand, updateService is decided before the playlist field is replaced, so the service
     * receives the new playlist only if it held none or was playing the old one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223092.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;

                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist))) {
                    updateService = false;
                }

                // Read before the field is replaced, then stamped onto the loaded playlist so the
                // user's shuffle and repeat choices override the loaded playlist's own modes.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                // The manager shares the loaded playlist through a static accessor rather than in
                // the broadcast's extras.
                Playlist loadedPlaylist = Audio223092_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());

                    // Only the load path saves here; the expand path already asked the manager to
                    // save through SAVE_AFTER_EXPANDING in expandPlaylist.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updatePlayerUi();

                    if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the playlist is rebuilt from the resource arrays by
                // expanding it.
                expandPlaylist();
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223092.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;

                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist))) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist loadedPlaylist = Audio223092_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // Runs even when no playlist came back, so the spinner does not outlive the
                // expansion.
                stopRefreshSpinner();
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223092.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223092.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws for a name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING has an effect, which is stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();

                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns playback broadcasts from the audio service into control updates. Every broadcast is
     * ignored unless this screen's playlist matches the service's, so playback of another playlist
     * leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.STATE");

                intent.getIntExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_STREAM);

                // The state extra must name a PlaybackState constant; valueOf throws otherwise.
                final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);

                switch (playbackState) {
                    // Preparing counts as playing for the buttons, so pause shows while the track
                    // loads, and progress and time restart from zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseVisibility(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        break;

                    // The title is blanked only when it shows something other than the no_track
                    // text.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseVisibility(false);
                        stopTitleBlink();

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    // updatePlayerUi also sets the seek bar maximum and restarts progressUpdater,
                    // which a pause had ended.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseVisibility(true);
                        stopTitleBlink();

                        break;

                    case Paused:
                        updatePlayPauseVisibility(false);

                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }

                        break;

                    default:
                        break;
                }

                // Rows are rebound after every state change so each row reflects the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.NOW_PLAYING_TEXT");

                // Empty or missing text becomes no_track. When the service is stopped and the
                // title currently shows some other text, the new text is replaced by an empty one;
                // for example, a stopped player showing a track name ends with a blank title.
                if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR".equals(action)) {
                // The error text replaces the title; a broadcast without a message leaves the
                // title as it is.
                String message = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * onStop drops the cached seekBar, so it is looked up again here before use.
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
     * Looks the label up on first use and skips silently when the layout has none; setTotalTime
     * and setTrackTitle follow the same pattern.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even when no title view exists, so onSaveInstanceState still saves
     * it.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The label is forced visible after stopping so a blink never ends on its hidden phase.
     */
    private void stopTitleBlink() {
        if ((titleBlinker != null) && (currentTimeView != null)) {
            titleBlinker.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the info dialog's fields. A TrackInfo2 other than TrackInfo2.empty(), compared by
     * reference, adds its song title after the item title with two line separators between, and
     * builds a five-line status block: online or offline (a nonzero streamStatus reads as online),
     * current and unique listeners, peak, maximum and bitrate. Otherwise only the item title is
     * used and the status text is empty.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        String shoutcastText;

        if ((trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
            String newline = System.getProperty("line.separator");

            trackInfoTitle = (trackInfo.getSongTitle().length() > 0) ? item.title + newline + newline + trackInfo.getSongTitle() : item.title;

            shoutcastText = getString((trackInfo.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)) + newline
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)) + newline
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)) + newline
                    + getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Receives a query result. The pending task and item are cleared at once, then the dialog work
     * is posted to the main-thread handler: the progress dialog is removed, the fields filled, the
     * scroll reset to 0, and the info dialog shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_BY_QUERY);

                    fillTrackInfo(item, trackInfo);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACKINFO);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds each managed dialog once. The info dialog keeps its inflated view in trackInfoView,
     * and its OK button or a cancel clears showingTrackInfo. Cancelling the progress dialog
     * cancels the running task and removes the dialog, so the next query builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACKINFO:
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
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

                break;

            case DIALOG_TRACK_INFO_BY_QUERY:
                ProgressDialog progress = new ProgressDialog(this);

                dialog = progress;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_TRACK_INFO_BY_QUERY);
                        }
                    }
                });

                break;

            default:
                dialog = super.onCreateDialog(id);

                break;
        }

        return dialog;
    }

    /**
     * Runs before every showing, including the automatic re-show after recreation. For the info
     * dialog each section's heading, divider and text are shown together only when its text is
     * non-empty and hidden together otherwise; nothing is filled unless showingTrackInfo is set.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACKINFO:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (textView != null) {
                        textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Posted so the scroll happens after layout, once the ScrollView knows
                            // its content height; before that the offset would be clamped to the
                            // top.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                break;

            // Live sources are queried only when their uri differs from lastHtml, the last stream
            // whose status page could not be read. Otherwise the empty info is shown at once.
            case DIALOG_TRACK_INFO_BY_QUERY:
                // The item is read into a local first. Live streams go to MetadataTask2 with their
                // uri, assets to AssetInfoTask through an AssetFileDescriptor, and other items to
                // FileMetadataTask with their uri.
                final AudioItem item = pendingItem;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (hasNewHtml(item.uri)) {
                            pendingItem = item;

                            final MetadataTask.OnTrackInfoListener listener = new Audio223092MetadataListener(this, item);

                            MetadataTask2 streamTask = new MetadataTask2(listener);

                            pendingTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = item;

                        final TrackInfoCallback listener = new Audio223092TrackInfoCallback(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);

                            pendingTask = assetTask;

                            try {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;

                                // Asset paths are relative to the playlist folder. For example,
                                // folder "audio" and uri "a.mp3" open "audio/a.mp3". An empty or
                                // null folder, or no playlist yet, leaves the uri unchanged.
                                if ((folder != null) && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }

                                // openFd throws when the asset is missing or stored compressed;
                                // the catch then clears the pending state and posts
                                // Audio223092ShowTrackInfoTask.
                                AssetFileDescriptor afd = getAssets().openFd(uri);

                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();

                                pendingTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Audio223092ShowTrackInfoTask(this, item));
                                }
                            }
                        } else {
                            // Items that are neither live streams nor assets are read from their
                            // uri by FileMetadataTask.
                            FileMetadataTask fileTask = new FileMetadataTask(listener);

                            pendingTask = fileTask;

                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, the progress dialog is removed in a later message
                    // rather than while it is being prepared, with a toast that no info came.
                    if (handler != null) {
                        handler.post(new Audio223092UnableTrackInfoTask(this));
                    }
                }

                break;
        }
    }

    /**
     * Always asks through a confirm dialog first. Its OK button opens the system write-settings
     * screen for this package, and onActivityResult continues to the storage permission step with
     * the stored code and position; refusing or cancelling drops both.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse("package:com.ZenbeRel.QiroaahMummarLengkap"));

                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // User refused to grant or denied permission. Stop trying to set.

                        pendingRequestCode = -1;
                        pendingPosition = -1;

                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                // Cancelling the dialog is equivalent to denying permission. Stop trying to set.

                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), positive, cancel);
    }

    /**
     * Checks run in order: storage mounted, a playlist present, a valid position, not a live
     * stream, and phone hardware for the ringtone type only. Example: on a device whose phone type
     * is PHONE_TYPE_NONE a notification or alarm sound still goes to SetRingtoneService, while a
     * ringtone shows unable_to_set_ringtone_on_wifi. The service receives the item, the playlist
     * folder and the type.
     */
    private void setRingtoneFromItem(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (hasPhoneService() || (type != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * With -1 the accent becomes the toolbar theme's primary text color, or keeps its value when
     * the theme attribute is missing; any other value is used as given. iconColor starts as the
     * accent and, with a toolbar theme, becomes that theme's secondary text color with the accent
     * passed along.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int id = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

            if (id != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, id));
            }
        } else {
            accentColor = swatchColor;
        }

        iconColor = accentColor;

        int id = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

        if (id != 0) {
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, id), accentColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);

        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);

        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);

        if (titleText != null) {
            titleText.setTextColor(accentColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);

        if (currentTimeText != null) {
            currentTimeText.setTextColor(accentColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);

        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);

        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);

        if (totalTimeText != null) {
            totalTimeText.setTextColor(accentColor);
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, restores the saved
     * scroll position and starts a cache sync. Autoplay then runs only when the service is
     * stopped, or paused on a different playlist, so playback already running is not interrupted.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio223092));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        startCacheSync();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }

                // autoPlayTrack is consumed even when it did not start playback.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // With neither autoplay request pending there is nothing to clear.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * False whenever either side is missing; most UI updates and service commands are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Asks the playlist manager to load PLAYLIST_FILENAME, passing the given maximum age along.
     */
    private void loadPlaylistIfStale(long maxAge){
        Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223092.PlaylistManager.action.LOAD", null, this, Audio223092_PlaylistManager.class);

        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * savedRepeatMode returns the stored mode, or OFF when nothing is stored, so the fallbacks to
     * the playlist, the service and OFF apply only when it returns null.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode repeatMode = savedRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as for repeat; the stored default here is SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = savedShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent; any other mode restores the
     * shuffle drawable tinted with iconColor.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            int color = iconColor;

            switch (mode) {
                case SHUFFLE:
                    color = accentColor;

                    shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);

                    break;

                case SEQUENTIAL:
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);

                    break;
            }
        }
    }

    /**
     * This screen's playlist takes the mode and is reshuffled. The service's playlist is
     * reshuffled only when it does not have the same tracks as this one, so a shared playlist is
     * not shuffled twice. The mode is committed synchronously to preferences, and a toast appears
     * only for a non-empty notification; the options menu passes null.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, String notification) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !servicePlaylist.sameTracks(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREFS_PLAYLIST_MODE, mode.name());

                editor.commit();
            }
        }

        if ((notification != null) && (notification.length() > 0)) {
            showToast(notification);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both
     * ending in the accent color; OFF shows the plain drawable in iconColor.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            int color = iconColor;

            switch(mode) {
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

                    color = accentColor;

                    repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);

                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    repeat.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));

                    color = accentColor;

                    repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);

                    break;

                case OFF:
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);

                    break;
            }
        }
    }

    /**
     * Service first, then playlist, then icon and committed preference; the toast is skipped for a
     * null or empty notification.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String notification) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREFS_REPEAT_MODE, mode.name());

                editor.commit();
            }
        }

        if ((notification != null) && (notification.length() > 0)) {
            showToast(notification);
        }
    }

    /**
     * Ignores null or empty messages; otherwise the single reused toast gets the new text and is
     * shown.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Both OK and Cancel go to okListener, which tells them apart by its which argument;
     * cancelListener covers back presses and touches outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the playlist position as its item id and the action as its group. Track info
     * needs a non-null item, and the ringtone entry also needs phone hardware.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(CONTEXT_GROUP_TRACKINFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(CONTEXT_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(CONTEXT_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(CONTEXT_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(CONTEXT_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Play hands this playlist to the service and starts at its current index, or 0 without a
     * playlist. Prev and next go to the service only when it plays this playlist; otherwise only
     * this playlist's current index moves and the rows are redrawn. Shuffle toggles, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;

                // The action and target class are taken from the bound service instance.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_STREAM);

                startService(intent);

                eventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            switch (currentRepeatMode()) {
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
     * The menu item id carries the list position and the group id carries the action. This is how
     * onCreateContextMenu adds entries. RecyclerView.NO_POSITION (-1) means the menu did not
     * come from a playlist row, so it goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int position = item.getItemId();

        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Only records the item and shows the progress dialog; onPrepareDialog starts the actual
        // query.
        if (groupId == CONTEXT_GROUP_TRACKINFO) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(position);

                if (selectedItem != null) {
                    pendingItem = selectedItem;

                    showDialog(DIALOG_TRACK_INFO_BY_QUERY);
                }
            }

            return true;
        }

        Intent intent = null;
        boolean logEvent = false;

        switch (groupId) {
            // Write-settings permission comes first, on API 23 and above, then storage permission;
            // each step keeps the request code and position so a later grant can finish the job.
            case CONTEXT_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(PERMISSION_REQUEST_WRITE_STORAGE_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_STORAGE_RINGTONE, position);
                    }
                }

                break;

            case CONTEXT_GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(PERMISSION_REQUEST_WRITE_STORAGE_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_STORAGE_NOTIFICATION, position);
                    }
                }

                break;

            case CONTEXT_GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(PERMISSION_REQUEST_WRITE_STORAGE_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_STORAGE_ALARM, position);
                    }
                }

                break;

            // Shares the label from buildTrackLabel, or the app-name text when that label is
            // empty, as plain text through ACTION_SEND.
            case CONTEXT_GROUP_SHARE:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);

                        if (selectedItem != null) {
                            String text = buildTrackLabel(selectedItem);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppNames.getAppName(this, themeId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);

                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                break;

            // Builds a PendingIntent that plays this position, carrying the playlist id, the
            // manager's action prefix, the title and a pending load intent, and gives it to the
            // cache service so playback starts after the download. Two RequestCodes.next values
            // keep the two PendingIntents distinct, since intents differing only in extras would
            // otherwise share one.
            case CONTEXT_GROUP_DOWNLOAD_THEN_PLAY:
                if (playlist != null) {
                    AudioItem itemToDownload = playlist.getItem(position);

                    if ((itemToDownload != null) && itemToDownload.isCacheable() && !itemToDownload.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = itemToDownload.title;

                        intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.audio.action.PLAY", null, this, AudioService.class);

                        intent.putExtra(EXTRA_TRACK_INDEX, position);
                        intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_STREAM);

                        if (currentPlaylist != null) {
                            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio223092_PlaylistManager.getActionPrefix());

                        if ((title != null) && !title.isEmpty()) {
                            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TITLE", title);
                        }

                        Intent playlistManagerIntent = Audio223092_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);

                        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistManagerIntent, 0));

                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);

                        if (playIntent != null) {
                            // The bound service is called directly; when unbound, a DOWNLOAD
                            // intent with AUTOPLAY true carries the same play intent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(itemToDownload.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", itemToDownload.uri);
                                downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY_INTENT", playIntent);

                                startService(downloadIntent);
                            }

                            logEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;

            // Downloads without playing, through the bound service when available or through a
            // DOWNLOAD intent with AUTOPLAY false.
            case CONTEXT_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem itemToDownload = playlist.getItem(position);

                    if ((itemToDownload != null) && itemToDownload.isCacheable() && !itemToDownload.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", itemToDownload.uri);
                            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY", false);

                            startService(intent);
                        } else {
                            audioCacheService.download(itemToDownload.uri);
                        }
                    }
                }

                break;

            // Needs the bound cache service; when it is missing nothing happens.
            case CONTEXT_GROUP_CANCEL_DOWNLOAD:
                if ((playlist != null) && (audioCacheService != null))  {
                    AudioItem selectedItem = playlist.getItem(position);

                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }

                break;

            case CONTEXT_GROUP_PLAY:
            case CONTEXT_GROUP_PLAY_DIFFERENT_SONG:
                playTrackAt(position);

                logEvent = true;

                break;

            // Pause and stop act only when the service plays this playlist and the position is
            // valid; the row's position is not otherwise used.
            case CONTEXT_GROUP_PAUSE:
                if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(position)) {
                    audioService.errorCount = 0;
                    audioService.setResumePending(false);

                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

                break;

            case CONTEXT_GROUP_STOP:
                if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(position)) {
                    audioService.errorCount = 0;
                    audioService.setResumePending(false);

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                break;

            // Resets the stored progress of the chosen item to 0. When the service plays this
            // playlist it also seeks to 0, and the list is redrawn even without a cache service;
            // on another playlist the reset needs the cache service.
            case CONTEXT_GROUP_UNPLAYED:
                if ((audioService != null) && (playlist != null)) {
                    boolean doUpdateList = false;

                    if (playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setResumePending(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        }

                        doUpdateList = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(position), 0);

                        doUpdateList = true;
                    }

                    if (doUpdateList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            // Deletes the cached copy through the bound service, or by a DELETE intent when
            // unbound.
            case CONTEXT_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);

                    if (selectedItem != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", selectedItem.uri);

                            startService(intent);
                        } else {
                            audioCacheService.deleteItem(selectedItem.uri);
                        }
                    }
                }

                break;

            default:
                return super.onContextItemSelected(item);
        }

        if (logEvent) {
            eventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * WRITE_SETTINGS became a special permission at API 23; below that it is treated as already
     * held.
     */
    private boolean canWriteSettings() {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Only PHONE_TYPE_NONE counts as no phone; a null TelephonyManager is treated as having one.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyService = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        boolean hasPhone = (telephonyService == null) || (telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return hasPhone;
    }

    /**
     * True only for MEDIA_MOUNTED; a read-only mount counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        String extStorageState = Environment.getExternalStorageState();

        boolean externalStorageMounted = Environment.MEDIA_MOUNTED.equals(extStorageState);

        return externalStorageMounted;
    }

    /**
     * Sets up views and listeners, restores saved state and reads the launch intent, then gets the
     * playlist one of three ways: wait for a load already running, ask the manager to load an
     * expandable playlist, or build a fixed playlist from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio223092_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        // The controls layout is put into the stub; NO_ID lets the inflated root keep its own id.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View result = stub.inflate();

            if (result == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        ImageButton button = (ImageButton) findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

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

        // The layout must provide this RecyclerView, since later calls use it directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {   // If it wasn't already passed in by a theme activity
            themeId = AppNames.getAppNameResId(this);
        }

        boolean gettingTrackInfo;

        // Restores the info dialog state, the title text, the spinner and refresh flags and
        // expandability; a saved pending item means a query was under way.
        if (savedInstanceState != null) {
           gettingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
           showingTrackInfo = gettingTrackInfo;
           lastHtml = savedInstanceState.getString(STATE_LAST_HTML);
           pendingItem = savedInstanceState.getParcelable(STATE_TRACK_INFO_BY_ID);

           if (pendingItem != null) {
               gettingTrackInfo = true;
           }

           trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
           trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
           trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
           trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
           trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
           trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
           trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
           statusText = savedInstanceState.getString(STATE_STATUS_TEXT);

           if (statusText != null) {
               setTrackTitle(statusText);
           }

           progressRunning = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
           needRefreshAction = savedInstanceState.getBoolean(STATE_REFRESH_ACTION);

           playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        } else {
           gettingTrackInfo = false;
        }

        Intent intent = getIntent();

        // Read only on a fresh start so recreation does not replay the autoplay.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);

            intent.getBooleanExtra(STATE_LAUNCHED_FROM_NOTIFICATION, false);
        }

        autoPlayPending = false;

        // A load already running will answer through PlaylistManagerReceiver, so none is started
        // here; expandability is recomputed only without saved state.
        if (Audio223092_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio223092_track_types, R.array.Audio223092_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio223092_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio223092_track_types, R.array.Audio223092_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Example: a first launch asks for a playlist up to 24 hours old, while a
                // recreation with the info dialog open passes 0.
                long maxAge = (!showingTrackInfo && !gettingTrackInfo) ? PLAYLIST_LOAD_MAX_AGE_MSECS : 0L;

                loadPlaylistIfStale(maxAge);
            } else {
                // A playlist that needs no expansion is built in place from the resource arrays
                // with the current modes, and the list is filled at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.name = "Audio223092/playlist_6";

                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio223092_track_files, R.array.Audio223092_track_titles, R.array.Audio223092_track_descriptions, R.array.Audio223092_track_types);

                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = currentShuffleMode();
                resourceBuilder.repeatMode = currentRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();

                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Theme colors apply until onToolbarSwatchReady reports a swatch.
        applyThemeColors(-1);
    }

    /**
     * For expandable playlists, an EXPANDED status starts a new expansion and a SAVED one a load
     * up to 24 hours old; other statuses do nothing. AdHelper.reset runs first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audio223092_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(PLAYLIST_LOAD_MAX_AGE_MSECS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Remembers the list position whenever the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Cancels the query, stops the blinker and drops the service reference before the base class
     * tears down; unbinding already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        audioService = null;

        super.onDestroy();
    }

    /**
     * Writes everything onCreate reads back. The scroll offset is written only while the dialog
     * shows; otherwise onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(STATE_TRACK_INFO_BY_ID, pendingItem);
        }

        outState.putString(STATE_LAST_HTML, lastHtml);

        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, progressRunning);
        outState.putBoolean(STATE_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);

        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a non-configuration instance is being kept; onPause resets the flag.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds both services and registers the three receivers, each at most once; onStop undoes all
     * of it. The audio service is bound with its START action and the stream player type.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.audio.action.START", null, this, AudioService.class);

            intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_STREAM);

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.Audio223092.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223092.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223092.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223092.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistManagerFilter);
            }
        }

        // Draws the controls from whatever service state is known now; onServiceConnected repeats
        // this once the binding completes.
        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds, unregisters, and drops cached views so they are looked up again after a restart.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio223092_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);

            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);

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

        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Pins share to the toolbar or removes it, and keeps refresh only when needRefreshAction is
     * set; a spinner deferred by startRefreshSpinner starts here once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressRunning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Refresh saves the list position and re-expands the playlist. The repeat entries need a
     * playlist before they count as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();

        switch (id) {
            case R.id.refresh:
                saveListPosition();

                expandPlaylist();

                eventName();
                getActivityTitleForAnalytics();

                handled = true;

                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;

                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;

                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                break;

            case R.id.share:
                String text = "";

                // With a prepared service the text is listening_to with the now-playing text,
                // unless that is no_track, plus the uri for a remote item; otherwise the
                // playlist's current item is labelled, and an empty result falls back to the app
                // name.
                if ((audioService != null) && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();

                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = buildTrackLabel(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppNames.getAppName(this, themeId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);

                handled = true;

                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;
                }

                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entry for the current modes: shuffle shows the on entry unless the mode
     * is SEQUENTIAL, repeat shows off unless it is ONE_TRACK or ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                int id = R.id.shuffle_mode_on;

                switch (currentShuffleMode()) {
                    case SEQUENTIAL:
                        id = R.id.shuffle_mode_off;

                        break;

                    case SHUFFLE:
                    default:
                        break;
                }

                MenuItem subItem = subMenu.findItem(id);

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                int id = R.id.repeat_mode_off;

                switch (currentRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;

                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;

                        break;

                    default:
                        break;
                }

                MenuItem subItem = subMenu.findItem(id);

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The position comes from pendingPosition because the callback does not carry it; the pending
     * values are cleared after every result, including codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If the request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_STORAGE_RINGTONE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case PERMISSION_REQUEST_WRITE_STORAGE_NOTIFICATION: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case PERMISSION_REQUEST_WRITE_STORAGE_ALARM: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
            }
        }

        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Back from the write-settings screen: if the permission is now held and a request is still
     * pending, the storage step follows; otherwise the pending values are dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingPosition != -1)) {
                    requestStoragePermissionThenSet(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Pause shows only when playing is asked for and the service is on this playlist; otherwise
     * play shows, so one of the two is visible at a time.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();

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

    /**
     * Moves this playlist's current index first, takes the item from the adapter, hands the
     * playlist to the service and starts playback at the position. titleView is cleared so the
     * next title update looks the view up again. If not yet bound, the play intent also binds, so
     * updatePlayerUi runs on connect.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem clickedItem = (adapter != null) ? adapter.getItem(position) : null;

        if ((clickedItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setResumePending(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra(EXTRA_TRACK_INDEX, position);

            startService(intent);

            titleView = null;

            if (!serviceBound) {
                bindRequested = true;

                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * A null uri counts as not new, and so does a uri equal to lastHtml.
     */
    private boolean hasNewHtml(String uri) {
        return (uri != null) && !uri.equals(lastHtml);
    }

    /**
     * False without a cache service or with an empty name; otherwise the file at the cache
     * service's path for that name must exist.
     */
    private boolean cachedFileExists(String path) {
        return (audioCacheService != null) && (path != null) && (path.length() > 0) && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * Builds "title (artist, album, year)" from whichever parts are non-empty. For example, title
     * "T", artist "A" and year "Y" give "T (A, Y)". The uri is appended for shareable items, and
     * a non-empty result is wrapped in the listening_to text. Without a title, only the uri is
     * used, or an empty string is returned.
     */
    private String buildTrackLabel(AudioItem item) {
        String label;

        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean haveArtist = (artist != null) && (artist.length() > 0);
            boolean haveAlbum = (album != null) && (album.length() > 0);
            boolean haveYear = (year != null) && (year.length() > 0);

            String labelSuffix = "";

            if (haveArtist || haveAlbum || haveYear) {
                labelSuffix = "(";

                if (haveArtist) {
                    labelSuffix += artist;

                    if (haveAlbum) {
                        labelSuffix += ", " + album;
                    }

                    if (haveYear) {
                        labelSuffix += ", " + year;
                    }
                } else {
                    if (haveAlbum) {
                        labelSuffix += album;

                        if (haveYear) {
                            labelSuffix += ", " + year;
                        }
                    } else {
                        if (haveYear) {
                            labelSuffix += year;
                        }
                    }
                }

                labelSuffix += ")";
            }

            String separator = "";

            if (labelSuffix.length() > 0) {
                separator = " ";
            }

            label = item.title + separator + labelSuffix;

            if (item.isRemote()) {
                separator = "";

                if (label.length() > 0) {
                    separator = " ";
                }

                label += separator + item.uri;
            }
        } else {
            String uri = "";

            if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
                uri = item.uri;
            }

            label = uri;
        }

        label = (label.length() > 0) ? getString(R.string.listening_to, label) : "";

        return label;
    }

    /**
     * Preferences file opened by name, separate from the per-activity file that holds the list
     * position.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.ZenbeRel.QiroaahMummarLengkap.AudioActivity", MODE_PRIVATE);

        return prefs;
    }

    /**
     * Returns the stored shuffle mode, or SEQUENTIAL when none is stored; a stored name that is
     * not a constant makes valueOf throw.
     */
    private Playlist.ShuffleMode savedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String shuffleModeString = prefs.getString(PREFS_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }

        return shuffleMode;
    }

    /**
     * Returns the stored repeat mode, or OFF when none is stored; a stored name that is not a
     * constant makes valueOf throw.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String repeatModeString = prefs.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }

        return repeatMode;
    }

    /**
     * Scrolls to the stored index, or to 0 when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt(STATE_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state and current index; commit writes synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            int listIndex = (firstItem != RecyclerView.NO_POSITION) ? firstItem : 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(STATE_LIST_INDEX, listIndex);

                    if (playlist != null) {
                        editor.putString(STATE_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(STATE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the item exists and clears the deferred flag.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);

            progressRunning = false;
        } else {
            // Start once the refresh menu item exists
            progressRunning = true;
        }
    }

    /**
     * Clearing progressRunning also cancels a spinner start still waiting for the menu.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressRunning = false;
    }

    /**
     * Publishes a playlist built with only name, source, modes and class name as the manager's
     * current one, then asks the manager to fill it from the four resource arrays and save it to
     * PLAYLIST_FILENAME. The answer comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223092.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio223092_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.name = "Audio223092/playlist_6";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.activityClassName = getClass().getName();

        Audio223092_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio223092_track_files);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio223092_track_titles);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio223092_track_descriptions);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio223092_track_types);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Looks up the seek bar on every call. When the service plays this playlist the bar is
     * enabled; if the track is prepared, its maximum, position, time labels and title follow the
     * service, and progressUpdater starts while playing. Otherwise everything resets to zero and
     * no_track.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    String progressText = "0:00";

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);

                        progressText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime(progressText);

                    int maximum = audioService.getDuration();

                    String maximumText = (maximum != -1) ? TimeFormatter.format(maximum) : "0:00";

                    setTotalTime(maximumText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Reinstalled on each call. A drag seeks only when the service plays this
                // playlist, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            String progressText = TimeFormatter.format(progress);

                            setCurrentTime(progressText);
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseVisibility(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Publishes the playlist as the manager's current one, then sends SAVE with the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223092.PlaylistManager.action.SAVE", null, this, Audio223092_PlaylistManager.class);

        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio223092_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Runs a cache sync once both the cache service and the playlist are there, unless one is
     * still running.
     */
    private void startCacheSync() {
        if ((audioCacheService != null) && (playlist != null) && ((cacheSyncTask == null) || (cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED))) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    // Brings the cache states of the playlist's items in line with the files on storage and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; the background work reads the activity's fields
         * through it.
         */
        Audio223092 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;

            // Needs the bound cache service. With an audio service, each track with a cache entry
            // is checked: a downloaded flag without its file clears the flag, and a DOWNLOADED
            // status without the flag gets the flag when the file exists or falls back to NONE.
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                boolean storageAvailable = CachePolicy.isCachingEnabled();
                boolean downloadAllowed = CachePolicy.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean playingThisPlaylist = currentPlaylist.matches(audioService.getPlaylist());
                    // When another playlist plays, tracks are compared against AudioItem.empty()
                    // instead of the playing item.
                    AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();

                    // The loop ends early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);

                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.matches(currentItem);

                            if (activity.audioCacheService.isItemAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    // Storage must allow caching and the file must exist for the
                                    // flag to stay.
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.status;

                                // Queued items download only when auto-download is on, and only
                                // cacheable items that are not live streams.
                                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!playingThisPlaylist || !isCurrent)) {
                                    // A PLAYING or STREAMING mark on a track that is not the
                                    // current one becomes STOPPED.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and unchanged otherwise. Example:
                            // a paused current track is set to PAUSED and changed becomes true.
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.CacheState newState;

                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }

                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the downloaded flags and DOWNLOADED statuses
                    // are reconciled.
                    int count = currentPlaylist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);

                        if (track != null) {
                            String uri = track.uri;

                            if (activity.audioCacheService.isItemAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
