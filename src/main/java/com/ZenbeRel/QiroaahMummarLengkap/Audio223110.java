/*
 * Shows one audio playlist with transport controls, while a bound AudioService plays it and an
 * AudioCacheService keeps downloaded copies. onCreate builds the playlist from resource arrays, or
 * asks the Audio223110_PlaylistManager service to load or expand it. That service answers with
 * local broadcasts, which PlaylistManagerReceiver turns into the shared queue field and hands to
 * the audio service. onStart binds both services and registers three receivers, and onStop undoes
 * each step. AudioServiceReceiver updates the seek bar, times, title and buttons only while the
 * service's playlist matches queue, and row context menus offer track info, ringtones, sharing and
 * cache actions.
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

import com.ZenbeRel.QiroaahMummarLengkap.AudioService.PlaybackState;
import com.ZenbeRel.QiroaahMummarLengkap.Playlist.RepeatMode;
import com.ZenbeRel.QiroaahMummarLengkap.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport buttons and as the row-click and row
 * context-menu listener for PlaylistAdapter. Button presses, row taps and long presses therefore
 * all arrive in methods of this class, which share the fields declared below.
 */
public class Audio223110 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Ids passed to the managed-dialog calls showDialog and removeDialog; onCreateDialog and
     * onPrepareDialog switch on them to build and fill the progress and track-info dialogs.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_PROGRESS_ID = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult recognises the user's
     * return from that screen by this value alone.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * The three ringtone codes serve at once as context-menu group ids, as runtime-permission
     * request codes and as the value kept in permissionRequestCode. setRingtoneWithPermission and
     * onRequestPermissionsResult map 1, 2 and 3 to RingtoneManager.TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 3;
    /**
     * Group ids for the share and track-info rows of the context menu. onCreateContextMenu here
     * adds only groups 1, 2, 3, 4 and 6; the numeric groups 11 to 19 handled in
     * onContextItemSelected are not added by it.
     */
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;

    /**
     * Name of the preference file that getPrefs opens for the shuffle and repeat modes. List
     * position, player state and current track go instead to the activity's own getPreferences
     * file, so the two groups of values live in different files.
     */
    private static final String SHARED_PREFERENCES_KEY = "com.ZenbeRel.QiroaahMummarLengkap.AudioActivity";
    /**
     * Keys for the enum names written by setShuffleMode and setRepeatMode and parsed back with
     * valueOf in savedShuffleMode and savedRepeatMode.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Keys used only in the getPreferences file, written by saveListPosition and, for the list
     * index, read by restoreListPosition.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate when the activity is
     * recreated, for example after rotation.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_STRING = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Extras of the launching intent; AutoPlayTrack is read only on a fresh start, never from a
     * recreated activity.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colours start equal and are replaced by applyTheme. The active colour tints the
     * transport controls and texts, and the inactive one the shuffle and repeat indicators while
     * they are off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several paths
     * compare it with the no_track string to decide whether a new title may overwrite it, and it
     * survives recreation through the bundle.
     */
    private String statusText;
    /**
     * serviceBound is set only by the connection callback, while bindRequested is set before each
     * bindService call, so onStart does not bind a second time while a connection is still
     * pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Filled from the binder in onServiceConnected and cleared in onDestroy; each use checks it
     * for null because it stays null until the connection arrives.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    /**
     * Set from the return value of bindService in onStart and again in onServiceConnected, so
     * onStop unbinds only when a bind actually started.
     */
    private boolean cacheBound;
    private LocalBroadcastManager broadcastManager;
    /**
     * All four features start enabled; onCreateContextMenu and onContextItemSelected consult them
     * before adding or acting on the matching menu rows.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Flipped by the blink timer on each tick, so the current-time label alternates between
     * visible and invisible while playback is paused.
     */
    private boolean timeVisible = false;
    /**
     * Created without a looper argument, so it posts to the thread that built the activity, the UI
     * thread; showTrackInfo and onPrepareDialog rely on this to touch dialogs from fetch
     * callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * True when Playlist.isExpandable says the track arrays must be expanded by the playlist
     * manager. It chooses between loading through the manager and building the list directly,
     * keeps the refresh item, and triggers the save in onStop and the reload in onRestart.
     */
    private boolean expandable;
    private boolean retained;
    /**
     * -1 means no track to start. The index comes from the launching intent and is consumed once,
     * by whichever of onServiceConnected and refreshList first has both queue and the service;
     * autoPlayFirst plays index 0 in the same two places.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirst;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's playlist. After onServiceConnected finds matching content in the service,
     * this field points to the service's own object, so changes made through one reference are
     * seen through the other.
     */
    private Playlist queue;
    private CacheStatus cacheStatus;
    /**
     * State of the track-info dialog, filled by showTrackInfo, drawn by onPrepareDialog and
     * carried across recreation through the bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * Holds the URI of the last live stream that returned no details; isNewHtml compares against
     * it. Declared volatile so a write on one thread is seen by reads on another.
     */
    volatile String lastHtml;
    private View trackInfoView;
    /**
     * pendingItem is the row whose details are being fetched and metadataTask the fetch itself.
     * pendingItem is saved in the bundle so a recreated activity knows a fetch was under way, and
     * showTrackInfo clears both once a result arrives.
     */
    AudioItem pendingItem;
    MetadataTask metadataTask;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * At most one sync runs at a time: startCacheSync starts a new task only when this one is
     * absent or finished, and onStop cancels it and sets it to null.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Drives the paused-state blink: each run shows or hides the current-time label and flips
     * timeVisible. It is started on Paused and stopped through stopBlinking, which leaves the
     * label visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * refreshItem is the action-bar refresh item, null before the menu is built or when the
     * playlist cannot be refreshed. progressPending keeps a progress request made before that item
     * existed so onCreateOptionsMenu can replay it, and needRefresh decides whether the item is
     * kept.
     */
    private MenuItem refreshItem;
    private boolean progressPending;
    private boolean needRefresh;
    /**
     * Resource id of the app name used as the fallback share text; -1 until onCreate resolves it
     * once.
     */
    int appId = -1;
    private static boolean firstRun = true;
    /**
     * Static, so every instance of this screen shares one checker for isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int rotation = -1;
    /**
     * Remember a ringtone request across the asynchronous permission dialog or system settings
     * screen. -1 in either means nothing is pending, and each completion or refusal path resets
     * both.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Connects to AudioService, adopts or supplies its playlist, and runs any pending auto-play
     * once the connection exists.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder iBinder) {

            // The binder is cast to ServiceBinder and the service taken from its serviceRef; the
            // null checks below cover the case where that reference yields nothing.
            audioService = (AudioService) ((ServiceBinder) iBinder)
                    .serviceRef.get();
            serviceBound = true;

            // Runs before the playlist handling, so the seek bar, times and buttons reflect the
            // service's current state even when this screen's queue has not been loaded yet.
            updateUIFromService();

            // Returning to a paused track of this playlist restarts the blinking time display,
            // just as a Paused broadcast would have done.
            if (audioService != null && isCurrentPlaylist()) {
                if (audioService.getState()
                        == PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Set Song Queue
            if (queue != null && audioService != null) {
                Playlist serviceQueue = audioService.getPlaylist();
                // An empty or missing service playlist receives this screen's queue. Otherwise the
                // service keeps its list, and queue adopts it only when the content matches, so a
                // different playlist already playing in the service is left alone.
                if (serviceQueue == null
                        || serviceQueue.size() == 0) {
                    audioService.setPlaylist(queue);
                    // Every setPlaylist in this class is followed by errorCount = 0, and where
                    // playback is set up anew, by setResumePending(false). Keep these calls together
                    // when adding new ones.
                    audioService.errorCount = 0;
                    audioService.setResumePending(false);
                } else {
                    // Adopting the service's object lets queue and the adapter show the service's
                    // current index and player state rather than those of a separate copy.
                    if (queue.matches(serviceQueue)) {
                        queue = serviceQueue;
                        audioService.errorCount = 0;
                        audioService.setResumePending(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceQueue);
                        }
                    }
                }

                // An explicit auto-play index wins over autoPlayFirst; both are cleared so a later
                // reconnection does not start the track again. Nothing plays here while queue is
                // still null; refreshList covers that case once the playlist arrives.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Indicators are redrawn from the saved modes, which getCurrentShuffleMode and
            // getCurrentRepeatMode read before any fallback to queue or the service.
            updateShuffleIcon(getCurrentShuffleMode());
            updateRepeatIcon(getCurrentRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only this flag is cleared; bindRequested stays set, so onStart does not bind again
            // until onStop has unbound and reset both flags.
            serviceBound = false;
        }
    };
    /**
     * Binds the cache service that stores downloaded tracks and their progress; a sync of the
     * queue against the cache starts as soon as it connects.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder)
                    .serviceRef.get();
            cacheBound = true;
            // The bound service is given the shared cache file name and this screen's own file
            // name, then a sync starts now that the service is available; startCacheSync still
            // waits for the queue if it is not loaded.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Audio223110_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Dropping cacheBound lets the next onStart bind the cache service again.
            cacheBound = false;
            cacheStatus = null;
        }
    };
    /**
     * Updates the seek bar and current time once, then reposts itself one second later for as long
     * as the service reports that it is playing, so the chain ends on its own when playback stops.
     * A position of -1 means the service has none, and the label then reads 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onItemClick(int position) {

        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is no longer
        // bound, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Every entry uses the row index as item id and the
     * action as group id, which is how onContextItemSelected recovers both. The ringtone row
     * appears only when hasCellular reports telephony, and nothing is added for an index outside
     * the queue.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {

        if (queue != null && queue.isValidIndex(index)) {
            AudioItem item = queue.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_GROUP_TRACK_INFO, index, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasCellular()) {
                menu.add(RINGTONE_TYPE_RINGTONE, index, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(RINGTONE_TYPE_NOTIFICATION, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(RINGTONE_TYPE_ALARM, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_GROUP_SHARE, index, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts, then adds the path for
     * streams. For example, title "Song" with no artist, album "Live" and year "1999" gives "Song
     * (Live, 1999)". With no artist, album or year, the title stands alone. A missing title falls
     * back to the path, without a stream suffix. Non-empty text passes through the listening_to
     * format string; empty text stays empty, so the callers fall back to the app name.
     */
    private String buildNowPlayingText(AudioItem item) {

        String nowPlaying = "";

        if (item != null) {

            String title = item.title;
            if (title != null && title.length() > 0) {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {

                    title += " (";

                    // Further examples: artist "A" with no album and year "2001" gives "Song (A,
                    // 2001)"; artist "A" with album "B" and no year gives "Song (A, B)".
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // For a remote item the URI follows the closing parenthesis after one space, as in
                // "Song (Live) <uri>".
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlaying = title;

            } else {
                // Without a title the URI is used alone, so a remote item's URI is not written
                // twice.
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        // The assembled text is placed into the listening_to string resource as its argument.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Runs a ringtone request once storage write permission is present. The code and row are
     * stored first because the answer comes later, through the explanation dialog or
     * onRequestPermissionsResult; the ringtone code itself is used as the permission request code
     * so that callback knows which type to set. With permission already granted the ringtone is
     * set at once and the stored values are cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {

        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user; the permission is requested
                // again once the user has confirmed.

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both buttons share this listener, so which selects the action:
                                // OK requests the permission using the stored code, and anything
                                // else drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio223110.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            // Dismissing the dialog with back or an outside touch also drops the
                            // pending request.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

        } else {

            // Permission has already been granted
            switch (requestCode) {
                // Maps this class's codes 1, 2 and 3 to the RingtoneManager type constants; any
                // other code does nothing but still clears the stored request below.
                case RINGTONE_TYPE_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case RINGTONE_TYPE_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case RINGTONE_TYPE_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. The answer returns as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast in PlaylistManagerReceiver, the latter
     * leading to expandPlaylist. Callers pass 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, or 0.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {

        Intent intent = new Intent(
                "com.ZenbeRel.QiroaahMummarLengkap.Audio223110.PlaylistManager.action.LOAD",
                null, this, Audio223110_PlaylistManager.class);
        intent.putExtra(
                "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME",
                "Audio223110_playlist.json");
        intent.putExtra(
                "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Stores fetched details and opens the track-info dialog. pendingItem and metadataTask are
     * cleared at once, so the progress dialog's cancel listener and onSaveInstanceState no longer
     * see a fetch in progress; the dialog work runs through handler on the UI thread.
     */
    void showTrackInfo(AudioItem item, TrackInfo2 info) {

        pendingItem = null;
        metadataTask = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(DIALOG_PROGRESS_ID);

                    String lineSeparator = System
                            .getProperty("line.separator");

                    // Without usable stream details only the track title is shown. Recording the
                    // URI makes isNewHtml reject the same stream later, so onPrepareDialog goes
                    // straight to this branch for it.
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                        // The stream gave nothing, so it isn't asked again.
                        lastHtml = item.uri;
                    } else {
                        // A non-empty song title goes below the track title after a blank line,
                        // for example "Radio X", an empty line, then "Song Y".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title
                                    + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds the stream block line by line: online or offline depending on
                        // whether streamStatus is non-zero, then current and unique listeners,
                        // peak listeners, maximum listeners and bitrate.
                        trackInfoShoutcast = getString(
                                info.streamStatus != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners,
                                info.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners,
                                info.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // only the title, the stream block and the description can appear for this
                    // dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Reset so the description opens scrolled to the top; showingTrackInfo tells
                    // onPrepareDialog to fill the dialog and onSaveInstanceState to keep it across
                    // recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                }

            });
        }
    }

    /**
     * Tints the shuffle indicator: active colour while shuffling, inactive otherwise. The SHUFFLE
     * case keeps whichever drawable is set, while the other cases set the shuffle drawable again
     * before tinting.
     */
    private void updateShuffleIcon(ShuffleMode mode) {

        // Update shuffle mode off indicator
        ImageButton imageView = (ImageButton) findViewById(
                R.id.indicator_shuffle);

        if (imageView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }

    /**
     * queue and the service's playlist may be the same object. The service list is shuffled only
     * when sameTracks reports a different one, so one list is not shuffled twice. The mode is
     * saved with commit(), which writes before returning.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {

        Playlist playlist = null;

        if (queue != null) {
            queue.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // This method reorders only for SHUFFLE; for SEQUENTIAL it only sets the mode
                // field on queue and on the service's playlist.
                queue.shuffle();
            }
        }

        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                if (queue != null) {
                    if (!playlist.sameTracks(queue)) {
                        playlist.shuffle();
                    }
                } else {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        // A null or empty message, as the menu items pass, changes the mode silently; the
        // indicator tap passes a message that appears as a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }

    }


    /**
     * Chooses drawable and tint: the single-track drawable for ONE_TRACK and the plain repeat
     * drawable otherwise, with the active colour for ONE_TRACK and ALL_TRACKS and the inactive one
     * for OFF.
     */
    private void updateRepeatIcon(RepeatMode mode) {

        // Update repeat mode indicator
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }

    /**
     * Applies a repeat mode to the service, the queue, the indicator and the preference file in
     * that order. Unlike shuffle, the service's playlist is not touched here; the service receives
     * the mode through its own setRepeatMode. commit writes before returning, so the mode is
     * stored before any toast appears.
     */
    private void setRepeatMode(RepeatMode mode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (queue != null) {
            queue.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same listener serves OK and Cancel, so it must switch on which; back or an outside touch
     * calls cancelListener instead of either button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel,
                        listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause: pause only when the player has started and the service
     * plays this screen's playlist. Both buttons are looked up lazily and cached in their fields.
     */
    private void updatePlayPauseButtons(boolean playerStarted) {

        boolean isPlaying = playerStarted && isCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Runs a cache sync once both the cache service and the queue are there, unless one is still
     * running.
     */
    private void startCacheSync() {
        // Called when the cache service connects and from refreshList, so whichever of the two
        // arrives second starts the sync; an unfinished task blocks a new one.
        if (cacheService != null && queue != null
                && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * A null URI never counts as new. Example: after a stream with URI U returned nothing,
     * lastHtml is U, so isNewHtml(U) is false and no second fetch is made for U.
     */
    private boolean isNewHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(lastHtml);
    }

    /**
     * Stores the request and asks the user to open the system screen that grants write-settings
     * access to this package. The return arrives in onActivityResult under REQUEST_WRITE_SETTINGS,
     * which resumes the stored request; refusing or cancelling clears it.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {

        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.ZenbeRel.QiroaahMummarLengkap"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's
     * current track and playback state when the service already plays it.
     */
    private void setCurrentPlaylist(Playlist playlist) {

        // With no service or no playlist nothing happens. When the service has no list yet, the
        // new playlist is handed over as it is, after the state copy below is skipped.
        if (audioService != null && playlist != null) {
            Playlist serviceQueue = audioService.getPlaylist();
            if (serviceQueue != null) {
                Playlist.prepareComparison();
                // Compared with the queue field, not the parameter. When they differ, the new
                // playlist is accepted only if its content matches the service's list; otherwise
                // the method returns and the service keeps its own list untouched.
                if (!serviceQueue.isSame(queue)) {
                    if (!serviceQueue.matches(playlist)) {
                        return;
                    }
                    // The service list's index is kept while it still points at the item the
                    // service is playing; otherwise that item is searched in the new playlist,
                    // first as an item and then by URI. Example: the service's index no longer
                    // matches its playing item, which sits at 5 in the new playlist, so 5 is
                    // applied; not found gives -1 and the playlist keeps its own index.
                    int index = serviceQueue.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceQueue.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state before the hand-over below.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
        }
    }

    /**
     * One Toast is created lazily and reused, so a second message replaces the text of the first
     * instead of queueing another toast.
     */
    private void showToast(String message) {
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

    /**
     * -1 derives the active colour from the theme's toolbar_theme attribute, keeping the old
     * colour if that attribute resolves to 0; any other value is taken as the colour itself, as
     * onToolbarSwatchReady passes its text colour. The inactive colour is the theme's secondary
     * text colour, with the active colour as its fallback argument.
     */
    private void applyTheme(int toolbarTheme) {

        if (toolbarTheme == -1) {
            // Attempt to set colors based on the system theme
            toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(
                        ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = toolbarTheme;
        }

        inactiveColor = activeColor;
        int inactiveTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (inactiveTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, inactiveTheme), activeColor);
        }

        // Update play icon color
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Update pause icon color
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Update track title color
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        // Update current time color
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        // Update previous icon color
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Update next icon color
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Update shuffle mode indicator color
        imageView = (ImageView) findViewById(
                R.id.indicator_shuffle);
        // Both indicators get the inactive colour here whatever their mode; the next
        // updateShuffleIcon or updateRepeatIcon call gives an active indicator its active colour
        // back.
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Update repeat mode indicator color
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Update total time color
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

    }

    /**
     * Checks run in this order: external storage mounted, a playlist present, a valid row, not a
     * live stream, and for a ringtone a device with telephony; the first failure shows a long
     * toast. On success SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {

        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();

        } else if (queue != null) {
            AudioItem item = null;

            if (queue.isValidIndex(trackIndex)) {
                item = queue.getItem(trackIndex);
            }

            if (item != null) {

                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                } else if (!hasCellular()
                        && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_ITEM",
                            item);
                    intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_FOLDER",
                            queue.folder);
                    intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);

                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) Audio223110.this
                    .findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Starts a row through the service. The index is set on queue even when no service is
     * connected, so the selection still moves; the adapter's item only confirms that the row
     * exists. The queue is handed to the service with its counters reset, then the play action
     * carries the index.
     */
    private void playTrack(int position) {

        if (queue != null) {
            queue.setCurrentIndex(position);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(queue);
                audioService.errorCount = 0;
                audioService.setResumePending(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", position);

                startService(intent);

                //Force an update of the time and title
                titleView = null;

                // Clearing titleView makes updateUIFromService rewrite the title from the service.
                // Without a live connection the same play intent is used to bind, and
                // onServiceConnected then refreshes the screen.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, serviceConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updateUIFromService();
                }
            }
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) Audio223110.this
                    .findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Names the sound type in toast text. Any type other than the three RingtoneManager constants
     * throws IllegalArgumentException, and the callers shown pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;

        switch(ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(resId);
    }

    /**
     * statusText is recorded before the view lookup, so the title is remembered and saved even
     * when the view is not present yet.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) Audio223110.this
                    .findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A playlist
     * holding only name, source, current modes and activity class is published through the
     * manager's static setter before the EXPAND intent starts; the intent names the arrays and the
     * file and asks for a save afterwards. The spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast calls stopProgress.
     */
    private void expandPlaylist() {

        Intent intent = new Intent(
                "com.ZenbeRel.QiroaahMummarLengkap.Audio223110.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio223110_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio223110/playlist_21";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getCurrentShuffleMode();
        builder.repeatMode = getCurrentRepeatMode();
        builder.activityClassName = getClass().getName();

        Audio223110_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(
                "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio223110_track_files);
        intent.putExtra(
                "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio223110_track_titles);
        intent.putExtra(
                "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio223110_track_descriptions
        );
        intent.putExtra(
                "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio223110_track_types
        );
        intent.putExtra(
                "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME",
                "Audio223110_playlist.json");
        intent.putExtra(
                "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        startProgress();
    }

    /**
     * Puts queue into the list, creating the adapter on first use, then restores the saved scroll
     * position and starts a cache sync. Pending auto-play starts only when the service is stopped,
     * or paused on different content, and is dropped otherwise. Example: paused on this same
     * playlist with autoPlayTrack 2, nothing starts and autoPlayTrack becomes -1.
     */
    private void refreshList() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter()==null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, queue,
                    R.layout.audio_list_row_audio223110));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(queue);
            }
        }

        restoreListPosition();
        startCacheSync();

        if (queue != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameContent
                        = queue.matches(
                        audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused()
                                && !sameContent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean sameContent
                        = queue.matches(
                        audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused()
                                && !sameContent)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Opens the named preference file for the shuffle and repeat modes; list position uses
     * getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(SHARED_PREFERENCES_KEY,
                Context.MODE_PRIVATE);
    }

    /**
     * Because savedRepeatMode returns OFF as its default whenever the preference file is
     * available, the queue and service fallbacks apply only when it returns null.
     */
    private RepeatMode getCurrentRepeatMode() {

        RepeatMode repeatMode = savedRepeatMode();

        if (repeatMode == null) {
            if (queue != null) {
                repeatMode = queue.repeatMode;
            } else if (audioService != null) {
                repeatMode
                        = audioService.getRepeatMode();

            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as for repeat: saved value, then queue, then service, then SEQUENTIAL; the saved
     * value defaults to SEQUENTIAL when no mode was stored.
     */
    private ShuffleMode getCurrentShuffleMode() {

        ShuffleMode shuffleMode = savedShuffleMode();

        if (shuffleMode == null) {
            if (queue != null) {
                shuffleMode = queue.shuffleMode;
            } else if (audioService != null) {
                shuffleMode
                        = audioService.getShuffleMode();

            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Returns the saved repeat mode, or null if the preferences are unavailable.
     */
    private RepeatMode savedRepeatMode() {

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key gives OFF; a stored text that is no RepeatMode name makes valueOf
            // throw IllegalArgumentException.
            return RepeatMode.valueOf(prefs.getString(REPEAT_MODE,
                            RepeatMode.OFF.name()));
        }

        return null;
    }

    /**
     * Returns the saved play mode, or null if the preferences are unavailable.
     */
    private ShuffleMode savedShuffleMode() {

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key gives SEQUENTIAL; a stored text that is no ShuffleMode name makes
            // valueOf throw IllegalArgumentException.
            return ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE,
                            ShuffleMode.SEQUENTIAL.name()));
        }

        return null;
    }

    /**
     * Reads the activity-scoped preference file written by saveListPosition; without a saved value
     * the list scrolls to row 0.
     */
    private void restoreListPosition() {

        int position = 0;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            position = prefs.getInt(LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, together with the
     * queue's player state and current index. commit writes synchronously before returning.
     */
    private void saveListPosition() {

        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, position);
                    if (queue != null) {
                        editor.putString(PLAYER_STATE, queue.playerState.name());
                        editor.putInt(CURRENT_TRACK,
                                queue.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }

    }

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
     * True only with a connected service whose playlist matches queue; most button, seek and
     * broadcast handling is gated on it.
     */
    private boolean isCurrentPlaylist() {
        return audioService != null && queue != null &&
                queue.matches(audioService.getPlaylist());
    }

    /**
     * From API 23 write-settings access is granted by the user in system settings and checked with
     * Settings.System.canWrite; earlier versions are treated as allowed.
     */
    private boolean canWriteSettings() {

        boolean result;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;

    }

    /**
     * A device counts as having telephony unless the TelephonyManager reports PHONE_TYPE_NONE; a
     * missing manager is treated as having it.
     */
    private boolean hasCellular() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * With a refresh item, its action view is expanded at once; otherwise progressPending keeps
     * the request so onCreateOptionsMenu can start it once the item exists.
     */
    private void startProgress() {
        boolean startTask = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startTask = false;
        }

        progressPending = startTask;
    }

    /**
     * Collapses the refresh item's action view if present and drops any deferred request.
     */
    private void stopProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressPending = false;
    }

    /**
     * Rebuilds the player area from the service. The seek bar is looked up each time because
     * onStop clears it. With no service or another playlist in it, everything resets to zero and
     * no_track; otherwise a prepared player gives the bar its duration as maximum, the position
     * and both times, and a playing one starts the once-a-second updates.
     */
    private void updateUIFromService() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null
                    || !isCurrentPlaylist()) {

                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when none is known or it still reads no_track, so
                    // an error text or a text from NOW_PLAYING_TEXT_CHANGED is kept.
                    if (titleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String currentTime;
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);

                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTotalTime(TimeFormatter.format(totalDuration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress,
                                                          boolean fromUser) {

                                // Only user drags count. The service seeks only while it plays
                                // this playlist, yet the label follows the thumb in either case.
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isCurrentPlaylist()) {
                                            audioService.seekTo(progress);
                                        }

                                        setCurrentTime(
                                                TimeFormatter.format(progress));
                                    }
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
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

    /**
     * Receives the playlist manager's results. For loaded and expanded playlists the new list
     * becomes queue with the saved modes, is reconciled with the service and shown; a missing
     * saved list leads to expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223110.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {

                // Decided before queue is replaced: the service gets the new list only if it has
                // none or still holds content matching the old queue, so a different playlist
                // playing in the service is left alone.
                boolean notifyService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(queue));

                // Read before queue changes, since their fallbacks consult queue.
                RepeatMode repeatMode = getCurrentRepeatMode();
                ShuffleMode shuffleMode = getCurrentShuffleMode();

                Playlist playlist = Audio223110_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {

                    queue = playlist;

                    queue.repeatMode = repeatMode;
                    queue.shuffleMode = shuffleMode;

                    // setCurrentPlaylist carries the service's current index and state into the
                    // new list before refreshList draws it.
                    setCurrentPlaylist(queue);

                    refreshList();

                    updateShuffleIcon(getCurrentShuffleMode());
                    updateRepeatIcon(getCurrentRepeatMode());

                    // The loaded list is written back through the manager; the expanded branch has
                    // no such call because expandPlaylist's intent already carries
                    // SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (notifyService) {
                        audioService.setPlaylist(queue);
                        audioService.errorCount = 0;
                    }

                    updateUIFromService();

                    // Paused playback of this list makes the time blink, just as the Paused
                    // broadcast does.
                    if (audioService != null && isCurrentPlaylist()) {
                        if (audioService.getState()
                                == PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }

            } else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {

                // Playlist not loaded, so expand it
                expandPlaylist();

            } else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223110.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                boolean notifyService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(queue));

                RepeatMode repeatMode = getCurrentRepeatMode();
                ShuffleMode shuffleMode = getCurrentShuffleMode();

                Playlist playlist = Audio223110_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {

                    queue = playlist;

                    queue.repeatMode = repeatMode;
                    queue.shuffleMode = shuffleMode;

                    setCurrentPlaylist(queue);

                    refreshList();

                    updateShuffleIcon(getCurrentShuffleMode());
                    updateRepeatIcon(getCurrentRepeatMode());

                    if (notifyService) {
                        audioService.setPlaylist(queue);
                        audioService.errorCount = 0;
                    }
                }

                // Runs whether or not the manager provided a playlist, so the spinner is collapsed
                // after any EXPANDED broadcast.
                stopProgress();

            } else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223110.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223110.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {

                String status = intent.getStringExtra(
                        "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status string that is no
                    // PlaylistStatus name; only ERROR_EXPANDING changes anything here.
                    PlaylistStatus result = PlaylistStatus.valueOf(status);
                    switch (result) {
                        case ERROR_EXPANDING:
                            stopProgress();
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
        }
    }

    /**
     * Applies the audio service's broadcasts to the player area. Everything is ignored unless the
     * service plays this screen's playlist, so playback of another list does not change these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isCurrentPlaylist()) {
                return;
            }

            if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent
                        .getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.STATE");
                intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE",
                        0);

                // stateName must be a PlaybackState name or valueOf throws. Preparing shows the
                // pause button and a zero position, Stopped resets the bar and clears the title,
                // Playing refreshes everything and Paused starts the blink; rows are redrawn after
                // any state.
                PlaybackState state = PlaybackState.valueOf(stateName);
                switch(state) {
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
                    case Stopped:

                        resetSeekBar();

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // A no_track title is left as it is; any other text is cleared when
                        // playback stops.
                        if (statusText != null
                                && !statusText
                                .equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:

                        updateUIFromService();

                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;
                    case Paused:

                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent
                            .getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }

            } else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // This local statusText shadows the field, while setTrackTitle below writes the
                // field. A missing or empty text shows no_track.
                String statusText = intent
                        .getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.NOW_PLAYING_TEXT");

                if (statusText != null && statusText.length() != 0) {
                    if (audioService != null) {
                        if (audioService.getState()
                                == PlaybackState.Stopped) {
                            if (Audio223110.this.statusText != null && !Audio223110.this.statusText
                                    .equals(getString(R.string.no_track))) {
                                //This stops this status from updating the 'No Track Selected'
                                statusText = "";
                            }
                        }
                    }
                } else {
                    statusText = getString(R.string.no_track);
                }

                setTrackTitle(statusText);

            } else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR".equals(action)) {
                String errorMessage = intent
                        .getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.ERROR_MESSAGE");
                // A missing message leaves the title unchanged; otherwise the error text replaces
                // it.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * The manager takes the playlist from its static setter, so queue is published before the SAVE
     * intent starts; the PLAYLIST_SAVED answer needs no action here.
     */
    private void savePlaylist() {

        Intent intent = new Intent(
                "com.ZenbeRel.QiroaahMummarLengkap.Audio223110.PlaylistManager.action.SAVE",
                null, this, Audio223110_PlaylistManager.class);
        intent.putExtra(
                "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME",
                "Audio223110_playlist.json");
        Audio223110_PlaylistManager.setCurrentPlaylist(queue);
        startService(intent);
    }

    /**
     * Does nothing until the time view has been found; otherwise the blinker stops and the label
     * is forced visible, since it may have been hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /* Activity Methods */

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The controls, listeners and list are set up before any playlist work because refreshList
        // needs recyclerView and layoutManager, and the saved bundle is read before the load so
        // its flags choose the load's age limit.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio223110_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The music controls come from a ViewStub; NO_ID as inflated id leaves the inflated
            // root with the id from its own layout.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set playButton and pauseButton click listeners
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

        // Set prev and next button click listener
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = AppNames.getAppNameResId(this);
        }

        // Restore data
        boolean showProgress = false;
        // A restored pending fetch sets showProgress, which makes the load below pass 0 instead of
        // one day.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                showProgress = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_STRING);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            expandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreating the activity does not
        // start the track a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        autoPlayFirst = false;

        // Build or load the playlist unless the playlist manager is already loading it
        if (!Audio223110_PlaylistManager.isLoadingOrExpanding(this)) {

            expandable = Playlist.isExpandable(this,
                    R.array.Audio223110_track_types,
                    R.array.Audio223110_track_files);

            if (expandable) {
                needRefresh = true;

                long maxAge = 0;
                if (!showingTrackInfo && !showProgress) {
                    // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the value stays 0 when the
                    // track-info dialog or a fetch was active before recreation.
                    maxAge = 24 * 60 * 60 * 1000;
                }

                loadPlaylist(maxAge);

            } else {
                // A playlist that needs no expansion is built synchronously from the four resource
                // arrays with the saved modes and shown at once, without the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.name = "Audio223110/playlist_21";
                builder = builder.fromResources(this,
                        R.array.Audio223110_track_files,
                        R.array.Audio223110_track_titles,
                        R.array.Audio223110_track_descriptions,
                        R.array.Audio223110_track_types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getCurrentShuffleMode();
                builder.repeatMode = getCurrentRepeatMode();
                builder.activityClassName = getClass().getName();

                queue = builder.build();

                refreshList();
            }
        } else {
            // On recreation the restored expandable and needRefresh values are kept; on a fresh
            // start they are computed here.
            if (savedInstanceState == null) {
                expandable = Playlist.isExpandable(this,
                        R.array.Audio223110_track_types,
                        R.array.Audio223110_track_files);
                needRefresh = expandable;
            }

            if (Audio223110_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // Display the volume control in the target Activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad, if there is one
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Initial colours come from the theme; onToolbarSwatchReady may apply a palette colour
        // later.
        applyTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        // Load the ad, if there is one
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    /**
     * Saves the list position on every pause, so restoreListPosition can scroll back after the
     * next refreshList.
     */
    @Override
    public void onPause() {

        super.onPause();

        saveListPosition();

        retained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * pendingItem is stored only while a fetch is running. The scroll offset is read live from the
     * dialog's scroll view so the restored dialog reopens at the same place.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD7_HTML, lastHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, expandable);
        outState.putString(STATUS_STRING, statusText);
    }

    /**
     * On return from the write-settings screen a stored ringtone request resumes if access is now
     * granted, continuing with the storage permission check; without access it is dropped. The
     * superclass still receives every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    setRingtoneWithPermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the ringtone code used by setRingtoneWithPermission, and the row comes
     * from permissionTrackIndex. Both stored values are cleared afterwards, whatever the result or
     * the code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_TYPE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case RINGTONE_TYPE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Only for expandable playlists: an EXPANDED status repeats the expansion and a SAVED status
     * reloads the file with a one-day limit; other statuses leave the playlist as it is.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (expandable) {

            AdHelper.reset();

            PlaylistStatus status = Audio223110_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(24 * 60 * 60 * 1000);
                }
            }
        }
    }

    /**
     * Binds the audio and cache services and registers the three local receivers, each only if not
     * already done, then refreshes the player area from whatever service reference is held.
     */
    @Override
    public void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(
                this);

        // bindRequested blocks a second bind while the first is pending; onStop clears it together
        // with serviceBound.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                    "com.ZenbeRel.QiroaahMummarLengkap.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService's return value tells whether a bind is under way; false leaves
            // cacheBound false so onStop does not unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered with LocalBroadcastManager, so only broadcasts sent through it
        // within this process arrive; the null checks keep each receiver from being registered
        // twice before onStop clears it.
        if (audioServiceReceiver == null) {

            // Get broadcast events related to audio
            IntentFilter filter = new IntentFilter(
                    "com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED");
            filter.addAction(
                    "com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                    "com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED");
            filter.addAction(
                    "com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED");
            filter.addAction(
                    "com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                        audioServiceReceiver, filter);
            }

        }

        if (setRingtoneReceiver == null) {

            // Get broadcast events related to setting ringtones
            IntentFilter filter = new IntentFilter(
                    "com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        setRingtoneReceiver, filter);
            }

        }

        if (playlistManagerReceiver == null) {

            // Get broadcast events related to the playlist manager
            IntentFilter filter = new IntentFilter(
                    "com.ZenbeRel.QiroaahMummarLengkap.Audio223110.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223110.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223110.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223110.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistManagerReceiver, filter);
            }

        }

        updateUIFromService();

    }

    /**
     * toolbar -1 leaves the controls' background unchanged; text goes to applyTheme, where -1
     * means derive colours from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbar, int text) {

        if (toolbar != -1) {
            toolbarColor = toolbar;

            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(text);
    }

    /**
     * Reverses onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding; the cache sync is cancelled; both services are unbound and all receivers
     * unregistered and set to null so onStart registers them again; the spinner is collapsed.
     */
    @Override
    public void onStop() {

        super.onStop();

        if (expandable && !Audio223110_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whenever a bind was requested, whether or not the connection completed.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(
                    audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(
                    setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(
                    playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so updateUIFromService and setTrackTitle look these views up again after the
        // next onStart.
        titleView = null;
        seekBar = null;

        stopProgress();
    }

    /**
     * Cancels a running metadata fetch, forgets the pending row and stops the blink timer before
     * the superclass tears the activity down.
     */
    @Override
    public void onDestroy() {

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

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

    /**
     * The refresh item is kept only when needRefresh is set, which onCreate does for expandable
     * playlists; a progress request made before the menu existed starts now that the item is
     * available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();

        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                startProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Runs each time the menu opens and checks the submenu items for the current modes:
     * shuffle_mode_off for SEQUENTIAL and shuffle_mode_on otherwise; repeat_mode_off when the mode
     * matches no case.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleMenuTitle = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuTitle != null) {
            SubMenu shuffleSubMenu = shuffleMenuTitle.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem subItem = shuffleSubMenu.findItem(
                        (getCurrentShuffleMode() == ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on));
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuTitle = menu.findItem(R.id.repeat_mode);
        if (repeatMenuTitle != null) {
            SubMenu repeatSubMenu = repeatMenuTitle.getSubMenu();
            if (repeatSubMenu != null) {
                MenuItem subItem;
                int itemId = R.id.repeat_mode_off;
                switch(getCurrentRepeatMode()) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                subItem = repeatSubMenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }

            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle presses on the action bar items
        boolean handled = true;

        switch (item.getItemId()) {
            // Share text prefers the service's now-playing text with a remote URI appended;
            // without a prepared service it is built from the queue's current item; if both give
            // nothing the app name fills the listening_to string.
            case R.id.share:

                String nowPlaying = "";

                if (audioService != null &&
                        audioService.isPrepared()) {

                    String statusText = audioService.getNowPlayingText();
                    if (statusText != null && statusText.length() > 0
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, statusText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }

                } else if (queue != null) {
                    // A current index of -1 leaves the text empty, so the app-name fallback below
                    // applies.
                    int currentTrack = queue.getCurrentIndex();
                    if (currentTrack != -1) {
                        nowPlaying = buildNowPlayingText(queue.getCurrentItem());
                    }
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppNames.getAppName(this, appId));
                }

                // A plain-text ACTION_SEND intent is started directly, without a chooser.
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;

            // handled becomes false after the mode is set, so the superclass also receives these
            // items.
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            // Without a queue the repeat items are passed on to the superclass unchanged.
            case R.id.repeat_mode_off:
                if (queue != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (queue != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (queue != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            // The scroll position is saved first so the list can return to it once the expanded
            // playlist is shown.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            default:
                handled = false;
                break;
        }

        // The superclass sees only the items not marked handled above.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio223110_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /* Implementation */

    @Override
    public void onClick(View view) {

        // Routes the transport buttons. Play hands queue to the service and plays its current
        // index, or index 0 without a queue. Previous and next go through the service only while
        // it plays this playlist; otherwise they only move the queue's index and redraw the rows,
        // starting no playback.
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(queue);
                    audioService.errorCount = 0;
                    Intent playIntent = new Intent(
                            audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX",
                            queue != null ? queue.getCurrentIndex() : 0);
                    playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE",
                            0);

                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isCurrentPlaylist()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(previousIntent);
                } else if (queue != null) {
                    queue.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

            } else if (viewId == R.id.next) {
                if (isCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (queue != null) {
                    queue.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
                if (getCurrentShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
                // step.
                switch (getCurrentRepeatMode()) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row index set by onCreateContextMenu and the group id the action. Each
     * handled group returns true; unknown groups and an id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int index = item.getItemId();

        if (index != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_GROUP_TRACK_INFO:
                    if (queue != null) {
                        AudioItem selectedItem = queue.getItem(index);
                        if (selectedItem != null) {
                            // Storing the row and showing the progress dialog is enough, since
                            // onPrepareDialog starts the fetch for pendingItem.
                            pendingItem = selectedItem;
                            showDialog(DIALOG_PROGRESS_ID);
                        }
                    }
                    break;
                case RINGTONE_TYPE_RINGTONE:
                    if (ringtoneEnabled) {
                        // With write-settings access the permission step follows directly; without
                        // it the settings screen is asked for first, and onActivityResult resumes
                        // with the same code and row.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(
                                    RINGTONE_TYPE_RINGTONE,
                                    index);
                        } else {
                            requestWriteSettings(
                                    RINGTONE_TYPE_RINGTONE,
                                    index);
                        }
                    }
                    break;
                case RINGTONE_TYPE_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(
                                    RINGTONE_TYPE_NOTIFICATION,
                                    index);
                        } else {
                            requestWriteSettings(
                                    RINGTONE_TYPE_NOTIFICATION,
                                    index);
                        }
                    }
                    break;
                case RINGTONE_TYPE_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(
                                    RINGTONE_TYPE_ALARM,
                                    index);
                        } else {
                            requestWriteSettings(
                                    RINGTONE_TYPE_ALARM,
                                    index);
                        }
                    }
                    break;
                case CONTEXT_GROUP_SHARE:
                    if (shareEnabled) {
                        // The share text comes from the selected row rather than the playing
                        // track; an empty result falls back to the app name.
                        Intent shareIntent = null;

                        if (queue != null) {
                            AudioItem selectedItem = queue.getItem(
                                    index);
                            if (selectedItem != null) {
                                String nowPlaying = buildNowPlayingText(
                                        selectedItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            AppNames.getAppName(this, appId));
                                }

                                shareIntent = new Intent(
                                        android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(
                                        android.content.Intent.EXTRA_TEXT,
                                        nowPlaying);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 11:
                    if (queue != null) {
                        AudioItem selectedItem = queue.getItem(index);

                        // Only cacheable, non-live items qualify. The play intent carries the row,
                        // the playlist id, the manager's action prefix, the title and a
                        // PendingIntent that reloads the playlist file; it is then wrapped in its
                        // own PendingIntent, with a separate request code from
                        // RequestCodes.next(), and given to the cache service as the download's
                        // auto-play action.
                        if (selectedItem != null && selectedItem.isCacheable()
                                && !selectedItem.type.isLiveStream()) {

                            int requestCode = RequestCodes.next();
                            Playlist playlist = queue;
                            String title = selectedItem.title;

                            Intent playIntent = new Intent(
                                    "com.ZenbeRel.QiroaahMummarLengkap.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX",
                                    index);
                            playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE",
                                    0);
                            if (playlist != null) {
                                playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            playIntent.putExtra(
                                    "com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio223110_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio223110_PlaylistManager.newLoadIntent(
                                    this,
                                    "Audio223110_playlist.json");

                            PendingIntent loadPendingIntent = PendingIntent.getService(
                                    this,
                                    RequestCodes.next(),
                                    loadIntent,
                                    0);

                            playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_LOAD_INTENT",
                                    loadPendingIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(
                                    this,
                                    requestCode,
                                    playIntent,
                                    0);

                            if (pendingIntent != null) {

                                // A bound cache service gets the download directly; otherwise the
                                // same request goes as a DOWNLOAD intent with the auto-play flag
                                // and the PendingIntent.
                                if (cacheService != null) {
                                    cacheService.downloadItem(selectedItem.uri, false,
                                            true, pendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent(
                                            "com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI",
                                            selectedItem.uri);
                                    cacheIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY",
                                            true);
                                    cacheIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(cacheIntent);

                                }

                                getEventName();
                                getActivityTitleForAnalytics();

                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    if (queue != null) {
                        AudioItem selectedItem = queue.getItem(index);

                        if (selectedItem != null && selectedItem.isCacheable()
                                && !selectedItem.type.isLiveStream()) {

                            // Same download without auto-play, directly through a bound service or
                            // by a DOWNLOAD intent.
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI",
                                        selectedItem.uri);
                                cacheIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY",
                                        false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling works only through a bound cache service; without one the request
                    // is ignored.
                    if (queue != null && cacheService != null) {
                        AudioItem selectedItem = queue.getItem(index);

                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }

                    }
                    break;

                case 14: //Play from here
                case 15:
                    // Both groups start the row through playTrack, which hands the queue to the
                    // service.
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause and stop act only when this queue is the service's list and
                    // isValidIndex accepts the index.
                    if (audioService != null
                            && queue != null
                            && queue.matches(
                            audioService.getPlaylist())
                            && queue.isValidIndex(index)) {

                        audioService.errorCount = 0;
                        audioService.setResumePending(false);
                        Intent pauseIntent
                                = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case 17: //Stop playing at this index
                    if (audioService != null
                            && queue != null
                            && queue.matches(
                            audioService.getPlaylist())
                            && queue.isValidIndex(index)) {

                        // The counters are reset as for pause, then the stop action goes to the
                        // service.
                        audioService.errorCount = 0;
                        audioService.setResumePending(false);
                        Intent stopIntent = new Intent(
                                audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);

                    }
                    break;

                case 18:
                    if (audioService != null && queue != null) {
                        // Resetting clears the track's saved progress in the cache. Rows are redrawn
                        // only if something was reset.
                        boolean playerReset = false;
                        // When the service plays this list and the row is valid, the player seeks
                        // to 0 and a bound cache zeroes the row's progress; in any other case only
                        // the cache reset happens, and only with a bound cache service.
                        if (queue.matches(
                                audioService.getPlaylist())
                                && queue.isValidIndex(index)) {

                            audioService.errorCount = 0;
                            audioService.setResumePending(false);

                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemProgress(queue.getItemUri(index),
                                        0);
                            }
                            playerReset = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(queue.getItemUri(index),
                                    0);
                            playerReset = true;
                        }

                        if (playerReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (queue != null) {
                        AudioItem selectedItem = queue.getItem(index);

                        if (selectedItem != null) {

                            // Deletion goes directly to a bound cache service, otherwise as a
                            // DELETE intent with the row's URI.
                            if (cacheService != null) {
                                cacheService.deleteItem(selectedItem.uri);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI",
                                        selectedItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Called once per id by the managed-dialog mechanism; removeDialog discards the instance, so
     * the next showDialog builds it afresh before onPrepareDialog fills it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {
            case DIALOG_PROGRESS_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(
                        R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {

                                // Cancelling stops the fetch, forgets the row and removes the
                                // dialog; with no task running the cancel only dismisses it.
                                if (metadataTask != null) {
                                    metadataTask.cancel(true);
                                    metadataTask = null;
                                    pendingItem = null;

                                    removeDialog(
                                            DIALOG_PROGRESS_ID);
                                }
                            }
                        });
                break;
            case DIALOG_TRACK_INFO_ID:
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info,
                        null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // OK and cancel both clear the flag, so onPrepareDialog
                                        // and onSaveInstanceState treat the dialog as closed.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {

                                    @Override
                                    public void onCancel(DialogInterface dialog) {

                                        showingTrackInfo = false;
                                    }
                                })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs on every showDialog. For the progress dialog it starts the fetch that suits the item
     * type; for the info dialog it fills every section and hides the empty ones.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_PROGRESS_ID:
                final AudioItem requestedItem = pendingItem;
                if (requestedItem != null) {

                    // Live streams are fetched with MetadataTask2 unless isNewHtml rejects the
                    // URI, in which case the dialog gets the empty result at once.
                    if (requestedItem.type.isLiveStream()) {
                        if (isNewHtml(requestedItem.uri)) {

                            pendingItem = requestedItem;

                            MetadataTask2 streamTask = new MetadataTask2(
                                    new Audio223110MetadataListener(this, requestedItem));
                            metadataTask = streamTask;

                            streamTask.execute(new String[]{requestedItem.uri});
                        } else {
                            showTrackInfo(requestedItem, TrackInfo2.empty());
                        }
                    } else {

                        pendingItem = requestedItem;

                        TrackInfoCallback fileListener = new Audio223110TrackInfoCallback(this, requestedItem);

                        // Assets are opened relative to the playlist folder. Example: folder
                        // "audio" and URI "a.mp3" open "audio/a.mp3"; a null or empty folder opens
                        // "a.mp3". When opening fails the fetch state is cleared and an
                        // Audio223110ShowTrackInfoTask is posted for the item.
                        if (requestedItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                            metadataTask = assetTask;
                            try {
                                String path = requestedItem.uri;
                                String folder = queue != null ? queue.folder : null;
                                String assetPath = folder != null && !"".equals(folder)
                                        ? folder + "/" + path : path;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Audio223110ShowTrackInfoTask(this, requestedItem));
                                }
                            }

                        } else {
                            // Any other item is read by FileMetadataTask from its URI; results
                            // come back through the callback created above.
                            FileMetadataTask fileTask = new FileMetadataTask(fileListener);
                            metadataTask = fileTask;
                            fileTask.execute(new String[]{requestedItem.uri});
                        }
                    }

                } else {
                    // With no pending item an Audio223110UnableTrackInfoTask is posted instead of
                    // a fetch.
                    if (handler != null) {
                        handler.post(new Audio223110UnableTrackInfoTask(this));
                    }

                }
                break;
            case DIALOG_TRACK_INFO_ID:
                // Filled only while showingTrackInfo is set and the view exists; each section's
                // heading, rule and text are shown or hidden together.
                if (showingTrackInfo && trackInfoView != null)
                {
                    // Track title
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Artist
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // SHOUTcast data
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied after layout by posting to the
                            // scroll view, and only when a description is present.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });

                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            break;
        }
    }

    /**
     * Reconciles cache records with the files on disk and with playback state, item by item, on a
     * background thread. The activity field must be set before execute. doInBackground reports
     * whether any record changed, and onPostExecute then redraws the rows unless the task was
     * cancelled, as onStop does.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Audio223110 activity;

        @Override
        protected Boolean doInBackground(Void... params) {

            boolean changed = false;
            Playlist queue = activity.queue;
            AudioService audioService = activity.audioService;

            if (queue != null && activity.cacheService != null) {

                // Both policies are read once per run, so a change during the run applies from the
                // next sync.
                boolean cachingOn = CachePolicy.isCachingEnabled();
                boolean autoDownloadOn = CachePolicy.isAutoDownloadEnabled();

                String uri;
                AudioItem item, currentItem;

                if (audioService != null) {

                    // Outside the service's playlist currentItem stays the empty placeholder, so
                    // only the service's own list supplies a real current item.
                    boolean isSameQueue = queue.matches(
                            audioService.getPlaylist());

                    currentItem = AudioItem.empty();
                    if (isSameQueue) {
                        currentItem = audioService.getCurrentItem();
                    }

                    int count = queue.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        item = queue.getItem(i);

                        if (item != null) {
                            uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);

                            if (activity.cacheService.isItemAvailable(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // A record flagged downloaded loses the flag when caching is off
                                // or its file is missing. A record in DOWNLOADED state drops to
                                // NONE for the same reasons or gets the flag set, and counts as a
                                // change either way.
                                if (cacheItem.downloaded) {
                                    // This item must be cached
                                    boolean cacheFileExists = cachingOn && activity.cacheService != null &&
                                            cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getItemPath(
                                                    cacheItem.fileName))
                                            .exists();
                                    if (!cacheFileExists) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status ==
                                        CacheItem.CacheState.DOWNLOADED) {

                                    // This state should only be set if the cache file exists
                                    if (!cachingOn || activity.cacheService == null ||
                                            cacheItem.fileName == null
                                            || cacheItem.fileName.length() == 0
                                            || ! (new File(activity.cacheService.getItemPath(
                                                    cacheItem.fileName))
                                            .exists())) {
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    } else {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState itemState = cacheItem.status;
                                // Queued items are downloaded when auto-download is on; an item
                                // marked PLAYING or STREAMING that is not the service's current
                                // item of this playlist is set to STOPPED.
                                if (autoDownloadOn && itemState ==
                                        CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if (itemState == CacheItem.CacheState.PLAYING ||
                                        itemState == CacheItem.CacheState.STREAMING) {

                                    if (!isSameQueue || !isCurrentItem) {
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item's state follows the player whether or not it has a
                            // cache record: STREAMING or PLAYING while playing, PAUSED while
                            // paused.
                            if (isSameQueue && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; downloads and play states are
                    // left untouched.
                    int count = queue.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        item = queue.getItem(i);

                        if (item != null) {
                            uri = item.uri;
                            if (activity.cacheService.isItemAvailable(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    // This item must be cached
                                    boolean cacheFileExists = cachingOn &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getItemPath(
                                                    cacheItem.fileName))
                                            .exists();
                                    if (!cacheFileExists) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status ==
                                        CacheItem.CacheState.DOWNLOADED) {

                                    // This state should only be set if the cache file exists
                                    if (!cachingOn || activity.cacheService == null ||
                                            cacheItem.fileName == null
                                            || cacheItem.fileName.length() == 0
                                            || ! (new File(activity.cacheService.getItemPath(
                                                    cacheItem.fileName))
                                            .exists())) {
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    } else {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // Redraws only after a change and only if the task was not cancelled, since onStop
            // cancels it when the activity stops.
            if (!isCancelled() && result && activity.recyclerView != null) {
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
