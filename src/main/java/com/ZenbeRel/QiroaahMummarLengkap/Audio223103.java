/*
 * Shows an audio playlist with transport controls, a seek bar and shuffle/repeat indicators, and
 * drives playback through a bound AudioService while a bound AudioCacheService tracks downloaded
 * files. The playlist is either built straight from array resources or, when expandable, loaded,
 * expanded and saved by the Audio223103_PlaylistManager service, whose results return as local
 * broadcasts. onStart binds both services and registers the receivers; onStop saves, cancels the
 * cache sync, unbinds and unregisters. When the service already holds a matching playlist, the
 * activity adopts that same instance, so the current index and player state are shared.
 * Context-menu actions cover track info, system sounds, sharing, downloads and per-track playback.
 */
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
 * Implementing the adapter's click and context-menu interfaces lets each row route taps to
 * onItemClick and menu building to onCreateContextMenu. The chosen menu entries then come back
 * through onContextItemSelected, where the group id picks the action and the item id carries the
 * track index.
 */
public class Audio223103 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Stays -1 until onCreate resolves it through AppNames. It is read only when building share
     * text, where the app name replaces an empty now-playing string.
     */
    int appIndex = -1;

    // UI element colors

    private int toolbarColor;
    /**
     * applyTheme overwrites this whenever the toolbar theme attribute resolves or a swatch text
     * colour is passed in. It tints play, pause, prev and next, colours the title and time text,
     * and marks an active shuffle or repeat indicator.
     */
    private int accentColor = -536870913;
    /**
     * applyTheme derives this from accentColor through the toolbar theme's secondary text colour.
     * It tints the shuffle and repeat indicators when their mode is off.
     */
    private int indicatorColor = -536870913;

    // Controls
    private SeekBar seekBar;
    /**
     * These views are looked up lazily with findViewById on first use. onStop clears
     * trackTitleView and seekBar so that the next use looks them up again in the current layout.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // The RecyclerView
    protected RecyclerView recyclerView;
    /**
     * Used by saveListPosition and restoreListPosition to remember and restore the first fully
     * visible row across pauses and playlist reloads.
     */
    protected LinearLayoutManager layoutManager;

    // Channel data
    private Playlist playlist;
    /**
     * onCreate resets this to false. When it is set, the service connection or setupAdapter,
     * whichever first has both a playlist and a service, starts track 0 and then clears it.
     */
    private boolean autoPlayFirst;
    /**
     * Read from the launch intent's "AutoPlayTrack" extra only on a fresh create, so a rotation
     * does not replay it. -1 means no request; after one attempt it is reset to -1.
     */
    private int autoPlayTrack = -1;

    // Preserving state across screen rotations
    private boolean retainingInstance;

    // Communicating with AudioService
    private static boolean initialFlag = true;
    /**
     * Every receiver in this activity is registered through this manager, so they only see
     * broadcasts sent in-process via LocalBroadcastManager.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    /**
     * serviceBound becomes true in onServiceConnected, whereas bindRequested is set as soon as
     * bindService is called. Together they stop onStart from binding twice and let onStop unbind
     * even before the connection callback has arrived.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * onStart refreshes this from PodcastPreferences. The intents built in this class still put
     * the literal 0 in the PLAYER_TYPE extra.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Communicating with AudioCacheService

    private AudioCacheService audioCacheService;
    /**
     * Holds the return value of bindService, so a bind that fails is attempted again on the next
     * onStart; it is cleared in onServiceDisconnected and in onStop.
     */
    private boolean cacheBound;
    private CacheStatus cacheStatus;
    /**
     * At most one sync task runs at a time: startCacheSync replaces the task only once it is null
     * or FINISHED, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    // Communicating with SetRingtoneService

    private SetRingtoneReceiver setRingtoneReceiver;

    // Track information dialog
    private static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * Ids for the framework-managed showDialog/onCreateDialog/onPrepareDialog mechanism. The
     * progress dialog shown while metadata is fetched is removed before the info dialog is shown.
     */
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    /**
     * Inflated in onCreateDialog and reused by onPrepareDialog to fill the sections, and by
     * onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;
    /**
     * The dialog's content lives in these fields rather than in the views, so onSaveInstanceState
     * can write them out and onCreate can restore them when the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched. It is saved as a Parcelable; when it is present on
     * restore, onCreate treats track info as pending and the playlist is loaded with max age 0.
     */
    AudioItem gettingTrackInfo;
    /**
     * Kept so the fetch can be cancelled from the progress dialog's cancel listener and from
     * onDestroy.
     */
    MetadataTask metadataTask;
    /**
     * isNewSource compares a live stream's uri with this value, and an equal uri skips the stream
     * fetch and shows empty info. Being volatile, a write from another thread becomes visible to
     * the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Set when the info dialog is shown and cleared by its OK button or by cancelling;
     * onPrepareDialog only fills the sections while it is true.
     */
    boolean showingTrackInfo;

    // Playlist Manager receiver

    private PlaylistManagerReceiver playlistManagerReceiver;

    // Whether the playlist manager should be used to expand the playlist

    private boolean playlistExpandable;

    // Toolbar Refresh button handling

    private MenuItem refreshMenuItem;
    /**
     * Records a refresh-progress request made before the options menu exists. onCreateOptionsMenu
     * replays it once refreshMenuItem has been found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu. It is set from the playlist
     * being expandable, or restored from the saved bundle.
     */
    private boolean needRefreshAction;

    // Text shown in the track title view

    private String statusText;

    // Display rotation when the activity was created

    private int lastRotation = -1;

    // Toast reused by showToast()

    private Toast toast = null;

    // Manages visibility of the share item in the context menu

    private boolean showShare = true;

    // Manages visibility of the share action in the options menu

    private boolean showShareAction = true;

    // Manages menu visibility of the set as ringtone item

    private boolean showRingtone = true;

    // Manages menu visibility of the set as notification sound item

    private boolean showNotificationSound = true;

    // Manages menu visibility of the set as alarm sound item

    private boolean showAlarmSound = true;

    // Which request the user made for WRITE_SETTINGS
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode this survives the asynchronous permission or settings
     * round-trip; -1 in either means nothing is pending. Every completion, refusal and cancel path
     * resets both.
     */
    private int pendingTrackIndex = -1;

    /**
     * Flipped on each blinker tick so the current-time view alternates between visible and
     * invisible.
     */
    private boolean toggleVisible = false;

    /**
     * Created with no Looper argument, so it posts to the thread that built the activity.
     * showTrackInfo and onPrepareDialog use it to run dialog work there.
     */
    private final Handler handler = new Handler();

    /**
     * Static, so a single checker is shared by all instances of this activity; isParentReachable
     * queries it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds the service through serviceRef, and get() may yield null, which is
            // why every later use checks audioService.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // Reconnecting while this playlist is paused restarts the blinking time display that a
            // fresh UI would otherwise lack.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinker();
            }
            if (playlist != null && audioService != null) {
                // If the service already has a non-empty playlist matching ours, we adopt the
                // service's instance so that its current index and state show in the list.
                // Otherwise, when the service holds nothing, it is given our playlist.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // Reset errorCount and the resume-pending flag so the adopted playlist
                        // starts without carried-over error state.
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setResumePending(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no playlist or an empty one, so it takes the activity's. A
                    // non-matching, non-empty service playlist is left alone.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setResumePending(false);
                }
                // A specific requested track takes precedence over autoPlayFirst; both flags are
                // consumed here so setupAdapter does not also start playback.
                if (autoPlayTrack >= 0) {
                    startPlayTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    startPlayTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Called even when playlist or audioService is null; the current*Mode helpers then
            // fall back to saved preferences or defaults.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy, so
            // the null checks elsewhere do not catch a disconnected service.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder pattern as the audio service, except that here audioCacheService is used
            // without a null check.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // Selects the shared cache file and then folds the activity-specific file into it, so
            // entries recorded under the older per-activity name are kept.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audio223103_cache.dat");
            // A sync only starts if the playlist is already there; otherwise setupAdapter starts
            // it once the playlist arrives.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound lets the next onStart bind again.
            cacheBound = false;
            cacheStatus = null;
        }
    };

    // Blinking timer that updates the currentTime textView while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Flips visibility on each tick; the current flag value is applied before it is
            // toggled, so the first tick after a start may hide or show depending on the previous
            // state.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(toggleVisible ? View.VISIBLE : View.INVISIBLE);
                toggleVisible = !toggleVisible;
            }
        }
    });

    // Progress periodic updating runnable
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Polls the service once a second and reschedules itself only while the service
            // reports playing, so pausing or stopping ends the loop. updateSeekBar restarts it.
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                // -1 from getCurrentPosition means no position is available; the time text then
                // shows "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Stopping the timer alone could leave the view hidden mid-cycle, so visibility is forced back
     * to VISIBLE.
     */
    private void resetBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinker() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * The main gate for UI updates: controls and broadcasts affect the service only when its
     * playlist matches the one this activity shows. It is false if either side is null.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) no separate write-settings grant exists, so this reports true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Only a manager reporting PHONE_TYPE_NONE counts as no telephony; a null manager is treated
     * as having it. This hides the ringtone menu entry and blocks setting a ringtone without it.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * False for null; true for any other uri that differs from lastBadHtml, so a stream whose
     * fetch previously failed is not fetched again.
     */
    private boolean isNewSource(String source) {
        return source != null && !source.equals(lastBadHtml);
    }

    /**
     * Checks the file on disk at the path the cache service maps the name to. It is false when the
     * service is unbound or the name is null or empty.
     */
    private boolean hasCachedFile(String source) {
        return audioCacheService != null && source != null && source.length() > 0
                && new File(audioCacheService.getItemPath(source)).exists();
    }

    /**
     * Yields "audio_event" for the analytics calls made after playback actions.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the ringtone type codes 1, 2 and 4 used by SetRingtoneService to display names; other
     * values throw. The request codes 1, 2 and 3 are translated to these types first, for example
     * request 3 becomes type 4, the alarm sound.
     */
    private String getSoundTypeName(int requestType) {
        switch (requestType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(requestType)));
        }
    }

    /**
     * The intent carries only the file name; the playlist itself goes to the manager through the
     * static setter, which must run before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223103.PlaylistManager.action.SAVE",
                null, this, Audio223103_PlaylistManager.class);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME",
                "Audio223103_playlist.json");
        // The manager reads this static slot when it handles the SAVE action, so a later
        // setCurrentPlaylist before then would replace what gets saved.
        Audio223103_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read the saved playlist file. The outcome arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgePlaylistMillis) {
        Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223103.PlaylistManager.action.LOAD",
                null, this, Audio223103_PlaylistManager.class);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME",
                "Audio223103_playlist.json");
        // The age limit is in milliseconds; onCreate passes 0 while track info is pending, and
        // onCreate and onRestart pass one day otherwise.
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgePlaylistMillis);
        startService(intent);
    }

    /**
     * Hands the manager an empty base playlist carrying the name, current modes and activity
     * class, plus the ids of the four track arrays, so the manager fills in the tracks. The result
     * comes back as PLAYLIST_EXPANDED, or as ERROR with status ERROR_EXPANDING, and both stop the
     * progress started here.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223103.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio223103_PlaylistManager.class);
        // Unlike the non-expandable path in onCreate, the builder is not filled from resources
        // here; the array ids travel in the intent instead.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio223103/playlist_15";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.activityClassName = getClass().getName();
        Playlist basePlaylist = builder.build();
        Audio223103_PlaylistManager.setCurrentPlaylist(basePlaylist);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio223103_track_files);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio223103_track_titles);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio223103_track_descriptions);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio223103_track_types);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME",
                "Audio223103_playlist.json");
        // With this extra the manager saves after expanding, which is why the EXPANDED handler
        // does not call savePlaylist itself.
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * The same listener is attached to OK and Cancel, so callers switch on the which argument; the
     * cancel listener covers back-press and outside taps.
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

    // Checks the storage permission before setting the track as a sound
    private void setAsSound(int requestCode, int trackIndex) {
        // The request code and track are stored first so that the permission result callback,
        // which receives only a request code, can find the track again.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Without storage permission nothing is set now: a rationale dialog or a direct permission
        // request is shown, and onRequestPermissionsResult completes the work.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingRequestCode as the permission
                                        // request code, so onRequestPermissionsResult receives 1,
                                        // 2 or 3.
                                        ActivityCompat.requestPermissions(Audio223103.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // The request code doubles as the permission request code; onRequestPermissionsResult
            // maps it the same way as the switch below.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Request codes map to ringtone types 1→1, 2→2 and 3→4; any other code does nothing, and
        // the pending state is cleared regardless.
        switch (requestCode) {
            case 1:
                startSetRingtone(trackIndex, 1);
                break;
            case 2:
                startSetRingtone(trackIndex, 2);
                break;
            case 3:
                startSetRingtone(trackIndex, 4);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the pending pair, then asks for confirmation before opening the system write-settings
     * screen. onActivityResult with code 50 re-checks canWriteSettings and resumes setAsSound.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package uri in the data makes the settings screen open on
                                // this app's own entry.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.ZenbeRel.QiroaahMummarLengkap"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Checks in order: external storage mounted, a playlist exists, the index is valid, the item
     * is not a live stream, and telephony exists when the type is 1. Each failed check shows its
     * own toast and stops. On success the item, folder and type go to SetRingtoneService.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    // A live stream has no finite file to copy, so the type name is put into the
                    // toast message instead.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only type 1, the ringtone, needs telephony; notification and alarm sounds go
                    // ahead on devices without it.
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Records where the list is scrolled together with the playlist's player state and current
     * index. It is called from onPause and before a refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is completely visible, for example a row taller than the screen or
            // an empty list, and is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * A named preferences file, separate from the activity's getPreferences file, holding
     * PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.ZenbeRel.QiroaahMummarLengkap.AudioActivity", MODE_PRIVATE);
    }

    /**
     * savedShuffleMode supplies SEQUENTIAL as its default whenever the preferences object exists,
     * so the playlist and service fallbacks below are reached only when that object is null.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = savedShuffleMode();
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

    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode mode = savedRepeatMode();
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
     * valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode constant
     * name; setShuffleMode writes mode.name(), which round-trips.
     */
    private Playlist.ShuffleMode savedShuffleMode() {
        SharedPreferences prefs = getModePreferences();
        // With nothing stored the default name is returned, so a first run yields SEQUENTIAL.
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private Playlist.RepeatMode savedRepeatMode() {
        SharedPreferences prefs = getModePreferences();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Builds the share text as the title plus a parenthesised album, artist and year list of
     * whichever are non-empty, and appends the uri for remote items. For example title "Intro",
     * album "Vol 1" and artist "Choir" give "Intro (Vol 1, Choir)". With no title the uri alone is
     * used, and with neither the result is "".
     */
    private String formatNowPlaying(AudioItem item) {
        String title = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                title = itemTitle;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The first present field opens the list and each later one is prefixed with ", ",
                // so no leading comma appears.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The uri is appended only in the titled branch; an untitled item already uses its
                // uri as the whole text.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                // A null item or one with no title and no uri leaves title empty, and the method
                // then returns "" instead of a bare "listening to" string.
                String iurl = item.uri;
                if (iurl != null && iurl.length() > 0) {
                    title = item.uri;
                }
            }
        }
        // The result is wrapped in the listening_to format string only when there is something to
        // show.
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Reuses a single Toast so that quick repeated toggles replace the text shown instead of
     * queuing several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The Toast is created once with empty text; setText then updates it for each message.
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
     * Hands newPlaylist to the service while keeping the service's current track and player state.
     * Callers have already assigned playlist = newPlaylist, so the isSame test compares the
     * service's playlist with the new one. If the service holds a different playlist that does not
     * match, nothing is changed.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                // Run before isSame; it readies the comparison that the Playlist class performs.
                Playlist.prepareComparison();
                if (!oldPlaylist.isSame(playlist)) {
                    // A non-matching playlist belongs to another source, so the service keeps it
                    // and is not given newPlaylist.
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The old current index is kept if the item there is still the service's
                    // current item. Otherwise the service's item is looked up in the new list, by
                    // item first and then by uri; for instance old index 3 becomes 5 when the
                    // track moved to position 5.
                    int track = oldPlaylist.getCurrentIndex();
                    // -1 or a mismatch means the old index can no longer be trusted after the list
                    // changed.
                    if (track == -1 || !AudioItem.areSame(oldPlaylist.getItem(track), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            track = newPlaylist.indexOf(item);
                            if (track == -1) {
                                track = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            track = -1;
                        }
                    }
                    // If the track is not found, -1 fails the validity check and newPlaylist keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(track)) {
                        newPlaylist.setCurrentIndex(track);
                    }
                }
                // The service's playback state is copied so the list shows playing or paused
                // correctly for the new instance.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist; errorCount is reset because the list
            // may have changed.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Reads the index written by saveListPosition, defaulting to 0, and scrolls to it. The
     * position is clamped by the layout manager if the list is now shorter.
     */
    private void restoreListPosition() {
        // Restore list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Attaches or updates the list adapter for the current playlist, restores the scroll position,
     * starts a cache sync and then handles autoplay. It returns at once if the RecyclerView is
     * absent.
     */
    private void setupAdapter() {

        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and updated with setPlaylist afterwards, so row views and
        // listeners are kept across playlist reloads.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio223103));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list position
        restoreListPosition();
        // The cache sync needs both the playlist and the cache service; whichever arrives second
        // triggers it.
        startCacheSync();

        // Auto-start playing
        if (playlist != null && audioService != null) {
            // Autoplay runs only when the service is stopped, or paused on a different playlist,
            // so reopening the activity while its own playlist is paused does not restart it.
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.matches(servicePlaylist);
                // servicePlaylist may be null, and then matches decides whether it counts as the
                // same playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    startPlayTrack(autoPlayTrack);
                }
                // The flags are consumed even when playback was skipped, so a later setup does not
                // start it unexpectedly.
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.matches(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    startPlayTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Runs a cache sync once both the cache service and the playlist are there, unless one is
     * still running.
     */
    private void startCacheSync() {
        // A FINISHED task is replaced with a new one, because an AsyncTask instance can only be
        // executed once.
        if (audioCacheService != null && playlist != null && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Runs on a background thread and reconciles each playlist item's cache entry with the files
     * on disk and with what the service is playing. It returns whether any entry changed so that
     * onPostExecute can refresh the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

        /**
         * Set before execute; the task reads the activity's fields directly rather than copies
         * passed as parameters.
         */
        Audio223103 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Object... params) {

            // Local references are taken once so that a reassignment on the UI thread during the
            // loop does not switch lists midway; the items themselves are still read through these
            // references.
            Playlist currentPlaylist = activity.playlist;
            AudioService currentService = activity.audioService;
            boolean changed = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {

                // Read once per run; with caching disabled every downloaded entry is treated as
                // having no file and has its flag cleared.
                boolean cacheEnabled = CachePolicy.isCachingEnabled();
                boolean queueEnabled = CachePolicy.isAutoDownloadEnabled();

                if (currentService != null) {

                    // When the service plays another playlist, currentItem is an empty item, and
                    // the current-item updates below are skipped because they also require
                    // isPlayingCurrentPlaylist.
                    boolean isPlayingCurrentPlaylist = currentPlaylist.matches(currentService.getPlaylist());
                    AudioItem currentItem = isPlayingCurrentPlaylist ? currentService.getCurrentItem() : AudioItem.empty();

                    int count = currentPlaylist.size();
                    // The loop checks cancellation on each item, so onStop's cancel stops it
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String iurl = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);

                            // An entry marked downloaded whose file is missing, or whose caching
                            // is off, loses its flag. An entry with status DOWNLOADED but no flag
                            // gets the flag if the file exists, or is reset to NONE if it does
                            // not.
                            if (activity.audioCacheService.isItemAvailable(iurl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(iurl);
                                // The flag and the status are separate fields; the second branch
                                // handles entries whose status says DOWNLOADED while the flag is
                                // not set.
                                if (cacheItem.downloaded) {
                                    boolean hasCachedFile = cacheEnabled && activity.hasCachedFile(cacheItem.fileName);
                                    if (!hasCachedFile) {
                                        activity.audioCacheService.setItemFlag(iurl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    // This branch always counts as a change, because either the
                                    // flag or the status is rewritten.
                                    boolean hasCachedFile = cacheEnabled && activity.hasCachedFile(cacheItem.fileName);
                                    if (hasCachedFile) {
                                        activity.audioCacheService.setItemFlag(iurl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(iurl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // With auto-download on, QUEUED entries for cacheable, non-live
                                // items start downloading. PLAYING or STREAMING entries that are
                                // not the service's current item are set to STOPPED, clearing
                                // state left behind when playback moved on.
                                CacheItem.CacheState cacheState = cacheItem.status;
                                if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(iurl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the service state; in any other state its entry is left as it is.
                            if (isPlayingCurrentPlaylist && isCurrentItem) {
                                if (currentService.isPlaying()) {
                                    if (currentService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(iurl, CacheItem.CacheState.STREAMING);
                                    } else { // Playing
                                        activity.audioCacheService.setItemStatus(iurl, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (currentService.isPaused()) { // Paused
                                    activity.audioCacheService.setItemStatus(iurl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                } else {

                    // Without a service only the file reconciliation runs; queued downloads and
                    // playback statuses are left until a run with the service bound.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {

                        AudioItem item = currentPlaylist.getItem(i);

                        if (item != null) {
                            String iurl = item.uri;
                            if (activity.audioCacheService.isItemAvailable(iurl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(iurl);
                                if (cacheItem.downloaded) {
                                    boolean hasCachedFile = cacheEnabled && activity.hasCachedFile(cacheItem.fileName);
                                    if (!hasCachedFile) {
                                        activity.audioCacheService.setItemFlag(iurl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasCachedFile = cacheEnabled && activity.hasCachedFile(cacheItem.fileName);
                                    if (hasCachedFile) {
                                        activity.audioCacheService.setItemFlag(iurl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(iurl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (currentPlaylist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changedFlag) {
            // The adapter is refreshed only when the run was not cancelled and something changed;
            // recyclerView may be null if the layout lacks it.
            if (!isCancelled() && changedFlag && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Shows exactly one of the two buttons. Pause appears only when it is requested and the
     * service is playing this playlist, so a service busy with another list shows play.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        // The incoming request is narrowed by the playlist check, so callers can pass the raw
        // isPlaying value.
        if (showPause && isPlayingCurrentPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }
        // Lazy lookup, because onStop and startPlayTrack may have cleared the cached views.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the view up once and caches it; when the controls layout lacks it the call does
     * nothing.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Returns the bar to 0 and the time text to "0:00"; used when the service reports Stopped.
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
     * The looked-up view is stored even when it is null, so a missing view is looked up again on
     * the next call.
     */
    private void setTotalTime(String time) {
        TextView view = totalTimeView;
        if (view == null) {
            view = (TextView) findViewById(R.id.time_total);
        }
        totalTimeView = view;
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is stored before the view check, so onSaveInstanceState and the no_track
     * comparisons see the latest text even when the view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        TextView view = trackTitleView;
        if (view == null) {
            view = (TextView) findViewById(R.id.track_title);
        }
        trackTitleView = view;
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Expanding the refresh item's action view marks a refresh in progress. If the menu has not
     * been created yet, the request is recorded in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The flag is cleared either way, so a pending deferred request is dropped too.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Has two outcomes. When the service plays this playlist, the bar is enabled, its max and
     * progress come from the service, the time text and polling are set up and the seek listener
     * is attached. Otherwise everything is reset and the title shows no_track.
     */
    private void updateSeekBar() {
        // Always looked up again rather than using the cached field, because onStop clears it and
        // the layout may have been recreated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Before the service is prepared only the progress is zeroed; max and the times stay
            // as they were until a later call after preparation.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when none is shown or
                    // it reads no_track, so an existing title or error message is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String timeStr;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeStr = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeStr = "0:00";
                    }
                    setCurrentTime(timeStr);
                    int duration = audioService.getDuration();
                    timeStr = "0:00";
                    // -1 from getDuration means the length is unknown, for example a live stream,
                    // and "0:00" is shown for the total.
                    if (duration != -1) {
                        timeStr = TimeFormatter.format(duration);
                    }
                    setTotalTime(timeStr);
                    // Polling is restarted only while playing; progressRunnable stops itself once
                    // playback ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is attached on every call, and each new one replaces the previous
                // listener.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this playlist;
                        // setProgress calls made by the code report fromUser false and do not
                        // trigger seeking.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Reset seekBar and disable
                seekBar.setEnabled(false);
                // Reached when no service is bound or it plays another playlist; the list is
                // refreshed so rows drop any playing indicator.
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Fills the dialog fields from the item and, for live-stream info, the fetched stream data.
     * Artist, album and year are always blank here; the title and description come from the item.
     */
    private void applyTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        // Compared by reference against TrackInfo2.empty(); the else branch handles both null and
        // the empty result.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String nl = java.lang.System.getProperty("line.separator"); // newline
            trackInfoTitle = item.title;
            // The song title is separated by two line separators; for example item "Station" and
            // song "Live set" give "Station", a blank line, then "Live set".
            if (trackInfo.getSongTitle().length() > 0) {
                trackInfoTitle += nl + nl + trackInfo.getSongTitle();
            }
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            // Five lines: online or offline depending on a non-zero streamStatus, current and
            // unique listeners, peak, maximum and bitrate.
            trackInfoShoutcast = "" + getString(trackInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                    getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + nl +
                    getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + nl +
                    getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + nl +
                    getString(R.string.metadata_bitrate, trackInfo.bitrate);
            trackInfoDescription = item.description;
        } else {
            trackInfoTitle = item.title;
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;
        }
    }

    /**
     * Called when a fetch completes, possibly off the UI thread. The task fields are cleared at
     * once, and the dialog work is posted to the handler so it runs on the activity's thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        metadataTask = null;
        gettingTrackInfo = null;
        // If the handler is null the result is dropped and the progress dialog stays up.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog rather than dismissDialog, so the progress dialog is rebuilt,
                    // and its fetch started again, the next time it is shown.
                    Audio223103.this.removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    applyTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    Audio223103.this.isNewSource(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any unlisted mode set the shuffle drawable with the indicator colour; SHUFFLE
     * only retints with the accent colour and keeps the drawable it already has.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                // The drawable is set by the other cases; only the tint is changed here.
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, refreshes the
     * icon, persists it and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Switching to SHUFFLE reshuffles at once; switching back to SEQUENTIAL only changes
            // the mode field.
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
            // When the service holds a playlist with the same tracks as ours, typically the
            // instance the activity adopted, it is not shuffled a second time. With no activity
            // playlist it is always shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.sameTracks(playlist) : true)) {
                servicePlaylist.shuffle();
            }

        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Persisted through commit, so onPrepareOptionsMenu and the current*Mode helpers
                // read the new value on their next call.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF and unlisted modes use the plain repeat drawable with the indicator colour; ALL_TRACKS
     * uses it with the accent colour; ONE_TRACK switches to the repeat-one drawable with the
     * accent colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                // ONE_TRACK is the only mode with a different drawable rather than only a
                // different tint.
                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Unlike shuffle, the service receives the mode through its own setter rather than by writing
     * to its playlist. The activity's playlist and the preference are then updated to match.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            // Done even when the service plays another playlist, so the repeat mode applies to
            // whatever the service is playing.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Refreshes both indicator icons from the effective modes; called after the service connects
     * and after a playlist arrives from the manager.
     */
    private void updateModeIndicators() {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        shuffleMode = currentShuffleMode();
        repeatMode = currentRepeatMode();
        updateShuffleIcon(shuffleMode);
        updateRepeatIcon(repeatMode);
    }

    /**
     * Sets up the controls and list, restores saved dialog and refresh state, and then obtains the
     * playlist: directly from resources, through the manager's load, or by waiting for a load or
     * expand already in progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Local broadcasts are used to receive messages from the services
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // The title comes from a string resource; getActivityTitleForAnalytics reads the same one.
        setToolbarTitle(R.string.Audio223103_activity_title);

        // Use ViewStub for MusicController
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is swapped for the music_controls layout; if inflation yields nothing the stub
        // is hidden so it takes no space.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root's own id unchanged instead of assigning one from the
            // stub.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Setup click handler for the play button
        if (playButton == null) {
            // Must come after the stub inflation, because the buttons live in the inflated layout.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Setup click handler for the pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Setup click handler for the prev button
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Setup click handler for the next button
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Status indicators
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // setHasFixedSize lets the RecyclerView skip re-measuring itself when the adapter's
        // contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without a null check, so the audio_main layout must contain
        // R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Manage the initial state
        if (appIndex == -1) {
            // Resolved only while still -1, though a new instance always starts at -1.
            appIndex = AppNames.getAppNameResId(this);
        }
        boolean restoreTrackInfo;
        // Restores the dialog and refresh state. A pending fetch counts as showing track info,
        // which makes the playlist load below use max age 0.
        if (savedInstanceState != null) {
            restoreTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoreTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch interrupted by recreation is treated like a visible dialog so that the load
            // below uses max age 0.
            if (gettingTrackInfo != null) {
                restoreTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once; updateSeekBar may replace it once the service
            // connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoreTrackInfo = false;
        }
        Intent intent = getIntent();
        // Extras are read only on a fresh create; after recreation autoPlayTrack stays -1, so
        // playback is not started again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // If the manager is already loading or expanding for this activity, no second request is
        // started; its broadcast will deliver the playlist.
        if (!Audio223103_PlaylistManager.isLoadingOrExpanding(this)) {
            // Define a new playlist based on the array resources defined in arrays.xml
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio223103_track_types, R.array.Audio223103_track_files);
            // An expandable playlist is never built here; it arrives through PLAYLIST_LOADED, or
            // through PLAYLIST_NOT_LOADED followed by an expand.
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || restoreTrackInfo ? 0L : 86400000L); // 1 day, or immediately while track info is shown
            } else {
                // A non-expandable playlist is built synchronously from the four arrays, so
                // setupAdapter can run immediately.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio223103/playlist_15";
                builder = builder.fromResources(this,
                        R.array.Audio223103_track_files,
                        R.array.Audio223103_track_titles,
                        R.array.Audio223103_track_descriptions,
                        R.array.Audio223103_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                // The saved modes are applied to the new playlist so that it matches the
                // indicators.
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = currentRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                setupAdapter();
            }
        } else {
            // After recreation the flags come from the bundle; on a fresh create while the manager
            // is busy they are recomputed from the resources.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio223103_track_types, R.array.Audio223103_track_files);
            }
            // Only an expand, not a plain load, shows refresh progress; the call is deferred if
            // the menu does not exist yet.
            if (Audio223103_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Routes the volume keys to the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is placed in contentAdLayout; the cast assumes the view is a
        // LinearLayout.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Stored when the default display is available; otherwise it stays -1.
            lastRotation = display.getRotation();
        }
        // -1 makes applyTheme derive the colours from the toolbar theme; onToolbarSwatchReady may
        // apply them again later with a swatch colour.
        applyTheme(-1);
    }

    /**
     * Builds the track-info alert and the indeterminate progress dialog; other ids go to the base
     * class. The content is filled in onPrepareDialog, which runs on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // The view is kept in a field because onPrepareDialog and onSaveInstanceState need
                // it after the dialog is built.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a rotation afterwards does
                                // not bring the dialog back.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case GETTING_TRACK_INFO_DIALOG_ID:
                ProgressDialog progress;
                // Cancelling the progress dialog stops the fetch and removes the dialog, so it is
                // rebuilt, and the fetch started afresh, next time.
                dialog = progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Only acts while a task is running; after a failure path has cleared
                        // metadataTask, a cancel does nothing here.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackInfo = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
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
     * Runs each time a dialog is shown. For the info dialog it fills each section and hides
     * sections without text. For the progress dialog it starts the metadata fetch that suits the
     * item type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // When the dialog is re-shown after the flag was cleared, the previous content is
                // left as it is.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A null or empty title shows the track_has_no_title string instead of a
                        // blank line.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    // Each section hides its heading, divider and text together when empty, so no
                    // empty headings appear; the album, year, stream and description sections
                    // below follow the same pattern.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    // Only the description section restores the saved scroll offset, since it is
                    // the one long enough to scroll.
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the current pass, once the
                            // ScrollView holds its new content; scrolling at once could be clamped
                            // to a shorter height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case GETTING_TRACK_INFO_DIALOG_ID:
                // Each show of the progress dialog starts a new fetch, which is why it is removed
                // rather than dismissed when it ends.
                final AudioItem item = gettingTrackInfo;
                if (item != null) {
                    // Live streams use the stream metadata task; other items read tags from an
                    // asset or a file.
                    if (item.type.isLiveStream()) {
                        // A uri equal to lastBadHtml, or a null uri, skips the fetch and shows the
                        // basic info straight away.
                        if (isNewSource(item.uri)) {
                            gettingTrackInfo = item;
                            MetadataTask.OnTrackInfoListener metadataTaskListener = new Audio223103MetadataListener(this, item);
                            MetadataTask2 streamTask = new MetadataTask2(metadataTaskListener);
                            metadataTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            // Shows the dialog with only the item's own title and description.
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        // Set again here although the caller already set it, so the field holds
                        // the item this fetch belongs to.
                        gettingTrackInfo = item;
                        TrackInfoCallback metadataTaskListener = new Audio223103TrackInfoCallback(this, item);
                        // Assets are opened through the AssetManager, since they are not files
                        // with a path on disk.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(metadataTaskListener);
                            metadataTask = assetTask;
                            try {
                                String filepath = item.uri;
                                // The playlist folder is prefixed when present; for example folder
                                // "audio" and uri "a.mp3" give "audio/a.mp3".
                                String dpath = playlist != null ? playlist.folder : null;
                                if (dpath != null && !"".equals(dpath)) {
                                    filepath = dpath + "/" + filepath;
                                }
                                // openFd needs an asset stored uncompressed, otherwise it throws
                                // IOException and the catch below handles it.
                                AssetFileDescriptor afd = getAssets().openFd(filepath);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ex) {
                                // A failed open falls back to posting a task that shows the info
                                // without fetched metadata, clearing the fetch state first.
                                ex.printStackTrace();
                                metadataTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Audio223103ShowTrackInfoTask(this, item));
                                }
                            }
                        } else {
                            // Any other item, such as a remote or local file, is passed to the
                            // file task by uri.
                            FileMetadataTask fileTask = new FileMetadataTask(metadataTaskListener);
                            metadataTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No pending item, for example after a restore without one, posts a task that
                    // reports the info cannot be shown.
                    if (handler != null) {
                        handler.post(new Audio223103UnableTrackInfoTask(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Inflates the menu, keeps or removes the share and refresh actions depending on the flags,
     * and captures refreshMenuItem so refresh progress can be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater mi = this.getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        // When shown, share is forced onto the toolbar with its icon; otherwise it is removed from
        // the menu.
        if (showShareAction) {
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
        // A deferred startRefreshProgress from before the menu existed is replayed here now that
        // the item is known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            // refreshMenuItem is cleared so that the progress helpers do nothing for
            // non-expandable playlists.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Uses the base class overload that also takes the inflater and a flag, passed here as
        // false.
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /**
     * Checks the submenu entries matching the effective shuffle and repeat modes each time the
     * menu opens, so changes made with the indicator buttons are reflected.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                shuffleMode = currentShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                MenuItem subItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                repeatMode = currentRepeatMode();
                int id;
                // An unknown mode falls back to checking the "off" entry.
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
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
     * processed is set only for items fully handled here; the rest fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean processed = false;
        switch (item.getItemId()) {
            // This entry always shows the no-current-track toast and does nothing else.
            case R.id.goto_current_track:
                Toast.makeText(Audio223103.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            // The shuffle entries leave processed false, so after applying the mode the base class
            // also receives the selection.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            // The repeat entries do nothing without a playlist, and then fall through to the base
            // class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved first so setupAdapter can restore it once the
                // expanded playlist arrives.
                saveListPosition();
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            case R.id.share: {
                String nowPlaying = "";
                // The share text comes from the prepared service when there is one, else from the
                // playlist's current item, else from the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, text);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Reached only when the playlist has a current index; formatNowPlaying adds
                    // the uri for remote items itself.
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlaying = formatNowPlaying(currentItem);
                }
                // Falls back to "listening to" the app name, so the share text is never empty.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppNames.getAppName(Audio223103.this, appIndex));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                processed = true;
                break;
            }
            // Asks the service to stop through a started-service intent with its own stop action,
            // not through a direct call.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                processed = true;
                break;
            default:
                break;
        }
        // Returns true for items handled here and otherwise lets the base class decide.
        return processed ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Handles the return from the write-settings screen opened by requestWriteSettings with
     * request code 50.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
            {
                // The result code is not used; the permission is checked again directly, since
                // that is what matters.
                boolean granted = canWriteSettings();
                if (granted) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setAsSound(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        }
        // The base class also receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Completes setAsSound after the storage permission dialog: request codes 1, 2 and 3 become
     * ringtone types 1, 2 and 4.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults, which happens when the request is interrupted, counts as
                // a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared on every outcome, including codes passed on to the base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Binds the audio and cache services, registers the three local receivers and refreshes the
     * seek bar. On a first start audioService is still null at that point, so the reset state
     * shows until onServiceConnected calls updateSeekBar again.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Update playerType based on preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the AudioService

        if (!serviceBound && !bindRequested) {
            // Set before bindService returns, because the connection callback arrives later on the
            // main thread.
            bindRequested = true;
            Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.audio.action.START", null, this,
                    AudioService.class);
            // The START action intent goes through bindService, with BIND_AUTO_CREATE creating the
            // service if needed.
            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // bindService reports whether binding was started; a false result leaves cacheBound false
        // so the next onStart tries again.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register a receiver to receive messages from AudioService; these messages indicate things like a state change.

        if (audioServiceReceiver == null) {
            // The null check keeps the receiver from being registered twice; onStop unregisters it
            // and resets the field.
            IntentFilter filter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Listens for ringtone-set and error results from SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Covers each playlist manager outcome: loaded, not loaded, saved, expanded and error.
            IntentFilter filter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.Audio223103.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223103.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223103.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223103.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update seekBar for current model

        updateSeekBar();
    }

    /**
     * No extra work on resume; the UI is refreshed in onStart and by the connection and broadcast
     * callbacks.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the list position on every pause, so it survives both recreation and a later playlist
     * reload.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Runs before onStop's savePlaylist, so the current index is in the preferences first.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Called by the framework only when the activity is being recreated for a configuration
     * change, which marks the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * When the activity returns from the stopped state with an expandable playlist, the playlist
     * is refreshed: re-expanded if the last manager status was EXPANDED, reloaded if it was SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // The ad state is reset only along this expandable-playlist path.
        if (playlistExpandable) {
            AdHelper.reset();
            // Other statuses, such as one still loading, start nothing here.
            PlaylistStatus loadStatus = Audio223103_PlaylistManager.getStatus(this);
            if (loadStatus == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (loadStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); // 1 day
            }
        }
    }

    /**
     * Undoes onStart in reverse order: save, cancel the sync, unbind, unregister, clear cached
     * views and stop the refresh progress.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Saving is skipped while the manager is already saving or expanding, since the expand
        // saves its own result.
        if (playlistExpandable && !Audio223103_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling with interruption stops the loop at its next isCancelled check, and
        // onPostExecute is then not called.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding a connection that was never bound throws IllegalArgumentException, so the
        // flags guard the call.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        // Each receiver is unregistered and its field nulled, so onStart creates and registers a
        // fresh one.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cleared so the next lookups find the views of the current layout.
        trackTitleView = null;
        seekBar = null;
        // Also clears startProgressWhenReady, so a refresh that is still running will not show
        // progress after a restart unless it is requested again.
        stopRefreshProgress();
    }

    /**
     * Cancels any running metadata fetch and stops the blinker, so no callbacks reach a destroyed
     * activity's views.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackInfo = null;
        if (blinker != null) {
            blinker.stop();
        }
        // Dropping the reference keeps the activity from holding the service after destruction;
        // the binding was already released in onStop.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves the dialog content, refresh flags and title so that onCreate can rebuild the same
     * screen after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The item is saved only while a fetch is pending; onCreate treats its presence as track
        // info in progress.
        if (gettingTrackInfo != null) {  // AudioItem implements Parcelable
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view; otherwise the last value read is
        // kept in the field but not written.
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A color of -1 asks for the accent to be derived from the toolbar theme's primary text
     * colour; any other value is used as the accent directly.
     */
    private void applyTheme(int color) {
        // If the theme attribute cannot be resolved, the accent keeps its earlier value.
        if (color == -1) {
            int headerTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (headerTheme != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, headerTheme));
            }
        } else {
            accentColor = color;
        }

        // Indicators default to the accent, then take the theme's secondary text colour, computed
        // with the accent as input, when a theme exists.
        indicatorColor = accentColor;
        int headerTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (headerTheme != 0) {
            indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, headerTheme), accentColor);
        }
        // Transport buttons and time and title text get the accent; the shuffle and repeat
        // indicators get indicatorColor. updateShuffleIcon and updateRepeatIcon may later retint
        // them by mode.
        ImageView controlButton = (ImageView) findViewById(R.id.play);
        if (controlButton != null) {
            controlButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        controlButton = (ImageView) findViewById(R.id.pause);
        if (controlButton != null) {
            controlButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        controlButton = (ImageView) findViewById(R.id.prev);
        if (controlButton != null) {
            controlButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        controlButton = (ImageView) findViewById(R.id.next);
        if (controlButton != null) {
            controlButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        controlButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (controlButton != null) {
            controlButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        controlButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (controlButton != null) {
            controlButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Called when the toolbar colours are known. A toolbar colour other than -1 also paints the
     * controls bar, and the text colour becomes the accent.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
        // -1 means no toolbar colour, and the controls bar background is left unchanged.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        // If toolbarTextColor is -1, applyTheme derives the colours from the theme instead.
        applyTheme(toolbarTextColor);
    }

    /**
     * Parent activity classes are listed in the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back behaviour is left to the base class; playback keeps running in the service.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Analytics identify the screen type as "Audio" and its title by the activity title string.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio223103_activity_title);
    }

    /**
     * Handles the transport and indicator buttons. Play, pause and stop go to the service as
     * started-service intents. Prev and next drive the service only when it plays this playlist,
     * otherwise they move the local selection.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                // Play hands our playlist to the service and plays the playlist's current index.
                // With no playlist, index 0 is sent.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // The current index may be -1 when nothing is selected; the service
                        // receives that value as it is.
                        int playTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", playTrackIndex);
                        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                // Pause does not check that the service plays this playlist, so it pauses whatever
                // the service is playing.
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // When the service plays another playlist or none, prev only moves this playlist's
                // current index and refreshes the rows.
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        // previous() decides how far back to go and whether to wrap; the list is
                        // redrawn to show the new selection.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio223103.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Mirrors prev, using advance with the MANUAL reason for the local move.
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        // MANUAL is passed so the playlist can tell a user skip from the end of a
                        // track.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio223103.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Toggles between SEQUENTIAL and SHUFFLE with a confirming toast; any mode other
                // than SEQUENTIAL counts as shuffle being on.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                    } else {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, showing a toast at each step.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = currentRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Context-menu entries carry the track index as the item id and the action as the group id: 6
     * track info, 1 to 3 system sounds, 4 share, 11 download and play, 12 download, 13 cancel
     * download, 14 and 15 play, 16 pause, 17 stop, 18 rewind, 19 delete file.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // -1 marks an entry not built with a track index, so it goes to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Track info only stores the item and shows the progress dialog; onPrepareDialog starts
        // the fetch.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                // playlist.getItem is given the index without a validity check; a null item leaves
                // the dialog unshown, but the selection still counts as handled.
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    gettingTrackInfo = item;
                    showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                }
            }
            return true;
        }
        Intent intent = null;
        // groupId selects the action; the switch falls back to the base class for unknown groups.
        switch (groupId) {
            // For each sound type, write-settings permission is settled first and the storage
            // permission afterwards inside setAsSound.
            case 1:
                if (showRingtone) {
                    if (canWriteSettings()) {
                        setAsSound(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            case 2:
                if (showNotificationSound) {
                    if (canWriteSettings()) {
                        setAsSound(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            case 3:
                if (showAlarmSound) {
                    if (canWriteSettings()) {
                        setAsSound(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            // Share builds a text-only send intent from the item's formatted details, falling back
            // to the app name.
            case 4:
                if (showShare) {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            String nowPlaying = formatNowPlaying(item);
                            // formatNowPlaying returns "" for an item with neither title nor uri.
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppNames.getAppName(Audio223103.this, appIndex));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(Audio223103.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio223103.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Download and play: the cache service downloads the file and then fires a
            // PendingIntent that plays the track in AudioService. Alongside it goes a second
            // PendingIntent that can reload this playlist from its saved file.
            case 11:
                // Download and play
                if (playlist != null) {
                    // Only cacheable items that are not live streams can be downloaded; others are
                    // silently ignored.
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next, so
                        // it is kept apart from others built from an equal intent.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio223103_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TITLE", title);
                        }
                        // The load intent lets the play path reload the saved playlist file when
                        // it runs without this activity's playlist in memory.
                        Intent loadIntent = Audio223103_PlaylistManager.createLoadIntent(this, "Audio223103_playlist.json");
                        playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // Flag 0 creates or reuses a PendingIntent for this request code; the null
                        // check covers a failure to create it.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes through a started-service DOWNLOAD intent with the autoplay
                            // extras.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(item.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Audio223103.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only, with no playback afterwards; the same cacheable, non-live check
            // applies.
            case 12:
                // Download
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // Without a bound cache service the download is requested through a
                        // started-service intent with AUTOPLAY set to false.
                        if (audioCacheService == null) {
                            intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", item.uri);
                            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(item.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound service; without it the selection is still reported as
            // handled.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Both groups start the selected track through startPlayTrack and log the playback
            // event.
            case 14:
            case 15:
                startPlayTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause applies only when the row is the service's current track of this playlist;
            // otherwise the entry does nothing.
            case 16:
                // Pause the current track
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    // The error count and resume-pending flag are reset before pausing, as on the
                    // other user-driven playback paths.
                    audioService.errorCount = 0;
                    audioService.setResumePending(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            // Stop follows the same current-track check as pause.
            case 17:
                // Stop the current track
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.errorCount = 0;
                    audioService.setResumePending(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Rewind seeks the service to 0 for the current track, and resets the saved progress
            // of any track through the cache service.
            case 18:
                // Rewind the track to its beginning
                if (audioService != null && playlist != null) {
                    // The rows are redrawn only when something was reset.
                    boolean changed = false;
                    // For the current track the seek happens even without the cache service; the
                    // stored progress is reset only when it is bound.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.errorCount = 0;
                        audioService.setResumePending(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        // A track that is not current only has its stored progress reset, and only
                        // when the cache service is bound.
                        audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the downloaded file, directly through the bound service or through a
            // started-service DELETE intent.
            case 19:
                // Delete the downloaded file
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        // The started-service path makes the delete work even before the cache
                        // service connection has been made.
                        if (audioCacheService == null) {
                            intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", item.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteItem(item.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Registered in onStart for the SetRingtoneService result and error broadcasts; its onReceive
     * body is empty, so those broadcasts change nothing on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the AudioService broadcasts and updates the controls, but only while the service
     * plays this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The action string decides which of the five broadcast kinds is handled below.
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored, so the controls stay in their reset
            // state.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // A state change updates the title, buttons, blinker and seek bar for the new state
            // and then redraws the list rows.
            if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.STATE");
                intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing shows pause at once and resets progress, before the track has a
                    // duration.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Paused shows play and starts the blinking time display.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinker();
                        break;
                    // Stopped resets the seek bar and stops blinking; the title is blanked unless
                    // it already reads no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // Blanking instead of writing no_track keeps the NOW_PLAYING_TEXT
                        // handler's restore rule consistent.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing goes through updateSeekBar, which sets max, position and the
                    // one-second polling.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    default:
                        break;
                }
                // The rows are redrawn for every state so each row shows the new playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek results from the service move the bar and the time text; the position
                // defaults to 0 if the extra is missing.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. While stopped, a title that already exists, other
                // than no_track, is replaced by "" rather than the new text.
                String text = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // For example, when stopped with the title "Track A", new text "Track B" is
                    // shown as ""; with the title no_track, "Track B" is shown.
                    boolean restoreText = true;
                    if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        restoreText = false;
                    }
                    if (restoreText) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR".equals(action)) {
                // Error messages take the place of the track title; a missing message leaves the
                // title unchanged.
                String message = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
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
     * Applies playlist manager results: a loaded or expanded playlist replaces the activity's own,
     * is synced to the service and re-attached to the list. Not loaded starts an expand, and an
     * expand error stops the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // samePlaylist is computed from the old playlist before it is replaced: it is true
            // when the service has no playlist or its playlist matches ours.
            if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223103.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playlist has been successfully loaded from a file
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The user's saved modes override whatever modes the loaded playlist was stored
                // with.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                // The manager passes the result through its static slot rather than in the
                // broadcast intent.
                Playlist basePlaylist = Audio223103_PlaylistManager.getCurrentPlaylist();
                if (basePlaylist != null) {
                    playlist = basePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist carries the service's current track and state over, or leaves a
                    // non-matching service playlist alone.
                    syncPlaylist(playlist);
                    setupAdapter();
                    updateModeIndicators();
                    // The loaded playlist is saved back at once, with the modes just applied.
                    savePlaylist();
                    // Hands the new instance to the service again when it was on this playlist or
                    // had none, so both share the same object.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    // The seek bar and the paused blinker are refreshed because the playlist
                    // identity changed.
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinker();
                    }
                }
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist has not yet been expanded
                startPlaylistExpand();
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223103.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The playlist was expanded and may have replaced the older version
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Expanded results are applied as in the loaded case, but without saving, since
                // the expand request asked the manager to save, and without refreshing the seek
                // bar.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                // A null result still stops the refresh progress below.
                Playlist basePlaylist = Audio223103_PlaylistManager.getCurrentPlaylist();
                if (basePlaylist != null) {
                    playlist = basePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    setupAdapter();
                    updateModeIndicators();
                    // Same sharing rule as for a load, with samePlaylist taken before the
                    // replacement.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // Progress stops whether or not a playlist arrived.
                stopRefreshProgress();
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223103.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // The playlist was saved to a file
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223103.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR_EXPANDING status stops the refresh progress; other error statuses
                // are ignored.
                String statusCode = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // valueOf throws if the status string is not a PlaylistStatus name.
                    PlaylistStatus loadStatus = PlaylistStatus.valueOf(statusCode);
                    switch (loadStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Selects the index, then, when both the adapter item and the service exist, gives the service
     * our playlist and tells it to play that index. If the service is not bound yet, the same
     * intent is used to bind.
     */
    private void startPlayTrack(int index) {
        if (playlist != null) {
            // The index is set even when playback does not start, so the selection still moves.
            playlist.setCurrentIndex(index);
        }
        // The item is taken from the adapter, which must already be attached for playback to
        // start.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        // Without a service nothing is sent; the connection callback cannot replay it because
        // autoPlayTrack is not set here.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setResumePending(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so updateSeekBar takes the service's now-playing text rather than the
            // previous title.
            trackTitleView = null;
            // Binding with the play intent starts the connection; onServiceConnected then updates
            // the seek bar.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }

    }

    // Handle a click in the RecyclerView
    @Override
    public void onItemClick(int index) {
        // Negative indices, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (index >= 0) {
            startPlayTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the row's context menu with the track index as every entry's item id and the action
     * as its group id, matching onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int i) {
        // Invalid indices build an empty menu.
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
                // Set the context menu header
                contextMenu.setHeaderTitle(item.title);
                // Add the context menu "Track Info" option
                contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                // A valid index whose item is null still gets the generic header and the sound and
                // share entries, but no track info entry.
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with telephony, matching the check in
            // startSetRingtone.
            if (showRingtone && hasTelephony()) {
                contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationSound) {
                contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmSound) {
                contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            // The show* flags start true and are not changed in this class, so these entries
            // appear whenever their conditions hold.
            if (showShare) {
                contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

}
