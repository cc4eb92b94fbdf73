/*
 * Shows one playlist of audio tracks in a list, with a transport bar (play, pause, previous, next,
 * shuffle, repeat, seek bar), and drives playback by binding to AudioService and sending it action
 * intents. The playlist is either built straight from resource arrays or, when expandable, loaded,
 * expanded and saved by the Audio223101_PlaylistManager service, which answers through local
 * broadcasts that PlaylistManagerReceiver handles. A bound AudioCacheService keeps per-track
 * download state, and CacheSyncTask reconciles that state with the playlist and the service's
 * playback state in the background. A long press on a track offers ringtone, notification and
 * alarm sounds (through SetRingtoneService, after the write-settings and storage permission
 * steps), sharing and a track info dialog filled by background metadata tasks. Service bindings
 * and broadcast receivers are set up in onStart and released in onStop, while shuffle and repeat
 * modes persist in a shared preferences file.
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

public class Audio223101 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the "material"
     * parent can be navigated to.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Stays -1 until onCreate resolves it with AppNames.getAppNameResId; the share actions pass it
     * to AppNames.getAppName to name the app in the fallback share text.
     */
    int themeId = -1;
    private int toolbarColor;
    /**
     * Placeholder tint for the main transport icons and time texts; applyThemeColors replaces it
     * from the toolbar theme or from the swatch text colour, and secondaryColor is then derived
     * from it.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * When false, onCreateOptionsMenu removes the share item from the options menu instead of
     * pinning it to the toolbar.
     */
    private boolean showShareAction = true;
    /**
     * Keeps the refresh menu item only for expandable playlists; it is saved and restored with the
     * instance state so the menu looks the same after recreation.
     */
    private boolean needRefreshAction = false;
    /**
     * Set when the refresh animation was asked for before the menu existed; onCreateOptionsMenu
     * starts the animation once refreshItem has been found.
     */
    private boolean progressPending = false;
    /**
     * Null until the options menu is built, and also null when the refresh item was removed, in
     * which case refresh animations are only recorded as pending.
     */
    private MenuItem refreshItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's own playlist. It can be swapped for the service's instance in
     * onServiceConnected or for the manager's loaded or expanded playlist in
     * PlaylistManagerReceiver, so other code must not hold on to an old reference.
     */
    private Playlist playlist;
    /**
     * At most one sync runs at a time; startCacheSync starts a new one only when this is null or
     * finished, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set from bindService's return value in onStart, so it can be true before onServiceConnected
     * has supplied audioCacheService; code that needs the service checks audioCacheService itself.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * -1 in pendingRequest and pendingPosition means no sound request is waiting for a permission
     * result.
     */
    private int pendingRequest = -1;
    /**
     * Both fields are set together by requestWriteSettings and handleStorageRequest;
     * pendingRequest holds 1, 2 or 3 (ringtone, notification, alarm) and also serves as the
     * runtime permission request code.
     */
    private int pendingPosition = -1;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused by showToast so a new shuffle or repeat message replaces the one on
     * screen instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested marks a bindService
     * call still waiting; together they stop onStart from binding twice and tell onStop whether
     * unbindService is due.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Null until the player connection delivers it and cleared again in onDestroy, so every use is
     * guarded by a null check.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private CacheStatus cacheStatus;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * True when the playlist comes from the playlist manager service rather than directly from the
     * resource arrays; it decides whether onStop saves the playlist and whether onRestart reloads
     * it.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the audio service are ready; cleared
     * after the play attempt in onServiceConnected or refreshPlaylistView.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * The views below are looked up lazily by their setters; onStop clears titleView and seekBar
     * so the next use looks them up again.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The content view of track info dialog 2, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the description area, saved with the instance state and applied
     * after the dialog text is laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the texts shown in dialog 2; setTrackInfo fills them and they are
     * restored from saved state, and any that is null or empty hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 is on screen; its OK and cancel handlers clear it, and onCreate uses it
     * to force a fresh playlist load.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched; non-null means a fetch is in progress, and it is saved
     * as a parcelable so a recreated activity knows a fetch was interrupted.
     */
    AudioItem infoItem;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    MetadataTask metadataTask;
    /**
     * Saved as "LastBad7Html"; a live stream whose uri equals this value skips the metadata fetch
     * and shows empty info instead.
     */
    volatile String lastBadHtml;
    private int rotation = -1;
    /**
     * Track index taken from the "AutoPlayTrack" intent extra on first creation only; -1 means no
     * specific track, and it is reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    /**
     * Mirrors the text last given to setTrackTitle, so the title survives recreation and can be
     * compared with the no_track string.
     */
    private String statusText;
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the main thread where views and
     * dialogs may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips the elapsed-time text between visible and invisible, which makes it flash
     * while playback is paused; stopBlinking leaves it visible.
     */
    private final BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once per second to move the seek bar and elapsed time; it reposts itself
     * only while the service reports playing, so it stops by itself after a pause or stop and
     * refreshPlaybackUi restarts it.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getCurrentPosition();
                    // The service reports -1 when it has no position, which is shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    /**
     * Receives the AudioService binding; on connect it shares one playlist between activity and
     * service and carries out any pending auto-play.
     */
    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service whose get() result may be null, so
            // later steps check audioService again.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            // A paused track of this playlist shows a blinking time from the moment the activity
            // reconnects.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If the service already holds a non-empty playlist matching ours, the activity adopts
            // the service's instance so both share current index and state; if the service's
            // playlist is null or empty, ours is handed over. A non-empty, non-matching service
            // playlist leaves both untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setResumePending(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setResumePending(false);
                }

                // Handle auto-play for specific track if requested
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Points the cache service at the shared "audio_cache.dat" file and merges in the
            // entries of this activity's own cache file before the first sync.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audio223101_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheStatus = null;
        }
    };

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row that is no longer in the adapter, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        String eventName = getEventName();
        String label = getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    // Track info is offered only when the item exists; the other entries depend on
                    // their allowed flags, and the ringtone entry also needs a phone-capable
                    // device.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed) {
                    if (hasPhoneService()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationAllowed) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio223101_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount or missing storage makes the ringtone actions
     * show the no-external-storage message.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * getPhoneType returns 0 (PHONE_TYPE_NONE) on devices without telephony, which hides and
     * blocks the ringtone option; a missing TelephonyManager is treated as a phone being present.
     */
    private boolean hasPhoneService() {
        boolean reachable;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != 0) {
            reachable = true;
        }
        else {
            reachable = false;
        }

        return reachable;
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so only newer versions
     * ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean allowed;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        else {
            allowed = true;
        }

        return allowed;
    }

    /**
     * First step of the ringtone flow when the app may not yet write system settings: the request
     * is remembered, and a confirm dialog either opens the system write-settings screen or clears
     * the request.
     */
    private void requestWriteSettings(final int type, int position) {
        pendingRequest = type;
        pendingPosition = position;

        String requestText = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener action = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Ask for permission
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri has to name this app so the settings screen shows its
                        // toggle.
                        permissionIntent.setData(Uri.parse("package:com.ZenbeRel.QiroaahMummarLengkap"));
                        // Request code 50 is what onActivityResult looks for to resume the
                        // request.
                        startActivityForResult(permissionIntent, 50);

                        // onActivityResult() will be called after user
                        // decides whether to allow or deny the request. If
                        // allowed, handleStorageRequest() will be called
                        // again to handle the request.

                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequest = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelAction = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequest = -1;
                pendingPosition = -1;
            }
        };

        showConfirmDialog(requestText, action, cancelAction);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequest != -1 && pendingPosition != -1) {
                    handleStorageRequest(pendingRequest, pendingPosition);
                }
            }
            else {
                // User denied the request.
                pendingRequest = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of the ringtone flow. With storage permission granted the sound is queued at
     * once; otherwise the system request is made with the type (1 to 3) as request code,
     * optionally after a rationale dialog, and onRequestPermissionsResult finishes the job with
     * pendingPosition.
     */
    private void handleStorageRequest(final int type, int position) {
        pendingRequest = type;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // A rationale dialog comes first when the system says the user has declined before;
            // its positive button sends the same request, using pendingRequest as the code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String requestText = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener action = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Ask for permission
                                ActivityCompat.requestPermissions(Audio223101.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequest);

                                // onRequestPermissionsResult() will be called
                                // after user decides whether to allow or deny
                                // the request.

                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequest = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelAction = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingPosition = -1;
                    }
                };

                showConfirmDialog(requestText, action, cancelAction);
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);

                // onRequestPermissionsResult() will be called after user
                // decides whether to allow or deny the request.
            }
        }
        else {
            // Permission is already available.
            switch (type) {
                case 1:
                    queueRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    queueRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    queueRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequest = -1;
            pendingPosition = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    queueRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    queueRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    queueRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequest = -1;
        pendingPosition = -1;
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid index, a non-live item and phone
     * support for ringtones, showing a toast for the first check that fails; only then is
     * SetRingtoneService started with the item, the playlist folder and the type.
     */
    private void queueRingtoneOrSound(int position, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Only ringtones need a phone: on a device without telephony, TYPE_ALARM
                        // and TYPE_NOTIFICATION still go ahead while TYPE_RINGTONE shows the wifi
                        // message.
                        if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to the word used in messages; any type other than the three
     * handled ones throws IllegalArgumentException, so callers must pass only those.
     */
    private String getTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                // Play hands the activity's playlist to the service first, so play always starts
                // this list at its current index (0 when there is no playlist).
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;

                    Intent startIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    startIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", trackIndex);
                    startIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
                    startService(startIntent);

                    String eventName = getEventName();
                    String label = getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (viewId == R.id.prev) {
                // When the service holds this playlist the service moves to the previous track;
                // otherwise only the local current index moves and the list is redrawn, without
                // starting playback.
                if (isCurrentPlaylistPlaying()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(previousIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next) {
                // Same split as previous: the service skips when it holds this playlist, otherwise
                // the local index advances with a MANUAL reason and nothing plays.
                if (isCurrentPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
                // to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String shuffleOnMsg = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, shuffleOnMsg);
                }
                else {
                    String shuffleOffMsg = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, shuffleOffMsg);
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                String repeatMsg;
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        // One Track
                        repeatMsg = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, repeatMsg);
                        break;
                    case ONE_TRACK:
                        // All Tracks
                        repeatMsg = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, repeatMsg);
                        break;
                    case ALL_TRACKS:
                        // Off
                        repeatMsg = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, repeatMsg);
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;

        final int id = item.getItemId();

        if (id != -1) {
            String eventName;
            String label;

            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneAllowed) {
                        // Ringtone-type actions (groups 1 to 3) first need write-settings access,
                        // then storage permission; each step resumes the next one when granted.
                        if (canWriteSettings()) {
                            handleStorageRequest(1, id);
                        }
                        else {
                            requestWriteSettings(1, id);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            handleStorageRequest(2, id);
                        }
                        else {
                            requestWriteSettings(2, id);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            handleStorageRequest(3, id);
                        }
                        else {
                            requestWriteSettings(3, id);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent sendIntent = null;
                        int errMsgId;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                String shareText;
                                // An item whose text comes out empty is shared as the generic
                                // listening_to text with the app name.
                                if (nowPlayingText.length() == 0) {
                                    String listeningTo = getString(R.string.listening_to,
                                            AppNames.getAppName(Audio223101.this, themeId));
                                    shareText = listeningTo;
                                }
                                else {
                                    shareText = nowPlayingText;
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                errMsgId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, errMsgId, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            errMsgId = R.string.error_no_playlist;
                            Toast.makeText(this, errMsgId, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // Remembers the item and shows progress dialog 3; onPrepareDialog for
                            // that dialog starts the actual fetch.
                            infoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Downloads a remote, non-live track and plays it when done. The play intent
                    // carries the track index, playlist id, manager prefix, title and a
                    // PendingIntent that reloads the playlist file, so the service can play even
                    // after this activity is gone.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isRemote()
                                && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from RequestCodes.next,
                            // because PendingIntents that differ only in extras would otherwise be
                            // treated as the same one.
                            final int requestCode = RequestCodes.next();

                            Playlist playlistReference = playlist;
                            String autoPlayTitle = audioItem.title;
                            Intent playIntent = new Intent(
                                    "com.ZenbeRel.QiroaahMummarLengkap.audio.action.PLAY", null, this,
                                    AudioService.class);
                            playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);

                            if (playlistReference != null) {
                                playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_ID",
                                        playlistReference.id);
                            }
                            String prefix = Audio223101_PlaylistManager.getActionPrefix();
                            playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_MANAGER_PREFIX",
                                    prefix);

                            if (autoPlayTitle != null && !(autoPlayTitle.isEmpty())) {
                                playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TITLE",
                                        autoPlayTitle);
                            }

                            Intent playlistLoadIntent = Audio223101_PlaylistManager.createLoadIntent(this,
                                    "Audio223101_playlist.json");
                            int playlistLoadRequestCode = RequestCodes.next();
                            PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this,
                                    playlistLoadRequestCode, playlistLoadIntent, 0);

                            playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_LOAD_INTENT",
                                    playlistLoadPendingIntent);
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode,
                                    playIntent, 0);

                            // Download the file in the background and auto-play it when done.
                            if (autoPlayIntent != null) {
                                // Without a bound cache service the download is requested by a
                                // DOWNLOAD intent with the autoplay intent attached; with one,
                                // downloadItem is called directly.
                                if (audioCacheService == null) {
                                    Intent serviceIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI",
                                            audioItem.uri);
                                    serviceIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY",
                                            true);
                                    serviceIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY_INTENT",
                                            autoPlayIntent);
                                    startService(serviceIntent);
                                }
                                else {
                                    audioCacheService.downloadItem(audioItem.uri, false, true, autoPlayIntent);
                                }

                                eventName = getEventName();
                                label = getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // Download-only variant of the case above: remote, non-live items only, and
                    // AUTOPLAY is false.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isRemote()
                                && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent serviceIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI",
                                        audioItem.uri);
                                serviceIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY",
                                        false);
                                startService(serviceIntent);
                            }
                            else {
                                audioCacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null) {
                        // Cancelling needs the bound cache service; there is no intent fallback
                        // here.
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(id);

                    eventName = getEventName();
                    label = getActivityTitleForAnalytics();
                    break;
                case 16: // Pause
                    // Pause and stop act only when the chosen row is the current track of a
                    // service playlist matching this one; a press on another row is silently
                    // ignored.
                    if (audioService != null
                            && playlist != null) {
                        boolean isCurrentlyPlaying = (playlist.matches(
                                audioService.getPlaylist())
                                && playlist.isCurrentIndex(id));
                        if (isCurrentlyPlaying) {
                            audioService.errorCount = 0;
                            audioService.setResumePending(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17: // Stop
                    if (audioService != null
                            && playlist != null) {
                        boolean isCurrentlyPlaying = (playlist.matches(
                                audioService.getPlaylist())
                                && playlist.isCurrentIndex(id));
                        if (isCurrentlyPlaying) {
                            audioService.errorCount = 0;
                            audioService.setResumePending(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case 18:
                    // Restarts a track from the beginning: for the current track the service seeks
                    // to 0, and in both cases the saved progress is set to 0 when the cache
                    // service is bound. The list is redrawn only if something changed.
                    if (audioService != null
                            && playlist != null) {
                        boolean isCurrentlyPlaying = (playlist.matches(
                                audioService.getPlaylist())
                                && playlist.isCurrentIndex(id));
                        boolean changed = false;
                        if (isCurrentlyPlaying) {
                            audioService.errorCount = 0;
                            audioService.setResumePending(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(id), 0);
                            }
                            changed = true;
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(id), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // Deleting a cached file works through a DELETE intent when the cache
                            // service is not bound yet.
                            if (audioCacheService == null) {
                                Intent serviceIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI",
                                        audioItem.uri);
                                startService(serviceIntent);
                            }
                            else {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    return result;
            }
            result = true;
        }
        else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean gettingTrackInfo;

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio223101_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout, which
            // later findViewById calls rely on.
            stub.setInflatedId(-1);
            View controlView = stub.inflate();

            if (controlView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // The layout must contain the recycler view; it is used without a null check here and in
        // several later methods.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppNames.getAppNameResId(this);
        }

        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved infoItem means an info fetch was interrupted; this forces the playlist to be
            // reloaded below with a max age of 0.
            infoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (infoItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreating the activity does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Nothing new is started while the manager is still loading or expanding; its result comes
        // by broadcast instead.
        if (!(Audio223101_PlaylistManager.isLoadingOrExpanding(this))) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio223101_track_types,
                    R.array.Audio223101_track_files
            );

            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAge;
                // 86400000 ms is 24 * 60 * 60 * 1000, one day; while track info is showing or
                // being fetched the max age is 0 instead.
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0L;
                }
                else {
                    maxAge = 86400000L;
                }
                startPlaylistLoad(maxAge);
            }
            else {
                // Create a new playlist.
                Playlist.PlaylistBuilder playlistBuilder
                        = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Audio223101/playlist_14";
                Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.fromResources(
                        this,
                        R.array.Audio223101_track_files,
                        R.array.Audio223101_track_titles,
                        R.array.Audio223101_track_descriptions,
                        R.array.Audio223101_track_types
                );
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Random/sequential playback setting
                tracksBuilder.shuffleMode = getShuffleMode();
                // Repeat playback setting
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.activityClassName = getClass().getName();
                playlist = tracksBuilder.build();

                refreshPlaylistView();
            }
        }
        else {
            // While the manager is busy, expandability is recomputed only on a fresh start; a
            // restored activity keeps its saved flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio223101_track_types,
                        R.array.Audio223101_track_files
                );
                needRefreshAction = playlistExpandable;
            }

            if (Audio223101_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                View v = inflater.inflate(R.layout.audio_track_info, null);
                trackInfoView = v;

                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(v)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            case 3: {
                ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                final ProgressDialog pd = progDialog;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the fetch and removes dialog 3 so it is built anew for
                        // the next request, but only when a task is actually running.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            infoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Replace icon.
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Only the metadata task is cancelled and the blink timer stopped here. Service unbinding and
     * receiver removal happen in onStop.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        infoItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved before expanding, and refreshPlaylistView restores it
                // when the expanded playlist arrives.
                saveListPosition();
                startPlaylistExpand();

                String eventName = getEventName();
                String label = getActivityTitleForAnalytics();

                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            case R.id.share:
                String nowPlaying = "";
                // With a prepared service the share text is the service's now-playing text plus
                // the uri of a remote item, and the no_track placeholder is never shared;
                // otherwise the local current item is described.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !(trackTitle.equals(
                            getString(R.string.no_track)))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem player1Item
                            = audioService.getCurrentItem();
                    if (player1Item != null) {
                        if (player1Item.isRemote()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }
                            nowPlaying
                                    += player1Item.uri;
                        }
                    }
                }
                else {
                    if (playlist != null
                            && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();

                        nowPlaying = buildNowPlayingText(audioItem);
                    }
                }

                String shareText;
                if (nowPlaying.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppNames.getAppName(Audio223101.this, themeId));
                }
                else {
                    shareText = nowPlaying;
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);

                result = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                result = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                result = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                else {
                    result = false;
                }
                break;
            default:
                result = false;
                break;
        }

        boolean superResult = false;
        if (!result) {
            superResult = super.onOptionsItemSelected(item);
        }

        return (result || superResult);
    }

    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View v;

                // Set Title heading.
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String value = "";
                    if (trackInfoTitle != null
                            && trackInfoTitle.length() > 0) {
                        value = trackInfoTitle;
                    }
                    else {
                        value = getString(R.string.track_has_no_title);
                    }
                    textView.setText(value);
                }

                // Set Artist heading.
                View trackInfoArtistHeading
                        = trackInfoView.findViewById(R.id.artist_heading);
                View trackInfoArtistLine
                        = trackInfoView.findViewById(R.id.artist_line);
                TextView trackInfoArtistTextView
                        = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null
                        && trackInfoArtist.length() > 0) {
                    v = trackInfoArtistHeading;
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    v = trackInfoArtistLine;
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoArtistTextView != null) {
                        trackInfoArtistTextView.setText(trackInfoArtist);
                        trackInfoArtistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    v = trackInfoArtistHeading;
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    v = trackInfoArtistLine;
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (trackInfoArtistTextView != null) {
                        trackInfoArtistTextView.setVisibility(View.GONE);
                    }
                }

                // Set Album heading.
                View trackInfoAlbumHeading
                        = trackInfoView.findViewById(R.id.album_heading);
                View trackInfoAlbumLine
                        = trackInfoView.findViewById(R.id.album_line);
                TextView trackInfoAlbumTextView
                        = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null
                        && trackInfoAlbum.length() > 0) {
                    v = trackInfoAlbumHeading;
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    v = trackInfoAlbumLine;
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoAlbumTextView != null) {
                        trackInfoAlbumTextView.setText(trackInfoAlbum);
                        trackInfoAlbumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    v = trackInfoAlbumHeading;
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    v = trackInfoAlbumLine;
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (trackInfoAlbumTextView != null) {
                        trackInfoAlbumTextView.setVisibility(View.GONE);
                    }
                }

                // Set Year heading.
                View trackInfoYearHeading
                        = trackInfoView.findViewById(R.id.year_heading);
                View trackInfoYearLine
                        = trackInfoView.findViewById(R.id.year_line);
                TextView trackInfoYearTextView
                        = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null
                        && trackInfoYear.length() > 0) {
                    v = trackInfoYearHeading;
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    v = trackInfoYearLine;
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoYearTextView != null) {
                        trackInfoYearTextView.setText(trackInfoYear);
                        trackInfoYearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    v = trackInfoYearHeading;
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    v = trackInfoYearLine;
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (trackInfoYearTextView != null) {
                        trackInfoYearTextView.setVisibility(View.GONE);
                    }
                }

                // Set shoutcast section.
                View trackInfoShoutcastHeading
                        = trackInfoView.findViewById(R.id.shoutcast_heading);
                View trackInfoShoutcastLine
                        = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView trackInfoShoutcastTextView
                        = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0) {
                    v = trackInfoShoutcastHeading;
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    v = trackInfoShoutcastLine;
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoShoutcastTextView != null) {
                        trackInfoShoutcastTextView.setText(trackInfoShoutcast);
                        trackInfoShoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    v = trackInfoShoutcastHeading;
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    v = trackInfoShoutcastLine;
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (trackInfoShoutcastTextView != null) {
                        trackInfoShoutcastTextView.setVisibility(View.GONE);
                    }
                }

                // Set Description section.
                View trackInfoDescriptionHeading
                        = trackInfoView.findViewById(R.id.description_heading);
                View trackInfoDescriptionLine
                        = trackInfoView.findViewById(R.id.description_line);
                TextView trackInfoDescriptionTextView
                        = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    v = trackInfoDescriptionHeading;
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    v = trackInfoDescriptionLine;
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoDescriptionTextView != null) {
                        trackInfoDescriptionTextView.setText(trackInfoDescription);
                        trackInfoDescriptionTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView
                                = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the new description has been
                            // laid out; before that the scroll view has no height to scroll into.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    v = trackInfoDescriptionHeading;
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    v = trackInfoDescriptionLine;
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (trackInfoDescriptionTextView != null) {
                        trackInfoDescriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else {
            if (id == 3) {
                final AudioItem pendingInfoItem = infoItem;
                // With no item to describe, a task posted to the handler reports that the info
                // could not be fetched.
                if (pendingInfoItem == null) {
                    if (handler == null) {
                        return;
                    }
                    Runnable runEmptyStatus = new Audio223101UnableTrackInfoTask(this);
                    handler.post(runEmptyStatus);
                    return;
                }
                else if (pendingInfoItem.type.isLiveStream()) {
                    // Live streams are queried with MetadataTask2 unless their uri matches
                    // lastBadHtml, in which case the dialog opens with empty stream info.
                    if (isDifferentFromLastBad(pendingInfoItem.uri)) {
                        infoItem = pendingInfoItem;
                        MetadataTask.OnTrackInfoListener listener = new Audio223101MetadataListener(this, pendingInfoItem);
                        MetadataTask2 task = new MetadataTask2(listener);
                        metadataTask = task;
                        task.execute(pendingInfoItem.uri);
                    }
                    else {
                        showTrackInfo(pendingInfoItem,
                                TrackInfo2.empty());
                    }
                }
                else {
                    infoItem = pendingInfoItem;
                    TrackInfoCallback listener = new Audio223101TrackInfoCallback(this, pendingInfoItem);

                    if (pendingInfoItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        metadataTask = task;

                        try {
                            String filePath = pendingInfoItem.uri;
                            // Asset paths are relative to the playlist folder when there is one:
                            // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            if (playlist != null && playlist.folder != null
                                    && !("".equals(playlist.folder))) {
                                filePath = playlist.folder + "/" + pendingInfoItem.uri;
                            }
                            AssetFileDescriptor assetDescriptor = getAssets().openFd(filePath);
                            task.execute(assetDescriptor);
                        }
                        catch (IOException e) {
                            e.printStackTrace();

                            metadataTask = null;
                            infoItem = null;
                            if (handler != null) {
                                Runnable runShowEmptyInfo = new Audio223101ShowTrackInfoTask(this, pendingInfoItem);
                                handler.post(runShowEmptyInfo);
                            }
                        }
                    }
                    else {
                        FileMetadataTask task
                                = new FileMetadataTask(listener);
                        metadataTask = task;
                        task.execute(pendingInfoItem.uri);
                    }
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                int targetResId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    targetResId = R.id.shuffle_mode_off;
                }
                else {
                    targetResId = R.id.shuffle_mode_on;
                }

                MenuItem menuItem = shuffleModeSubMenu.findItem(targetResId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int targetResId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        targetResId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        targetResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        targetResId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem menuItem = repeatModeSubMenu.findItem(targetResId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audio223101_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (infoItem != null) {
            outState.putParcelable("GettingTrackInfo", infoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View v = trackInfoView.findViewById(R.id.scrollview);
                if (v != null) {
                    trackInfoScrollY = v.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (serviceBound == false && !bindRequested) {
            bindRequested = true;

            Intent startIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The flag takes bindService's return value, so it is true while the connection is
            // still pending.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                // Registered with LocalBroadcastManager, so only broadcasts sent inside this app
                // reach these receivers.
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ZenbeRel.QiroaahMummarLengkap.Audio223101.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.ZenbeRel.QiroaahMummarLengkap.Audio223101.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.ZenbeRel.QiroaahMummarLengkap.Audio223101.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.ZenbeRel.QiroaahMummarLengkap.Audio223101.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.ZenbeRel.QiroaahMummarLengkap.Audio223101.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio223101_PlaylistManager.isSavingOrExpanding(this)) {
            // Start playlist manager service to save the playlist.
            savePlaylistState();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A pending bind is also undone, since bindRequested may be true before onServiceConnected
        // has run.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Wraps the text in the listening_to string. Title "A", artist "B", year "1999" gives "A (B,
     * 1999)", followed by a space and the uri when the item has a shareable uri. An item without a
     * title uses its uri alone, and an empty text is returned as "".
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String trackTitle = "";
        if (audioItem != null) {
            String trackInfo = audioItem.title;
            if (trackInfo != null
                    && trackInfo.length() > 0) {
                trackTitle = audioItem.title;
                String artistInfo = audioItem.artist;
                String albumInfo = audioItem.album;
                String yearInfo = audioItem.year;
                boolean hasArtist = (artistInfo != null
                        && artistInfo.length() > 0);
                boolean hasAlbum = (albumInfo != null
                        && albumInfo.length() > 0);
                boolean hasYear = (yearInfo != null
                        && yearInfo.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle = trackTitle + " (";
                    if (hasArtist) {
                        trackTitle = trackTitle + artistInfo;
                        if (hasAlbum) {
                            trackTitle = trackTitle + ", " + albumInfo;
                        }
                        if (hasYear) {
                            trackTitle = trackTitle + ", " + yearInfo;
                        }
                    }
                    else if (hasAlbum) {
                        trackTitle = trackTitle + albumInfo;
                        if (hasYear) {
                            trackTitle = trackTitle + ", " + yearInfo;
                        }
                    }
                    else if (hasYear) {
                        trackTitle = trackTitle + yearInfo;
                    }
                    trackTitle = trackTitle + ")";
                }
                if (audioItem.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += audioItem.uri;
                }
            }
            else {
                String audioItemUrl = audioItem.uri;
                if (audioItemUrl != null && audioItemUrl.length() > 0) {
                    trackTitle = audioItem.uri;
                }
            }
        }

        String nowPlayingStr = trackTitle.length() == 0 ? "" : getString(R.string.listening_to, trackTitle);

        return nowPlayingStr;
    }

    private void startPlaylistLoad(long maxAgeMillis) {
        // The max age is passed to the manager as MAX_AGE_MILLISECS; the manager answers with a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223101.PlaylistManager.action.LOAD",
                null, this, Audio223101_PlaylistManager.class);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME",
                "Audio223101_playlist.json");
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    private void startPlaylistExpand() {
        // A template playlist with the name, modes and activity class is handed to the manager
        // through its static setter before the service starts, so it must be set first. The
        // service builds the tracks from the resource array ids and saves the result, and
        // PLAYLIST_EXPANDED later stops the animation started here.
        Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223101.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio223101_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Audio223101/playlist_14";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.activityClassName = getClass().getName();
        Audio223101_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio223101_track_files);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio223101_track_titles);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio223101_track_descriptions);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio223101_track_types);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME",
                "Audio223101_playlist.json");
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshAnimation();
    }

    private void savePlaylistState() {
        // The playlist is passed through the manager's static setter rather than the intent, so it
        // must be set before the SAVE intent is sent.
        Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223101.PlaylistManager.action.SAVE",
                null, this, Audio223101_PlaylistManager.class);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME",
                "Audio223101_playlist.json");
        Audio223101_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void refreshPlaylistView() {
        // Creates the adapter once and afterwards only swaps its playlist, then restores the
        // scroll position and starts a cache sync.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio223101));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        startCacheSync();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAsService = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so auto-play happens when the service is stopped, or
                // paused on a different playlist; a service paused on this same playlist keeps its
                // track, and the request is still consumed.
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without a pending play-from-start request this returns early and leaves
                // autoPlayPending as it is.
                if (!autoPlayPending) {
                    return;
                }
                boolean sameAsService = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void playTrack(int position) {
        // The local current index moves even when playback cannot start, so the list highlights
        // the chosen row anyway.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // Playback starts only when the adapter has an item at this position and the service is
        // connected; the service receives the playlist before the play intent.
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setResumePending(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing titleView makes refreshPlaybackUi replace the title with the new track's
            // text.
            titleView = null;
            // If the binding dropped, the service is bound again and onServiceConnected refreshes
            // the controls instead of this method.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    // Makes the given playlist the audio service's playlist, keeping the current track if possible.
    private void attachPlaylist(Playlist newPlaylist) {
        // If the service holds no playlist, the new one is simply set. Otherwise the service's
        // current index is kept when it still points at the service's current item, or recovered
        // by searching the new playlist for that item and then for its uri; when the service holds
        // a different, non-matching playlist nothing changes.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                // The comparison is made against the activity's playlist field, and
                // prepareComparison is called before it.
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state so the list draws the
                // right play or pause marks.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up again each time, since onStop drops the cached reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls are live only when the service holds this playlist; otherwise everything is
            // reset to 0:00 and no_track, blinking stops and the list is redrawn.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when there is no title view yet or it shows
                    // nothing or no_track, so a title set by a broadcast is kept.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTime(positionText);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Polling restarts only while playing; progressRunnable reposts itself after
                    // that.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only drags by the user count, and the service seeks only when it holds
                        // this playlist; the time text follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void updatePlayButtons(boolean playing) {
        // The pause button replaces play only when the service is playing this playlist.
        boolean showPause = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text can still be saved and
     * restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // Leaves the time text visible so the blink does not end in its hidden phase; it does
        // nothing until the time view has been looked up.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startRefreshAnimation() {
        // The refresh item's action view is expanded while the playlist manager works and
        // collapsed again by stopRefreshAnimation.
        boolean pending;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        else {
            // The menu item is not ready yet; start when it is created.
            pending = true;
        }
        progressPending = pending;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    private void showToast(String message) {
        // Empty or null messages are ignored, which lets the menu paths pass null for no toast.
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

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void applyThemeColors(int color) {
        // For -1 the primary colour comes from the toolbar theme's text colour, and it stays
        // unchanged when no toolbar theme is set. The secondary colour is then derived from the
        // primary one; primary tints the main controls and texts, secondary the shuffle and repeat
        // indicators.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                primaryColor = color;
            }
        }
        else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), primaryColor);
        }
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }
        TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(primaryColor);
        }
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(primaryColor);
        }
    }

    private void updateModeIndicators() {
        setShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void setShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // Shuffle on is tinted with the primary colour, off with the secondary; the SHUFFLE case
        // keeps whatever icon the button already shows.
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The local playlist is reshuffled when shuffle turns on; the service's playlist is
        // reshuffled too only when it does not hold the same tracks as the local one, or when
        // there is no local playlist.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.sameTracks(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        setShuffleIndicator(shuffleMode);
        // The mode is stored under PLAYLIST_MODE with commit, which writes synchronously, so
        // getShuffleMode reads the new value right away.
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS share the plain repeat icon and
        // differ only by tint, secondary for OFF and primary for ALL_TRACKS.
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service and the local playlist both take the new mode, then it is persisted under
        // REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private SharedPreferences getModePreferences() {
        // A named preferences file separate from getPreferences, so the modes are kept outside
        // this activity's own preferences file.
        return getSharedPreferences("com.ZenbeRel.QiroaahMummarLengkap.AudioActivity", 0);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // getSavedRepeatMode falls back to OFF when nothing is stored, so the playlist and service
        // fallbacks below are reached only when the preferences object is null.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // As with the repeat mode, the saved value defaults to SEQUENTIAL, so the fallbacks apply
        // only when no preferences object is available.
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        // valueOf throws IllegalArgumentException if the stored text is not the name of a
        // RepeatMode constant.
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private void restoreListPosition() {
        // Uses this activity's own preferences, defaulting to the top row when no position was
        // saved.
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is completely visible, which is stored as 0; the playlist's player
            // state and current track are written alongside.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private boolean isDifferentFromLastBad(String url) {
        // A null uri counts as not different, so it never starts a metadata fetch.
        return url != null && !url.equals(lastBadHtml);
    }

    private void setTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo) {
        // TrackInfo2.empty() is compared by reference. With real metadata the title becomes the
        // item title, a blank line and the stream's song title, and the stream block lists status,
        // listeners, peak, maximum and bitrate on separate lines; a streamStatus of 0 reads as
        // offline. Artist, album and year are cleared, so those sections are hidden.
        String shoutcastText;
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle()
                    : audioItem.title;
            shoutcastText = new StringBuilder()
                    .append(getString(trackInfo.streamStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            trackInfo.currentListeners, trackInfo.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            trackInfo.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            trackInfo.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            trackInfo.bitrate)).toString();
        }
        else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        // Fetch state is cleared at once, and the dialog work is posted to the main thread, where
        // the progress dialog is removed and dialog 2 opens scrolled to the top.
        metadataTask = null;
        infoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(audioItem, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(audioItem.uri);
                }
            });
        }
    }

    private boolean isCurrentPlaylistPlaying() {
        // Despite its name this is true whenever the service holds a playlist matching the
        // activity's, whether or not audio is actually playing.
        boolean result = false;

        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist != null) {
                result = playlist.matches(servicePlaylist);
            }
        }

        return result;
    }

    private boolean isFileCached(String filename) {
        // True only when the cache service is bound, the name is non-empty and the file at the
        // service's path for it exists.
        boolean result = false;

        boolean isCacheServiceAvailable = (audioCacheService != null);
        boolean isFilenameValid = false;
        if (filename != null && filename.length() > 0) {
            isFilenameValid = true;
        }
        if (isCacheServiceAvailable && isFilenameValid) {
            String cachePath = audioCacheService.getItemPath(filename);
            File cacheFile = new File(cachePath);
            boolean fileExists = cacheFile.exists();
            result = fileExists;
        }

        return result;
    }

    public class PlaylistManagerReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223101.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                // The service is updated only when it exists and has no playlist or one matching
                // the old local playlist, which also keeps the setPlaylist call below from running
                // with a null service.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio223101_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    // A loaded playlist is saved again right away, so the file reflects the modes
                    // just applied.
                    savePlaylistState();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223101.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist file does not exist.
                // Create a new playlist file.
                startPlaylistExpand();
            }
            else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223101.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio223101_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223101.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223101.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws IllegalArgumentException for a status text that names no
                // PlaylistStatus; only ERROR_EXPANDING changes anything, by ending the refresh
                // animation.
                String statusStr = intent.getStringExtra(
                        "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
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

    public class SetRingtoneReceiver extends
            BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered for both the set and error broadcasts, but takes no action on either.
            String action = intent.getAction();

            if ("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.ERROR".equals(action)) {

            }
        }

    }

    public class AudioCacheServiceReceiver extends
            BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Runs a cache sync once both the cache service and the playlist are there, unless one is
     * still running.
     */
    private void startCacheSync() {
        // Called both when the cache service connects and when the playlist view refreshes, so
        // whichever becomes ready second starts the first sync.
        if (audioCacheService != null && playlist != null && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Reconciles the cache service's per-track state with the playlist in the background. activity
     * must be set before execute, because doInBackground reads everything through it. The result
     * tells onPostExecute whether any entry changed.
     */
    final class CacheSyncTask extends
            AsyncTask<Void, Void, Boolean> {
        /**
         * Set by startCacheSync before execute; doInBackground reaches the playlist and both
         * services through it.
         */
        Audio223101 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;
            // The playlist is read once at the start, so a playlist swapped in during the sync is
            // handled by the next run.
            final Playlist playlist = activity.playlist;

            if (playlist != null && activity.audioCacheService != null) {
                final boolean cachingEnabled = CachePolicy.isCachingEnabled();
                final boolean downloadQueued = CachePolicy.isAutoDownloadEnabled();

                final AudioService service = activity.audioService;
                if (service != null) {
                    boolean isCurrentPlaylist = playlist.matches(service.getPlaylist());
                    // For another playlist AudioItem.empty() stands in for the current item, so no
                    // row matches it.
                    AudioItem currentAudioItem = isCurrentPlaylist
                            ? service.getCurrentItem() : AudioItem.empty();

                    int n = playlist.size();
                    for (int i = 0; i < n && !(isCancelled()); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUrl = audioItem.uri;
                            boolean isCurrentItem = audioItem.matches(currentAudioItem);

                            if (activity.audioCacheService.isItemAvailable(audioUrl)) {
                                CacheItem cacheItem
                                        = activity.audioCacheService.getItem(
                                        audioUrl);

                                // A downloaded flag whose file is gone, or whose caching is
                                // disabled, is cleared; a DOWNLOADED status without the flag sets
                                // it when the file exists and otherwise resets the status to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(cachingEnabled
                                            && activity.isFileCached(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(audioUrl, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled
                                            && activity.isFileCached(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(audioUrl, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(audioUrl,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The status read here comes from the item fetched before the
                                // updates above, so a reset to NONE in this pass is not seen by
                                // the checks below.
                                CacheItem.CacheState itemState = cacheItem.status;

                                // With auto-download on, queued remote, non-live items are handed
                                // to the download queue.
                                if (downloadQueued
                                        && itemState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote()
                                            && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                }
                                // Mark items that are not loaded in the audio service as stopped.
                                else if ((itemState == CacheItem.CacheState.PLAYING
                                        || itemState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(audioUrl,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Handle status of current item if it's loaded in the audio service.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(audioUrl,
                                                CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(audioUrl,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (service.isPaused()) {
                                    activity.audioCacheService.setItemStatus(audioUrl,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the download flags are reconciled, and play
                    // states are left alone.
                    int n = playlist.size();
                    for (int i = 0; i < n && !(isCancelled()); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUrl = audioItem.uri;
                            if (!activity.audioCacheService.isItemAvailable(audioUrl)) {
                                continue;
                            }
                            CacheItem cacheItem
                                    = activity.audioCacheService.getItem(audioUrl);
                            if (cacheItem.downloaded) {
                                if (cachingEnabled && activity.isFileCached(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(audioUrl,
                                        false);
                            }
                            else {
                                if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cachingEnabled && activity.isFileCached(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(audioUrl,
                                            true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(audioUrl,
                                            CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // The list is redrawn only for a sync that changed something and was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service holds this activity's playlist, so another
         * playlist's events never change these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isCurrentPlaylistPlaying = isCurrentPlaylistPlaying();

            if (isCurrentPlaylistPlaying == false) {
                return;
            }

            if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.STATE");
                intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a missing or unknown state text.
                AudioService.PlaybackState state
                        = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button and resets the time, before
                        // audio starts.
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        // Stopping blanks the title unless it already shows the no_track text.
                        if (statusText != null
                                && statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // Playing does a full refresh, which also restarts the once-a-second
                        // progress polling.
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
            else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek updates move the bar and time text directly, without waiting for the next
                // poll.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }

            }
            else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.NOW_PLAYING_TEXT");

                // Empty or missing text shows no_track; while the service is stopped, new text is
                // blanked unless no_track is currently shown.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null
                                    && statusText.equals(getString(R.string.no_track)) == false) {
                                nowPlaying = "";
                            }
                        }
                    }
                }
                else {
                    nowPlaying = getString(R.string.no_track);
                }

                setTrackTitle(nowPlaying);

            }
            else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.ERROR_MESSAGE");
                // An error message replaces the track title; a broadcast without a message changes
                // nothing.
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }
}
