/*
 * Runs an Android screen that lists audio tracks and drives playback through a bound AudioService,
 * with a second binding to AudioCacheService for offline copies. onCreate either builds the
 * playlist straight from the track resource arrays or asks Audio223271_PlaylistManager to load or
 * expand it; the manager answers through local broadcasts handled by PlaylistManagerReceiver.
 * onStart binds both services and registers the receivers, and onStop saves, unbinds and
 * unregisters them. When the audio service connects, the activity and service settle on one shared
 * Playlist object, and pending auto-play is started. Playback broadcasts, the seek bar, menus and
 * the per-track context menu all read or change that shared playlist and service, gated by
 * isPlaylistActive.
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

public class Audio223271 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;

    /**
     * One checker shared by every instance of this activity; isParentReachable passes it this
     * activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Created on the first showToast call and then reused, so a new message replaces the text of
     * the visible toast instead of queuing another one.
     */
    private Toast toast = null;

    /**
     * Tint for the play, pause, prev and next buttons and the time and title text; starts at this
     * fixed value until applyThemeColors replaces it from the toolbar theme or swatch.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; applyThemeColors
     * recomputes it from the toolbar theme's secondary text color.
     */
    private int iconColor = accentColor;
    /**
     * serviceConnected is set by onServiceConnected and cleared on disconnect or onStop.
     * serviceBindPending is set as soon as bindService is called, so onStart and playTrackAt don't
     * bind twice before the connection arrives. onStop unbinds when either flag is set.
     */
    private boolean serviceConnected = false;
    private boolean serviceBindPending = false;
    /**
     * Set from the service binder on connection and cleared only in onDestroy, so it can still
     * point at the last service after onServiceDisconnected.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * These flags gate both the entries onCreateContextMenu adds and the handling in
     * onContextItemSelected; shareIconEnabled instead controls whether the toolbar share item is
     * shown or removed.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareIconEnabled = true;

    /**
     * Holds the result of bindService in onStart, and is set again on connection; onStop unbinds
     * only when it is true, and onServiceDisconnected clears it.
     */
    private boolean cacheBound = false;

    /**
     * Built on the thread that creates the activity, so runnables posted from metadata callbacks
     * run on the UI thread where showDialog and removeDialog are allowed.
     */
    private final Handler handler = new Handler();

    /**
     * Assigned in onCreate; several callbacks call getAdapter on it directly, so they expect
     * onCreate to have run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Each receiver field is non-null exactly while it is registered with localBroadcastManager:
     * onStart creates and registers it when null, and onStop unregisters and nulls it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cached view lookups filled lazily by the setters; onStop nulls titleView and seekBar, and
     * playTrackAt nulls titleView, so the next use looks them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    // For tracking the device display rotation
    private int displayRotation = -1;

    // Index of a track to play automatically, or -1 if no track should be automatically selected.
    private int autoPlayTrack = -1;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingConfig;

    /**
     * The activity's playlist. It may be swapped for the service's own instance on connection, or
     * for the manager's loaded or expanded copy, so identity can change under any method that
     * reads it.
     */
    private Playlist playlist;

    private CacheStatus cacheStatus;

    /**
     * Mirrors the text last passed to setTitleText. Comparing it with the no_track string decides
     * whether the title may be overwritten or cleared, and it is saved across recreation.
     */
    private String statusText;
    /**
     * refreshNeeded keeps the refresh menu item only for expandable playlists. progressRunning
     * records a refresh animation requested before that menu item existed, and playlistExpandable
     * says the manager service owns loading and saving.
     */
    private boolean refreshNeeded;
    private boolean progressRunning;
    private boolean playlistExpandable;
    private boolean pendingAutoPlay;
    private MenuItem refreshItem;

    /**
     * Sound kind (1 ringtone, 2 notification, 3 alarm) and playlist index carried across the
     * permission dialog, the runtime request and the write-settings screen; -1 in both means
     * nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestType = -1;

    /**
     * Resource id of the app name, looked up once in onCreate and used as share text when no track
     * text is available.
     */
    int defaultIndex = -1;

    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private int toolbarColor;

    // Connection to play service
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Runs when the bind from onStart or playTrackAt completes. It refreshes the controls,
        // restarts the pause blink, reconciles which Playlist object the activity and service
        // share, then consumes any pending auto-play.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            // The cast requires the service's onBind to return a ServiceBinder; the service is
            // reached through its serviceRef.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceConnected = true;

            // Refreshes the controls first, so the seek bar and title show the service's current
            // state even when no playlist has been loaded yet.
            updatePlaybackUi();

            // Blink the current time while playback is paused
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {

                if (blinker != null) {

                    blinker.start();
                }
            }

            // Without an activity playlist there is nothing to hand over or auto-play;
            // PlaylistManagerReceiver will call updatePlaylist once one arrives.
            if (playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {

                    // Service has a loaded playlist; adopt its copy if it is the same playlist
                    if (playlist.matches(servicePlaylist)) {

                        // Adopting the service's instance means index or shuffle changes made by
                        // the service are seen directly by the activity and its adapter. A
                        // different playlist is left alone, so another screen's playback isn't
                        // replaced.
                        playlist = servicePlaylist;

                        // The error count and resume flag are reset whenever a playlist is
                        // (re)attached, matching what playTrackAt and updatePlaylist do.
                        audioService.errorCount = 0;
                        audioService.setResumePending(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {

                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                } else {

                    // Service doesn't have a playlist yet
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setResumePending(false);
                }

                // An explicit track from the launch intent wins over the generic auto-play flag,
                // which plays track 0. Both are cleared so a later reconnection doesn't restart
                // playback.
                if (autoPlayTrack >= 0) {

                    playTrackAt(autoPlayTrack);

                    autoPlayTrack = -1;
                    pendingAutoPlay = false;

                } else if (pendingAutoPlay) {

                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            // The icons are redrawn now because the saved-mode fallbacks can read the service's
            // modes once it is known.
            updateShuffleIcon(getShuffleModeOrDefault());
            updateRepeatIcon(getRepeatModeOrDefault());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {

            // Only the flag is cleared; audioService keeps its reference and serviceBindPending is
            // left as it was.
            serviceConnected = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        // Runs after onStart binds the cache service. It selects the cache records file, passes
        // the file named after this activity to mergeAndDeleteFile, then runs a sync. The sync
        // needs cacheService set, so it has to come last.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Audio223271_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag and cacheStatus are cleared. cacheService keeps its reference.
            cacheBound = false;
            cacheStatus = null;
        }
    };

    // Updates the seek bar and time label while playing
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {

            if (audioService != null && seekBar != null) {

                int position = audioService.getCurrentPosition();

                // A position of -1 means the service has none to report. The bar is set to -1,
                // which ProgressBar clamps to its minimum, and the label reads 0:00.
                if (position != -1) {

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));

                } else {

                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {

                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Flipped on each BlinkTimer tick so the current-time label alternates between visible and
     * invisible while playback is paused; stopTimeBlink stops the timer and leaves the label
     * visible.
     */
    private boolean timeVisibleToggle = false;
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {

            if (currentTimeView != null) {

                currentTimeView.setVisibility(timeVisibleToggle ? View.VISIBLE : View.INVISIBLE);
                timeVisibleToggle = !timeVisibleToggle;
            }
        }
    });

    /**
     * At most one sync runs at a time: startCacheSync only starts a new one when none exists or
     * the last one has FINISHED, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheTask;

    /**
     * Contents of the track info dialog, kept in fields so onPrepareDialog can fill the view and
     * onSaveInstanceState can carry them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;

    /**
     * The running metadata fetch. Cancelling the progress dialog cancels it, as does onDestroy,
     * and showTrackInfo clears it when results arrive.
     */
    MetadataTask trackInfoTask;
    // Latest Html file known to be bad for retrieving track info
    volatile String lastBadHtml;

    /**
     * True while the track info dialog is up; its OK and cancel handlers clear it, and onCreate
     * uses it to choose the playlist reload age.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Applies a sound choice once external storage write permission is held. Without it the
     * request is stored in the fields and either explained in a dialog or requested right away,
     * with which as the request code, so onRequestPermissionsResult can finish the job. Example:
     * which=2, index=5 with permission already granted calls setSystemSound(5, TYPE_NOTIFICATION)
     * and then clears both fields.
     */
    private void requestPermissionAndApply(int which, int index) {

        permissionRequestCode = which;
        permissionRequestType = index;

        // Check if the permission is already available.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // If rationale should be shown to user, display it, and request permission on OK
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),

                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {

                                // This which is the dialog button id and hides the method
                                // parameter; the request code comes from the field saved above.
                                switch (which) {

                                    case DialogInterface.BUTTON_NEGATIVE:

                                        permissionRequestCode = -1;
                                        permissionRequestType = -1;
                                        return;

                                    case DialogInterface.BUTTON_POSITIVE:

                                        // The field still equals the outer which, so
                                        // onRequestPermissionsResult maps the answer back to the
                                        // same sound kind.
                                        ActivityCompat.requestPermissions(Audio223271.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        return;

                                    default:

                                        permissionRequestCode = -1;
                                        permissionRequestType = -1;
                                        return;
                                }
                            }

                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {

                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                            }
                        });

                // The fields stay set while the dialog is open; the dialog's handlers, or the
                // permission result, clear them.
                return;
            }

            // No rationale needed, so request permission directly.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, which);

            return;
        }

        // Ringtone is the starting value, used as-is for code 1; codes 2 and 3 replace it.
        int type = RingtoneManager.TYPE_RINGTONE;

        switch (which) {

            case 1:

                setSystemSound(index, type);
                break;

            case 2:

                type = RingtoneManager.TYPE_NOTIFICATION;
                setSystemSound(index, type);
                break;

            case 3:

                type = RingtoneManager.TYPE_ALARM;
                setSystemSound(index, type);
                break;

            // Any other code applies nothing, but the pending fields are still cleared below.
            default:

                break;
        }

        permissionRequestCode = -1;
        permissionRequestType = -1;
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, item not a
     * live stream, and for ringtones only a device with a phone radio. Each failure shows its own
     * toast. On success SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setSystemSound(int index, int type) {

        if (isExternalStorageMounted()) {

            if (playlist != null) {

                AudioItem selectedItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (selectedItem != null) {

                    if (selectedItem.type.isLiveStream()) {

                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)),
                                Toast.LENGTH_LONG).show();

                    } else {

                        // isNonGsmPhone returns true when there is no TelephonyManager or the
                        // phone type is anything but PHONE_TYPE_NONE, so ringtones are refused
                        // only on devices reporting no phone radio.
                        if (!isNonGsmPhone() && type == RingtoneManager.TYPE_RINGTONE) {

                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();

                        } else {

                            final Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }

                } else {

                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {

            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the label shown in the error toasts. Only the three RingtoneManager types are
     * accepted; any other value throws IllegalArgumentException, and the callers here pass only
     * those three.
     */
    private String getSoundTypeLabel(int type) {

        int typeLabelID = 0;

        switch (type) {

            case RingtoneManager.TYPE_RINGTONE:

                typeLabelID = R.string.ringtone;

                break;

            case RingtoneManager.TYPE_NOTIFICATION:

                typeLabelID = R.string.notification_sound;

                break;

            case RingtoneManager.TYPE_ALARM:

                typeLabelID = R.string.alarm_sound;

                break;

            default:

                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type) );
        }

        return getString(typeLabelID);
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the age limit in
     * milliseconds. The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the receiver expands the playlist on the latter.
     */
    private void loadPlaylist(long maxValidTimeMS) {

        Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223271.PlaylistManager.action.LOAD", null, this, Audio223271_PlaylistManager.class);

        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", "Audio223271_playlist.json");
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxValidTimeMS);

        startService(intent);
    }

    /**
     * Both buttons share one click listener, which tells OK from Cancel by the button id;
     * dismissing with back goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Null or empty messages are ignored; otherwise the single cached Toast gets the new text and
     * is shown again.
     */
    private void showToast(String msg) {

        if (msg != null && msg.length() > 0) {

            if (toast == null) {

                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {

                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Builds the share text. For title "T", artist "B" and year "Y" with no album, the result is
     * "T (B, Y)", followed by a space and the URI when the item has a link. Without a title the
     * URI alone is used. With neither, the result is empty.
     */
    private String formatNowPlaying(AudioItem item) {

        String nowPlaying = "";

        if (item != null && item.title != null && item.title.length() > 0) {

            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            nowPlaying = item.title;

            if (hasAlbum || hasArtist || hasYear) {

                nowPlaying += " (";

                // With an album present, artist and year follow it in that order, e.g. album "A",
                // artist "B", year "Y" gives "T (A, B, Y)".
                if (hasAlbum) {

                    nowPlaying += album;

                    if (hasArtist) {

                        nowPlaying += ", " + artist;
                    }

                    if (hasYear) {

                        nowPlaying += ", " + year;
                    }

                } else if (hasArtist) {

                    nowPlaying += artist;

                    if (hasYear) {

                        nowPlaying += ", " + year;
                    }

                } else if (hasYear) {

                    nowPlaying += year;
                }

                nowPlaying += ")";
            }

            // Remote items also carry their URI, so the shared text names where to listen.
            if (item.isRemote()) {

                if (nowPlaying.length() > 0) {

                    nowPlaying += " ";
                }

                nowPlaying += item.uri;
            }

        } else if (item != null && item.uri != null && item.uri.length() > 0) {

            nowPlaying = item.uri;
        }

        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * True only when both the service and the activity playlist exist and the activity's playlist
     * matches the one the service holds. Most UI updates and all AudioServiceReceiver handling are
     * gated on this, so another screen's playback doesn't change these controls.
     */
    private boolean isPlaylistActive() {

        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Starts playback of the track at an adapter position. The item is looked up through the
     * adapter, so without an adapter or a connected service nothing starts. The playlist is handed
     * to the service, then its play action is sent with TRACK_INDEX.
     */
    private void playTrackAt(int index) {

        if (playlist != null) {

            playlist.setCurrentIndex(index);
        }

        int trackIndex = index;

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setResumePending(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Audio223271.this, audioService.getClass());

            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Reset so the title view is looked up again
            titleView = null;

            // If the service isn't bound yet, binding with the same play intent lets
            // onServiceConnected refresh the UI once it arrives; otherwise the UI is refreshed
            // now.
            if (!serviceConnected) {

                serviceBindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);

            } else {

                updatePlaybackUi();
            }
        }
    }

    /**
     * Holds the user's shuffle and repeat modes under a fixed name, so they carry across
     * activities. The activity-private prefs used for the list position are separate.
     */
    private SharedPreferences getPlayerPreferences() {

        return getSharedPreferences("com.ZenbeRel.QiroaahMummarLengkap.AudioActivity", Context.MODE_PRIVATE);
    }

    // Returns the saved repeat mode from shared preferences;
    // otherwise returns the mode from the playlist, if set, or a default
    private Playlist.RepeatMode getRepeatModeOrDefault() {

        // getSavedRepeatMode falls back to OFF when no mode is stored, so the playlist and service
        // fallbacks below apply only if no preferences object is returned. A stored string that
        // isn't a RepeatMode name makes valueOf throw.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

        if (repeatMode == null) {

            if (playlist != null) {

                repeatMode = playlist.repeatMode;

            } else {

                if (audioService != null) {

                    repeatMode = audioService.getRepeatMode();

                } else {

                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    // Returns the saved shuffle mode from shared preferences;
    // otherwise returns the mode from the playlist, if set, or a default
    private Playlist.ShuffleMode getShuffleModeOrDefault() {

        // Same chain as the repeat mode: saved preference, else the playlist's mode, else the
        // service's, else SEQUENTIAL. The stored default means the later steps apply only without
        // a preferences object.
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

        if (shuffleMode == null) {

            if (playlist != null) {

                shuffleMode = playlist.shuffleMode;

            } else {

                if (audioService != null) {

                    shuffleMode = audioService.getShuffleMode();

                } else {

                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    // Gets the last shuffle mode, if any, set by user
    private Playlist.ShuffleMode getSavedShuffleMode() {

        Playlist.ShuffleMode which = null;
        SharedPreferences settings = getPlayerPreferences();

        if (settings != null) {

            // PLAYLIST_MODE is the key setShuffleMode writes; the stored value is the enum name,
            // which valueOf turns back.
            which = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return which;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {

        Playlist.RepeatMode which = null;
        SharedPreferences settings = getPlayerPreferences();

        if (settings != null) {

            which = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return which;
    }

    /**
     * Applies a shuffle mode to the activity playlist, the service's playlist, the icon and the
     * saved preference, then shows the optional toast. Switching to SHUFFLE reorders the activity
     * playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode which, String toastMsg) {

        Playlist serviceList = null;

        if (playlist != null) {

            playlist.shuffleMode = which;

            if (which == Playlist.ShuffleMode.SHUFFLE) {

                playlist.shuffle();
            }
        }

        if (audioService != null) {

            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null) {

            serviceList.shuffleMode = which;

            if (which == Playlist.ShuffleMode.SHUFFLE) {

                // The service's list is shuffled only when sameTracks says it differs from the
                // activity's list, or there is no activity list. When both fields hold one shared
                // object, as after onServiceConnected adopts it, this avoids reordering it a
                // second time.
                boolean doShuffle = playlist != null ? !serviceList.sameTracks(playlist) : true;

                if (doShuffle) {

                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIcon(which);

        SharedPreferences preferences = getPlayerPreferences();

        if (preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {

                editor.putString("PLAYLIST_MODE", which.name());
                // commit writes synchronously, so getShuffleModeOrDefault reads the new mode
                // straight away.
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {

            showToast(toastMsg);
        }
    }

    /**
     * Pushes the repeat mode to the service first, then the activity playlist, the icon and the
     * saved preference, showing the toast only for a non-empty message. Menu calls pass null to
     * skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode which, String toastMsg) {

        if (audioService != null) {

            audioService.setRepeatMode(which);
        }

        if (playlist != null) {

            playlist.repeatMode = which;
        }

        updateRepeatIcon(which);

        SharedPreferences preferences = getPlayerPreferences();

        if (preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {

                editor.putString("REPEAT_MODE", which.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {

            showToast(toastMsg);
        }
    }

    /**
     * SEQUENTIAL resets the drawable and tints it with iconColor; SHUFFLE keeps the drawable and
     * tints it with accentColor. Any other value takes the default path, which tints with
     * iconColor and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode which) {

        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        int color = iconColor;

        if (indicator != null) {

            switch (which) {

                case SEQUENTIAL:

                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;

                case SHUFFLE:

                    color = accentColor;
                    break;

                default:

                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the plain repeat drawable tinted with iconColor, ONE_TRACK the repeat-one drawable
     * tinted with accentColor. ALL_TRACKS first applies the theme primary color, which the final
     * setColorFilter then replaces with accentColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode which) {

        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        int color = iconColor;

        if (indicator != null) {

            switch (which) {

                case OFF:

                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;

                case ONE_TRACK:

                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;

                case ALL_TRACKS:

                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));

                    color = accentColor;

                    break;

                default:

                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }


    // Handles broadcasts from the playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Reacts to manager results. LOADED and EXPANDED adopt the manager's playlist, apply the
         * user's saved modes and hand it to the service when appropriate. NOT_LOADED starts an
         * expansion, and ERROR_EXPANDING stops the refresh animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223271.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist field is replaced, so matches compares the
                // service's list with the activity's previous playlist. The new one goes to the
                // service only if the service had none or was already playing this screen's list.
                final boolean doPlay = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode savedRepeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode savedShuffleMode = getShuffleModeOrDefault();
                Playlist loadedPlaylist = Audio223271_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {

                    // Apply the user's modes to the loaded playlist
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // updatePlaylist may also hand it to the service, carrying over the service's
                    // current index.
                    updatePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleModeOrDefault());
                    updateRepeatIcon(getRepeatModeOrDefault());
                    // Only the loaded case saves here; expandPlaylist already asked the manager to
                    // save after expanding.
                    savePlaylist();

                    if (doPlay) {

                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updatePlaybackUi();

                    // Blink the current time while playback is paused
                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {

                        if (blinker != null) {

                            blinker.start();
                        }
                    }
                }

            } else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                expandPlaylist();

            } else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223271.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                final boolean doPlay = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode savedRepeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode savedShuffleMode = getShuffleModeOrDefault();
                Playlist expandedPlaylist = Audio223271_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {

                    playlist = expandedPlaylist;

                    // Apply the user's modes to the expanded playlist
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    updatePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleModeOrDefault());
                    updateRepeatIcon(getRepeatModeOrDefault());

                    if (doPlay) {

                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // Turn off refresh animation
                stopRefreshAnimation();

            } else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223271.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223271.PlaylistManager.broadcast.ERROR".equals(action)) {

                String errorMessage = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.STATUS");

                if (errorMessage != null) {

                    // valueOf throws if the status text isn't a PlaylistStatus name; only
                    // ERROR_EXPANDING has a reaction, which ends the refresh animation started by
                    // expandPlaylist.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorMessage);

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

    // Handles broadcasts from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Applies service broadcasts to the controls, but only while this screen's playlist is the
         * active one. STATE_CHANGED switches the play and pause buttons, resets or restores the
         * time, and starts or stops the pause blink, then redraws the list rows. POSITION_CHANGED,
         * NOW_PLAYING_TEXT_CHANGED and ERROR update the seek bar or title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Only react while this activity's playlist is the one the service plays
            if (!isPlaylistActive()) {

                return;
            }

            if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.STATE");
                // The player type extra is read and its value dropped.
                intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws NullPointerException if the STATE extra is missing, and
                // IllegalArgumentException for an unknown name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState) {

                    case Preparing:

                        if (audioService != null) {

                            setTitleText(audioService.getNowPlayingText());
                        }

                        setAccentOrDefault(true);
                        stopTimeBlink();

                        if (seekBar != null) {

                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;

                    case Stopped:

                        // onStop nulls the seek bar field, so it is looked up again here before
                        // resetting.
                        if (seekBar == null) {

                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {

                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        setAccentOrDefault(false);
                        stopTimeBlink();

                        // Clear track info if not 'None selected'
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {

                            setTitleText("");
                        }

                        break;

                    case Playing:

                        updatePlaybackUi();
                        setAccentOrDefault(true);
                        stopTimeBlink();

                        break;

                    case Paused:

                        setAccentOrDefault(false);

                        if (blinker != null) {

                            blinker.start();
                        }

                        break;

                    default:

                        break;
                }

                // Rows show per-track playback state, so the list is redrawn after every state
                // change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }

            } else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED".equals(action)) {

                // The position is read and applied only when the seek bar exists; otherwise the
                // broadcast is ignored.
                int seekPosition = 0;

                if (seekBar != null) {

                    seekPosition = intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // This local hides the field of the same name; the field is reached through
                // Audio223271.this. Empty text becomes no_track. A new text that arrives while the
                // service is Stopped, when a real track title is showing, blanks the title
                // instead.
                String statusText = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.NOW_PLAYING_TEXT");

                if (statusText == null || statusText.length() == 0) {

                    statusText = getString(R.string.no_track);

                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && (Audio223271.this.statusText != null && !Audio223271.this.statusText.equals(getString(R.string.no_track)))) {

                    statusText = "";
                }

                setTitleText(statusText);

            } else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR".equals(action)) {

                String errorMessage = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.ERROR_MESSAGE");

                if (errorMessage != null) {

                    setTitleText(errorMessage);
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

    // Receives broadcast intents from audio cache manager
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Runs a cache sync once both the cache service and the playlist are there, unless one is
     * still running.
     */
    private void startCacheSync() {

        // AsyncTask instances run only once, so each sync creates a new task; owner is set before
        // execute because doInBackground reads the activity's fields through it.
        if (cacheService != null && playlist != null && (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED)) {

            cacheTask = new CacheSyncTask();
            cacheTask.owner = this;
            cacheTask.execute();
        }
    }

    // Brings the cache records in line with the files on storage and the playback state
    final class CacheSyncTask extends AsyncTask {

        Audio223271 owner;

        /**
         * Walks the activity's playlist on a background thread and brings each cache record in
         * line with the storage and the service. A downloaded flag is kept only when caching is
         * enabled and the file exists, queued items are downloaded when allowed, and the service's
         * current track gets PLAYING, STREAMING or PAUSED. The result is true if any record was
         * changed.
         */
        @Override
        protected final Object doInBackground(Object[] args) {

            Playlist ownerPlaylist = owner.playlist;
            AudioService ownerService = owner.audioService;
            boolean syncedWithPlaylist = false;

            if (ownerPlaylist != null && owner.cacheService != null) {

                final boolean canPlayCachedItems = CachePolicy.isCachingEnabled();
                final boolean canDownloadItems = CachePolicy.isAutoDownloadEnabled();

                if (ownerService != null) {

                    // When the service plays another playlist, every item is compared against
                    // AudioItem.empty() rather than the service's track, so no item here is
                    // treated as the current one.
                    boolean syncedWithServicePlaylist = ownerPlaylist.matches(ownerService.getPlaylist());
                    AudioItem serviceItem = syncedWithServicePlaylist ? ownerService.getCurrentItem() : AudioItem.empty();
                    int arraySize = ownerPlaylist.size();

                    // isCancelled is checked on each pass, so onStop's cancel ends the loop
                    // between items.
                    for (int i = 0; i < arraySize && !isCancelled(); i++) {

                        AudioItem audioItem = ownerPlaylist.getItem(i);

                        if (audioItem != null) {

                            String trackPath = audioItem.uri;
                            boolean trackAudioItemsEqual = audioItem.matches(serviceItem);

                            if (owner.cacheService.isItemAvailable(trackPath)) {

                                CacheItem cacheItem = owner.cacheService.getItem(trackPath);

                                if (cacheItem.downloaded) {

                                    // A record flagged as downloaded loses the flag when caching
                                    // is off or its file has gone from storage.
                                    if (!(canPlayCachedItems && owner.isCachedFileAvailable(cacheItem.fileName))) {

                                        owner.cacheService.setItemFlag(trackPath, false);
                                        syncedWithPlaylist = true;
                                    }

                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {

                                    if (canPlayCachedItems && owner.isCachedFileAvailable(cacheItem.fileName)) {

                                        owner.cacheService.setItemFlag(trackPath, true);

                                    } else {

                                        owner.cacheService.setItemStatus(trackPath, CacheItem.CacheState.NONE);
                                    }

                                    syncedWithPlaylist = true;
                                }

                                // Read from the record fetched before the updates above.
                                CacheItem.CacheState state = cacheItem.status;

                                if (canDownloadItems && state == CacheItem.CacheState.QUEUED) {

                                    // Start download if the item is queued and isn't live
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {

                                        owner.cacheService.download(audioItem.uri);
                                    }

                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!syncedWithServicePlaylist || !trackAudioItemsEqual)) {

                                    owner.cacheService.setItemStatus(trackPath, CacheItem.CacheState.STOPPED);
                                    syncedWithPlaylist = true;
                                }
                            }

                            // Set state of service item
                            if (syncedWithServicePlaylist && trackAudioItemsEqual) {

                                CacheItem.CacheState newState;

                                if (ownerService.isPlaying()) {

                                    if (ownerService.isStreaming()) {

                                        newState = CacheItem.CacheState.STREAMING;

                                    } else {

                                        newState = CacheItem.CacheState.PLAYING;
                                    }

                                } else if (ownerService.isPaused()) {

                                    newState = CacheItem.CacheState.PAUSED;

                                } else {

                                    continue;
                                }

                                owner.cacheService.setItemStatus(trackPath, newState);
                                syncedWithPlaylist = true;
                            }
                        }
                    }

                } else {

                    // Without a service only the downloaded-flag reconciliation runs. For example,
                    // a DOWNLOADED record whose file is missing is set to NONE and counts as a
                    // change.
                    int arraySize = ownerPlaylist.size();

                    for (int i = 0; i < arraySize && !isCancelled(); i++) {

                        AudioItem audioItem = ownerPlaylist.getItem(i);

                        if (audioItem != null) {

                            String trackPath = audioItem.uri;

                            if (owner.cacheService.isItemAvailable(trackPath)) {

                                CacheItem cacheItem = owner.cacheService.getItem(trackPath);

                                if (cacheItem.downloaded) {

                                    if (canPlayCachedItems && owner.isCachedFileAvailable(cacheItem.fileName)) {

                                        continue;
                                    }

                                    owner.cacheService.setItemFlag(trackPath, false);

                                } else {

                                    if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {

                                        continue;
                                    }

                                    if (canPlayCachedItems && owner.isCachedFileAvailable(cacheItem.fileName)) {

                                        owner.cacheService.setItemFlag(trackPath, true);

                                    } else {

                                        owner.cacheService.setItemStatus(trackPath, CacheItem.CacheState.NONE);
                                    }
                                }

                                syncedWithPlaylist = true;
                            }
                        }
                    }
                }

            } else if (ownerPlaylist != null) {

                AudioCacheService service = owner.cacheService;
            }

            return syncedWithPlaylist;
        }

        /**
         * Runs on the UI thread; a changed record set triggers a list redraw unless the task was
         * cancelled. doInBackground returns a boxed boolean, so the cast and unboxing get a value.
         */
        @Override
        protected final void onPostExecute(Object resultObj) {

            Boolean success = (Boolean) resultObj;

            if (!isCancelled() && success && owner.recyclerView != null) {

                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * False for a null or empty name or a missing service; otherwise true only if the path the
     * cache service gives for that name exists on storage.
     */
    private boolean isCachedFileAvailable(String fileName) {

        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * True when the content is non-null and differs from the last page recorded in lastBadHtml;
     * onPrepareDialog passes an item URI here to decide whether to fetch stream metadata.
     */
    private boolean isNewHtml(String htmlContent) {

        boolean answer = htmlContent != null && !htmlContent.equals(lastBadHtml);

        return answer;
    }

    /**
     * Receives the track and its stream metadata and posts the dialog work to the UI thread. The
     * title is "item title", or "item title", two line breaks and the song title when metadata has
     * one. For present metadata, online status, listeners, peak, maximum and bitrate go on
     * separate lines. Artist, album and year are cleared, the scroll resets to the top, and the
     * info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 metadata) {

        // Clearing these first marks the fetch finished, so a later progress-dialog cancel finds
        // no task to cancel.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {

            handler.post(new Runnable() {

                @Override
                public final void run() {

                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    String props = "";
                    String sep = System.getProperty("line.separator");

                    // The empty metadata is detected by reference against TrackInfo2.empty().
                    if (metadata == null || metadata == TrackInfo2.empty()) {

                        trackInfoTitle = item.title;

                    } else if (metadata.getSongTitle().length() > 0) {

                        trackInfoTitle = item.title + sep + sep + metadata.getSongTitle();

                    } else {

                        trackInfoTitle = item.title;
                    }

                    if (metadata != null && metadata != TrackInfo2.empty()) {

                        String onlineStr = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        props += onlineStr + sep;

                        onlineStr = getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners));
                        props += onlineStr + sep;

                        onlineStr = getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners));
                        props += onlineStr + sep;

                        onlineStr = getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners));
                        props += onlineStr + sep;

                        onlineStr = getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
                        props += onlineStr;
                    }

                    trackInfoShoutcast = props;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // Calls onPrepareDialog before displaying track info dialog
                    showDialog(DIALOG_TRACK_INFO);

                    // The return value is dropped.
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // Hands the new playlist to the audio service, keeping the service's current track selected
    private void updatePlaylist(Playlist activityPlaylist) {

        // Hands the given playlist to the service and keeps the service's current track selected
        // in it. When the service holds a different, non-matching playlist, it returns early and
        // the service's list stays. Otherwise the current index is kept if it still points at the
        // service's current item, or searched for by item and then by URI. The service's player
        // state is copied before the handover.
        if (audioService != null && activityPlaylist != null) {

            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {

                // Called before the isSame and matches checks below.
                Playlist.prepareComparison();

                // isSame is checked against the playlist field while matches uses the parameter;
                // the callers pass the field, so both refer to the new playlist.
                if (!servicePlaylist.isSame(playlist)) {

                    if (!servicePlaylist.matches(activityPlaylist)) {

                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // Example: the service reports index 3 but item 3 isn't its current track; the
                    // current item is looked up in the new list, by object then by URI, and -1
                    // results if neither finds it.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {

                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {

                            index = activityPlaylist.indexOf(currentItem);

                            if (index == -1) {

                                index = activityPlaylist.indexOfUri(currentItem.uri);
                            }

                        } else {

                            index = -1;
                        }
                    }

                    // An index of -1 fails isValidIndex, so the new playlist keeps its own current
                    // index.
                    if (activityPlaylist.isValidIndex(index)) {

                        activityPlaylist.setCurrentIndex(index);
                    }
                }

                activityPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(activityPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Points the list at the current playlist, creating the adapter on the first call with this
     * activity as click and context-menu listener. It then restores the saved scroll position,
     * starts a cache sync and consumes any pending auto-play.
     */
    private void refreshPlaylistView() {

        boolean activePlaylist = false;

        if (recyclerView == null) {

            return;
        }

        if (recyclerView.getAdapter() == null) {

            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio223271));

        } else {

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {

                adapter.setPlaylist(playlist);
            }
        }

        // Set the playlist position to the last saved one
        restoreListPosition();
        startCacheSync();

        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {

                activePlaylist = playlist.matches(audioService.getPlaylist());

                // && binds tighter than ||, so this plays when the service is stopped, or paused
                // on some other playlist; a paused track from this playlist is left paused.
                if (audioService.isStopped() || audioService.isPaused() && !activePlaylist) {

                    playTrackAt(autoPlayTrack);
                }

                // Cleared even when nothing was played, so the launch request is used at most
                // once.
                autoPlayTrack = -1;

            } else {

                // With no pending auto-play the method returns here and pendingAutoPlay is left
                // unchanged.
                if (!pendingAutoPlay) {

                    return;
                }

                activePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !activePlaylist) {

                    playTrackAt(0);
                }
            }

            pendingAutoPlay = false;
        }
    }

    /**
     * A color of -1 means no color was given: the accent is taken from the primary text color of
     * the toolbar theme, or left unchanged when the theme attribute is missing. iconColor is then
     * derived from the theme's secondary text color. The transport controls and time and title
     * text get the accent, the shuffle and repeat indicators get iconColor.
     */
    private void applyThemeColors(int color) {

        // Derive the accent color from the toolbar theme when none is given
        if (color == -1) {

            int systemThemeID = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

            if (systemThemeID != 0) {

                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, systemThemeID));

                accentColor = color;
            }

        } else {

            accentColor = color;
        }

        iconColor = accentColor;
        int systemThemeID = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

        if (systemThemeID != 0) {

            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, systemThemeID), accentColor);
        }

        ImageView icon;

        icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {

            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {

            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {

            tv.setTextColor(accentColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {

            tv.setTextColor(accentColor);
        }

        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {

            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {

            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {

            icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {

            icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {

            tv.setTextColor(accentColor);
        }
    }

    /**
     * Looks up the label lazily, since onStop drops cached views; without the view the text is
     * simply not shown.
     */
    private void setCurrentTimeText(String strTime) {

        if (currentTimeView == null) {

            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {

            currentTimeView.setText(strTime);
        }
    }

    private void setTotalTimeText(String strTime) {

        if (totalTimeView == null) {

            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {

            totalTimeView.setText(strTime);
        }
    }

    /**
     * statusText is updated even if the title view can't be found, so saved state and later checks
     * still see the latest text.
     */
    private void setTitleText(String track) {

        statusText = track;

        if (titleView == null) {

            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {

            titleView.setText(track);
        }
    }

    // Shows the pause button while playing, otherwise the play button
    private void setAccentOrDefault(boolean playbackEnabled) {

        boolean play = true;

        if (playbackEnabled && isPlaylistActive()) {

            play = false;
        }

        if (playButton == null) {

            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {

            if (play) {

                playButton.setVisibility(View.VISIBLE);

            } else {

                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {

            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {

            if (play) {

                pauseButton.setVisibility(View.GONE);

            } else {

                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Rebuilds the controls from the service. Inactive or missing service: disabled bar, zeros,
     * no_track title, play button. Active: seek bar enabled; when prepared, the bar's maximum,
     * position, total time and title come from the service and the progress loop starts while
     * playing. The seek listener and button state are set last.
     */
    private void updatePlaybackUi() {

        // Always looked up again, since onStop and activity recreation leave the field pointing at
        // an old or null view.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {

            if (audioService == null || !isPlaylistActive()) {

                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setAccentOrDefault(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }

            } else {

                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {

                    int max = audioService.getDuration();
                    seekBar.setMax(max);

                    // The service's text replaces the title only when nothing real is showing yet,
                    // so an error message set by the receiver survives a refresh.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {

                        setTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();

                    if (position != -1) {

                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));

                    } else {

                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    position = audioService.getDuration();

                    if (position != -1) {

                        setTotalTimeText(TimeFormatter.format(position));

                    } else {

                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {

                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {

                    seekBar.setProgress(0);
                }

                // Seek when the user drags the seek bar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        // Only user drags seek, and only on the active playlist; the label follows
                        // the drag either way.
                        if (fromUser && audioService != null) {

                            if (isPlaylistActive()) {

                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                setAccentOrDefault(audioService.isPlaying());
            }
        }
    }

    /**
     * Reads the first-visible index saved by saveListPosition from the activity-private
     * preferences, defaulting to 0, and scrolls there.
     */
    private void restoreListPosition() {

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null) {

            int firstVisibleIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {

                layoutManager.scrollToPosition(firstVisibleIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible), and with a playlist also
     * its player state name and current index, for restoreListPosition.
     */
    private void saveListPosition() {

        if (layoutManager != null) {

            // Find first visible item's index
            int firstVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisiblePos == -1) {

                firstVisiblePos = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {

                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {

                    editor.putInt("listIndex", firstVisiblePos);

                    if (playlist != null) {

                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Explains that system sounds need the write-settings permission. OK opens the system screen
     * for this package with request code 50, and onActivityResult then resumes
     * requestPermissionAndApply with the saved fields; Cancel or dismiss clears them.
     */
    private void requestWriteSettingsPermission(int which, int index) {

        permissionRequestCode = which;
        permissionRequestType = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int id) {

                        switch (id) {

                            case DialogInterface.BUTTON_NEGATIVE:

                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                                return;

                            case DialogInterface.BUTTON_POSITIVE:

                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ZenbeRel.QiroaahMummarLengkap"));

                                startActivityForResult(intent, 50);
                                return;

                            default:

                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                                return;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {

                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                    }
                });
    }

    /**
     * Before Android 6.0 (API 23) writing settings needs no runtime grant, so this returns true
     * there.
     */
    private boolean canWriteSystemSettings() {

        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * True when there is no TelephonyManager or the phone type is anything other than
     * PHONE_TYPE_NONE.
     */
    private boolean isNonGsmPhone() {

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean isCDMA = true;

        if (telephonyManager != null) {

            isCDMA = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        } else {

            isCDMA = true;
        }

        return isCDMA;
    }

    private static boolean isExternalStorageMounted() {

        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The playlist is passed through the manager's static setter before the service starts, since
     * the save action carries only the file name.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223271.PlaylistManager.action.SAVE", null, this, Audio223271_PlaylistManager.class);

        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", "Audio223271_playlist.json");

        // Hand the latest copy of the playlist to the playlist manager
        Audio223271_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Expands the refresh action view to show progress. Before the menu exists only
     * progressRunning is set, and onCreateOptionsMenu starts the animation once the item is found.
     */
    private void startRefreshAnimation() {

        if (refreshItem != null) {

            MenuItemCompat.expandActionView(refreshItem);
            progressRunning = false;

        } else {

            // Start it once the menu item exists
            progressRunning = true;
        }
    }

    /**
     * Always clears progressRunning, so an animation requested before the menu existed won't start
     * later.
     */
    private void stopRefreshAnimation() {

        if (refreshItem != null) {

            MenuItemCompat.collapseActionView(refreshItem);
        }

        progressRunning = false;
    }

    private void stopTimeBlink() {

        if (blinker != null && currentTimeView != null) {

            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Seeds the manager with an empty playlist that carries the current name, source, modes and
     * activity class. The start intent sends the track resource array ids, with a request to save
     * once expanded. The manager answers with PLAYLIST_EXPANDED or ERROR, and both stop the
     * refresh animation.
     */
    private void expandPlaylist() {

        // Send an intent to playlist manager to expand playlist
        Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223271.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio223271_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio223271/playlist_32";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleModeOrDefault();
        builder.repeatMode = getRepeatModeOrDefault();
        builder.activityClassName = Audio223271.this.getClass().getName();
        Audio223271_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio223271_track_files);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio223271_track_titles);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio223271_track_descriptions);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio223271_track_types);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", "Audio223271_playlist.json");
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {

        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Audio223271_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {

        return "Audio";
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
    protected boolean isToolbarEnabled() {

        return true;
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Handles the transport buttons. Play hands the playlist to the service and starts the current
     * index, or 0 without a playlist. Prev and next go through the service when this playlist is
     * active, otherwise they only move the local selection and redraw. Shuffle toggles, and repeat
     * cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {

            int id = view.getId();

            if (id == R.id.play) {

                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio223271.this, audioService.getClass());

                    intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {

                if (audioService != null) {

                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio223271.this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {

                if (audioService != null) {

                    Intent intent = new Intent(audioService.getStopAction(), null, Audio223271.this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {

                if (isPlaylistActive()) {

                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio223271.this, audioService.getClass());
                    startService(intent);

                } else if (playlist != null) {

                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {

                        adapter.notifyDataSetChanged();
                    }

                } else {

                    Toast.makeText(Audio223271.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {

                if (isPlaylistActive()) {

                    Intent intent = new Intent(audioService.getNextAction(), null, Audio223271.this, audioService.getClass());
                    startService(intent);

                } else if (playlist != null) {

                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {

                        adapter.notifyDataSetChanged();
                    }

                } else {

                    Toast.makeText(Audio223271.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {

                if (getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL) {

                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

                } else {

                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {

                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();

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
    }

    /**
     * Inflates the music controls, wires the buttons and list, and restores saved dialog and
     * refresh state. It then picks a playlist source: a manager load for expandable playlists, a
     * direct build from resources otherwise. When the manager is already busy it waits for its
     * broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio223271_activity_title);

        // Set up the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {

            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking a
            // new one.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {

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

        ImageButton button = null;

        button = (ImageButton) findViewById(R.id.prev);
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

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultIndex == -1) {

            defaultIndex = AppNames.getAppNameResId(this);
        }

        boolean needUpdateDescription;

        // If the savedInstanceState is defined, restore fields
        if (savedInstanceState != null) {

            // needUpdateDescription ends up true when the info dialog was showing or a metadata
            // fetch was still in progress at save time.
            needUpdateDescription = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = needUpdateDescription;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null) {

                needUpdateDescription = true;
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

                setTitleText(statusText);
            }

            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        } else {

            needUpdateDescription = false;
        }

        Intent intent = getIntent();

        // The auto-play extra is read only on a fresh start, so recreating the activity doesn't
        // start the track again.
        if (intent != null && savedInstanceState == null) {

            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        if (!Audio223271_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio223271_track_types, R.array.Audio223271_track_files);

            if (playlistExpandable) {

                // Load the saved playlist, forcing a reload while track info is pending
                refreshNeeded = true;
                // A normal start accepts a saved playlist up to 86400000 ms (24 hours) old; with
                // track info showing or pending, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !needUpdateDescription ? 86400000L : 0L);

            } else {

                // Create the playlist from the track resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio223271/playlist_32";

                builder = builder.fromResources(this, R.array.Audio223271_track_files, R.array.Audio223271_track_titles, R.array.Audio223271_track_descriptions, R.array.Audio223271_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleModeOrDefault();
                builder.repeatMode = getRepeatModeOrDefault();
                builder.activityClassName = Audio223271.this.getClass().getName();
                playlist = builder.build();

                refreshPlaylistView();
            }

        } else {

            // The playlist manager is busy; the rest happens when it broadcasts its result
            if (savedInstanceState == null) {

                // Chained assignment: both fields take the expandability result, so the refresh
                // menu item is kept for expandable playlists.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio223271_track_types, R.array.Audio223271_track_files);
            }

            if (Audio223271_PlaylistManager.isExpanding(this)) {

                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {

            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Ids for the managed dialogs used by showDialog and removeDialog; the progress dialog starts
     * a metadata fetch, and showTrackInfo replaces it with the info dialog.
     */
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Creates each managed dialog once. Cancelling the progress dialog cancels the fetch and
     * removes the dialog, so the next showDialog creates it afresh. The info dialog's inflated
     * view is kept in trackInfoView, so onPrepareDialog can fill it each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {

            case DIALOG_TRACK_INFO_PROGRESS:

                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {

                        if (trackInfoTask != null) {

                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });

                return progressDialog;

            case DIALOG_TRACK_INFO:

                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setCancelable(true)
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

            default:

                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs on every showDialog. For the info dialog it fills the title and shows each section's
     * heading, divider and text only when its field is non-empty. For the progress dialog it
     * starts the fetch: stream metadata for live streams whose page isn't known bad, asset
     * metadata for bundled files, file metadata otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        View view;
        TextView tv;

        if (id == DIALOG_TRACK_INFO) {

            if (showingTrackInfo && trackInfoView != null) {

                tv = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (tv != null) {

                    // An empty or missing title falls back to the track_has_no_title string, so
                    // the title row always shows something.
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                view = trackInfoView.findViewById(R.id.artist_heading);
                View viewDivider = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                    if (view != null) {

                        view.setVisibility(View.VISIBLE);
                    }

                    if (viewDivider != null) {

                        viewDivider.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }

                } else {

                    if (view != null) {

                        view.setVisibility(View.GONE);
                    }

                    if (viewDivider != null) {

                        viewDivider.setVisibility(View.GONE);
                    }

                    if (tv != null) {

                        tv.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                viewDivider = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                    if (view != null) {

                        view.setVisibility(View.VISIBLE);
                    }

                    if (viewDivider != null) {

                        viewDivider.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }

                } else {

                    if (view != null) {

                        view.setVisibility(View.GONE);
                    }

                    if (viewDivider != null) {

                        viewDivider.setVisibility(View.GONE);
                    }

                    if (tv != null) {

                        tv.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                viewDivider = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {

                    if (view != null) {

                        view.setVisibility(View.VISIBLE);
                    }

                    if (viewDivider != null) {
                        viewDivider.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }

                } else {

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (viewDivider != null) {

                        viewDivider.setVisibility(View.GONE);
                    }

                    if (tv != null) {

                        tv.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                viewDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

                    if (view != null) {

                        view.setVisibility(View.VISIBLE);
                    }

                    if (viewDivider != null) {

                        viewDivider.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {

                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }

                } else {

                    if (view != null) {

                        view.setVisibility(View.GONE);
                    }

                    if (viewDivider != null) {

                        viewDivider.setVisibility(View.GONE);
                    }

                    if (tv != null) {

                        tv.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                viewDivider = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                    if (view != null) {

                        view.setVisibility(View.VISIBLE);
                    }

                    if (viewDivider != null) {

                        viewDivider.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {

                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scroller != null) {

                            // Posted so the scroll happens after the dialog lays out the text;
                            // scrolling earlier would be clamped to a view that isn't measured
                            // yet.
                            scroller.post(new Runnable() {

                                @Override
                                public final void run() {

                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }

                } else {

                    if (view != null) {

                        view.setVisibility(View.GONE);
                    }

                    if (viewDivider != null) {

                        viewDivider.setVisibility(View.GONE);
                    }

                    if (tv != null) {

                        tv.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {

            final AudioItem item = trackInfoItem;

            if (item != null) {

                if (item.type.isLiveStream()) {

                    // Live stream: fetch the stream metadata unless its page is known to be bad
                    boolean isNewHtml = isNewHtml(item.uri);

                    // A live stream whose URI equals lastBadHtml skips the network fetch and goes
                    // straight to showTrackInfo with empty metadata.
                    if (isNewHtml) {

                        trackInfoItem = item;
                        MetadataTask.OnTrackInfoListener listener = new Audio223271MetadataListener(this, item);

                        MetadataTask2 task = new MetadataTask2(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});

                    } else {

                        showTrackInfo(item, TrackInfo2.empty());
                    }

                } else {

                    trackInfoItem = item;
                    TrackInfoCallback listener = new Audio223271TrackInfoCallback(this, item);

                    if (item.isAsset()) {

                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;

                        try {

                            String path = item.uri;
                            String playlistFolder = (playlist != null) ? playlist.folder : null;

                            // Assets are opened relative to the playlist folder when one is set,
                            // e.g. folder "f" and uri "a.mp3" give "f/a.mp3".
                            if (playlistFolder != null && !"".equals(playlistFolder)) {

                                path = playlistFolder + "/" + path;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{afd});

                        } catch (IOException ex) {

                            // On failure the task state is cleared and a fallback runnable for the
                            // item is posted to the UI thread.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {

                                handler.post(new Audio223271ShowTrackInfoTask(this, item));
                            }
                        }

                    } else {

                        FileMetadataTask task = new FileMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }

            } else {

                // With no item recorded there is nothing to fetch, so a runnable built with only
                // the activity is posted instead.
                if (handler != null) {

                    handler.post(new Audio223271UnableTrackInfoTask(this));
                }
            }
        }
    }

    /**
     * Share is shown as an always-visible icon or removed, depending on shareIconEnabled. Refresh
     * is kept only when refreshNeeded, and if an animation was requested before this point it is
     * started now that the item exists. The base class gets the inflater and menu through its own
     * overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem item;

        if (shareIconEnabled) {

            item = menu.findItem(R.id.share);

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

        if (refreshNeeded) {

            refreshItem = menu.findItem(R.id.refresh);

            // Start the animation requested before the menu existed
            if (progressRunning) {

                startRefreshAnimation();
            }

        } else {

            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Marks the checked entry in the shuffle and repeat submenus from the saved modes, so the menu
     * matches the indicator icons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Check the current shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        SubMenu sub = null;

        if (item != null) {

            sub = item.getSubMenu();

            if (sub != null) {

                int itemID;
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {

                    itemID = R.id.shuffle_mode_off;

                } else {

                    itemID = R.id.shuffle_mode_on;
                }

                item = sub.findItem(itemID);

                if (item != null) {

                    item.setChecked(true);
                }
            }
        }

        // Check the current repeat mode
        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {

            sub = item.getSubMenu();

            if (sub != null) {

                int itemID = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();

                switch (repeatMode) {

                    case OFF:
                    default:

                        itemID = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:

                        itemID = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:

                        itemID = R.id.repeat_mode_all;
                        break;
                }

                item = sub.findItem(itemID);

                if (item != null) {

                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar menu items; shuffle entries leave handled false, so the base class also sees
     * them. Refresh saves the list position first, so refreshPlaylistView can scroll back once the
     * expanded playlist arrives.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.goto_current_track:

                Toast.makeText(Audio223271.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;

                break;

            case R.id.refresh:

                saveListPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;

                break;

            case R.id.repeat_mode_all:

                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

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

            case R.id.share:

                String nowPlaying = "";

                // With a prepared service the share text comes from its now-playing text plus the
                // URI of a remote track. Otherwise it comes from the playlist's current item, and
                // with neither it falls back to the app name.
                if (audioService != null && audioService.isPrepared()) {

                    String strNowPlaying = audioService.getNowPlayingText();

                    if (strNowPlaying != null && strNowPlaying.length() > 0 && !strNowPlaying.equals(getString(R.string.no_track))) {

                        nowPlaying = getString(R.string.listening_to, strNowPlaying);
                    }

                    // Add url
                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {

                        if (nowPlaying.length() > 0) {

                            nowPlaying += " ";
                        }

                        nowPlaying += currentItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    nowPlaying = formatNowPlaying(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {

                    nowPlaying = getString(R.string.listening_to, AppNames.getAppName(Audio223271.this, defaultIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);

                handled = true;

                break;

            case R.id.shuffle_mode_off:

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:

                if (audioService != null) {

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio223271.this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;

                break;

            default:

                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The menu group selects the action and the item id carries the playlist position, as added in
     * onCreateContextMenu. Groups 1 to 3 need write-settings access before the storage check.
     * Other groups cover share, track info, caching, playback, rewind and delete. Ids of -1 and
     * unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id != -1) {

            switch (item.getGroupId()) {

                case 1:

                    if (ringtoneEnabled) {

                        if (canWriteSystemSettings()) {

                            requestPermissionAndApply(1, id);

                        } else {

                            requestWriteSettingsPermission(1, id);
                        }
                    }

                    break;

                case 2:

                    if (notificationEnabled) {

                        if (canWriteSystemSettings()) {

                            requestPermissionAndApply(2, id);

                        } else {

                            requestWriteSettingsPermission(2, id);
                        }
                    }

                    break;

                case 3:

                    if (alarmEnabled) {

                        if (canWriteSystemSettings()) {

                            requestPermissionAndApply(3, id);

                        } else {

                            requestWriteSettingsPermission(3, id);
                        }
                    }

                    break;

                case 4:

                    if (shareEnabled) {

                        Intent shareIntent = null;

                        if (playlist != null) {

                            AudioItem selectedItem = playlist.getItem(id);

                            if (selectedItem != null) {

                                String nowPlaying = formatNowPlaying(selectedItem);

                                if (nowPlaying.length() == 0) {

                                    nowPlaying = getString(R.string.listening_to, AppNames.getAppName(Audio223271.this, defaultIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                            } else {

                                Toast.makeText(Audio223271.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }

                        } else {

                            Toast.makeText(Audio223271.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {

                            startActivity(shareIntent);
                        }
                    }

                    break;

                case 6:

                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null) {

                            // The item is stored before showDialog because onPrepareDialog reads
                            // it to start the fetch.
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }

                    break;

                case 11:

                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {

                            // Each PendingIntent gets its own request code from RequestCodes.next,
                            // so the play and load intents don't replace each other.
                            int requestCode = RequestCodes.next();

                            String title = audioItem.title;

                            // Play intent to run once the track is cached
                            Intent playIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.audio.action.PLAY", null, this, AudioService.class);

                            playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);

                            if (playlist != null) {

                                playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_ID", playlist.id);
                            }

                            playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio223271_PlaylistManager.getPackagePrefix());

                            if (title != null && !title.isEmpty()) {

                                playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TITLE", title);
                            }

                            // A load intent for the saved playlist file is attached as a
                            // PendingIntent to the play intent.
                            Intent loadIntent = Audio223271_PlaylistManager.newLoadIntent(this, "Audio223271_playlist.json");
                            playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent play = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (play != null) {

                                // With a bound cache service the download is requested directly
                                // with the play intent; otherwise the cache service is started
                                // with an AUTOPLAY download intent carrying it.
                                if (cacheService != null) {

                                    cacheService.downloadItem(audioItem.uri, false, true, play);

                                } else {

                                    // Start the cache service with autoplay
                                    Intent downloadIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY_INTENT", play);
                                    startService(downloadIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();

                            } else {

                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;

                case 12:

                    if (playlist != null) {

                        final AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {

                            if (cacheService == null) {

                                // Start the cache service without autoplay
                                Intent downloadIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY", false);

                                startService(downloadIntent);

                            } else {

                                cacheService.download(audioItem.uri);
                            }
                        }
                    }

                    break;

                case 13:

                    if (playlist != null && cacheService != null) {

                        final AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null) {

                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;

                // Both groups play the chosen track.
                case 14:
                case 15:

                    playTrackAt(id);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:

                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the service is playing; otherwise the menu choice is ignored.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {

                        audioService.errorCount = 0;
                        audioService.setResumePending(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }

                    break;

                case 17:

                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {

                        audioService.errorCount = 0;
                        audioService.setResumePending(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }

                    break;

                case 18:

                    if (audioService != null && playlist != null) {

                        boolean changed = false;

                        // For the current track of the active playlist the service seeks to 0 and
                        // the cached progress is zeroed; for any other track only the cached
                        // progress is zeroed, if the cache service is bound.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {

                            audioService.errorCount = 0;
                            audioService.setResumePending(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {

                                cacheService.setItemProgress(playlist.getItemUri(id), 0);
                            }

                            changed = true;

                        } else if (cacheService != null) {

                            cacheService.setItemProgress(playlist.getItemUri(id), 0);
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

                case 19:

                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null) {

                            // Without a bound cache service the delete is sent as a start intent
                            // carrying the URI.
                            if (cacheService == null) {

                                Intent deleteIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                deleteIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);

                            } else {

                                cacheService.deleteItem(audioItem.uri);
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

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    /**
     * Saves the scroll position and current track each time the screen leaves the foreground, and
     * ends any retained-configuration flag.
     */
    @Override
    public void onPause() {

        super.onPause();

        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Cancels a running metadata fetch and the blink timer, and drops the service reference before
     * the base class tears down.
     */
    @Override
    public void onDestroy() {

        if (trackInfoTask != null) {

            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        if (blinker != null) {

            blinker.stop();
        }

        audioService = null;

        super.onDestroy();
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {

        if (position < 0) {

            return;
        }

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Groups encode the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id is the row position, both read back by onContextItemSelected. The ringtone entry
     * appears only when isNonGsmPhone reports a phone radio. Nothing is added for an invalid
     * position.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem selectedItem = playlist.getItem(position);

            if (selectedItem != null) {

                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);

            } else {

                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isNonGsmPhone()) {

                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {

                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {

                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {

                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 50 is the request code used when opening the write-settings screen; if access was
        // granted, the stored sound request continues into the storage permission step.
        if (requestCode == 50) {

            // Returning from the write settings screen
            if (canWriteSystemSettings()) {

                if (this.permissionRequestCode != -1 && this.permissionRequestType != -1) {

                    requestPermissionAndApply(this.permissionRequestCode, this.permissionRequestType);
                }

            } else {

                // Settings permission not granted; reset tracking variables
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 match the sound kinds used by requestPermissionAndApply. A grant
     * applies the stored index, while a denial or an empty result array applies nothing. The
     * pending fields are cleared afterwards in every case, including the base-class path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case 1:

                // If request is cancelled, the result array is empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setSystemSound(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setSystemSound(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setSystemSound(permissionRequestType, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset tracking permission variables
        permissionRequestCode = -1;
        permissionRequestType = -1;
    }

    /**
     * For expandable playlists the manager's saved status decides how to resync after returning:
     * EXPANDED expands again, SAVED reloads a copy up to 24 hours old.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {

            AdHelper.reset();
            PlaylistStatus status = Audio223271_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {

                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {

                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Keys must match the ones onCreate reads back; the dialog's scroll offset is captured only
     * while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {

            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {

            View scroller = trackInfoView.findViewById(R.id.scrollview);

            if (scroller != null) {

                trackInfoScrollY = scroller.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks that the activity is being recreated for a configuration change; onPause resets
        // it.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the audio service with a START intent unless a bind is already connected or pending,
     * and binds the cache service. It then registers the three receivers with the local broadcast
     * manager and refreshes the controls from whatever service reference is held.
     * onServiceConnected refreshes again once the bind completes.
     */
    @Override
    public void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceConnected && !serviceBindPending) {

            serviceBindPending = true;
            Intent playIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.audio.action.START", null, this, AudioService.class);

            playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {

            // bindService's result becomes the bound flag, so a failed bind leaves it false and
            // onStart tries again next time.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {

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

            IntentFilter setRingtoneFilter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {

                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {

            IntentFilter filter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.Audio223271.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223271.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223271.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223271.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {

                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Undoes onStart. Expandable playlists are saved unless the manager is already saving or
     * expanding, and the cache sync is cancelled. Both services are unbound, and the receivers are
     * unregistered and nulled so onStart recreates them. The cached views are dropped and the
     * refresh animation stops.
     */
    @Override
    public void onStop() {

        super.onStop();

        // Save playlist unless the playlist manager is already saving or expanding it
        if (playlistExpandable && !Audio223271_PlaylistManager.isSavingOrExpanding(this)) {

            savePlaylist();
        }

        if (cacheTask != null) {

            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A pending bind also counts, because bindService has already registered the connection
        // that unbindService must release.
        if (serviceConnected || serviceBindPending) {

            unbindService(audioServiceConnection);
            serviceConnected = false;
            serviceBindPending = false;
        }

        if (cacheBound) {

            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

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

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A swatch color of -1 leaves the controls background alone; the text color is passed on, and
     * -1 there makes applyThemeColors fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {

        if (color != -1) {

            toolbarColor = color;
            LinearLayout controls = null;

            controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {

                controls.setBackgroundColor(toolbarColor);
            }
        }

        // Apply theme colors to the music controls
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {

        return false;
    }

    /**
     * Reachability is decided by the shared checker for this activity with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {

        return parentChecker.isReachable(this, "material");
    }
}
