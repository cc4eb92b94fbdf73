/*
 * Drives an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * controls playback through a bound AudioService by sending it intents and reading its state. A
 * second binding to AudioCacheService lets a background PrepareCacheTask match each track's cache
 * record against files on disk, and context-menu actions start downloads, deletions, track-info
 * lookups or sound assignments through SetRingtoneService. Loading and expanding the playlist
 * happen in Audio223091_PlaylistManager, whose broadcasts reach PlaylistManagerReceiver, replace
 * currentPlaylist, sync it with the service and redraw the list. Bindings and the three local
 * receivers are set up in onStart() and undone in onStop(), so the service reference can be null
 * at many points and most methods test it first. Shuffle and repeat modes persist in shared
 * preferences, and those saved values take priority over the playlist's own.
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
 * Acts as its own click listener for the transport buttons, and as the item-click and context-menu
 * listener handed to PlaylistAdapter, so row taps and long presses come back to onItemClick and
 * onCreateContextMenu.
 */
public class Audio223091 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /* state constants */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; a key must be the same
     * on both sides, or the value comes back as null or false after recreation.
     */
    private static final String STATE_LAST_BAD_TRACK_INFO_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * Keys for the track-info dialog's texts and description scroll offset, so a dialog that was
     * open can be rebuilt with the same content after a rotation.
     */
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * These keys carry the refresh-action state, the expandability flag and the shown title across
     * recreation, so the options menu and onRestart behave the same after a configuration change.
     */
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Resource id of the app name, resolved once in onCreate through AppNames and used when a
     * share text has nothing else to say; -1 means not yet resolved.
     */
    int appId = -1;

    /**
     * Request type 1, 2 or 3 (ringtone, notification, alarm) and the track position are held here
     * while a permission dialog or the settings screen is open, and both go back to -1 once the
     * request is finished or refused. The request type also serves as the permission request code,
     * which is why onRequestPermissionsResult switches on 1, 2 and 3.
     */
    private int pendingRequestType = -1;
    private int pendingTrackPosition = -1; // The position of the track we're trying to set as (for example) ringtone
    private static boolean firstLaunch = true;
    private PlayerType mPlayerType = PlayerType.STREAM;
    private int toolbarColor;

    /**
     * Last text handed to setTrackTitle; it is compared against R.string.no_track in several
     * places and saved across recreation.
     */
    private String statusText;

    private Toast mToast = null;
    /**
     * Tint for the transport buttons, title and time labels; applyColors replaces it from the
     * toolbar theme or the toolbar swatch, and until then the literal ARGB value applies.
     */
    private int mPrimaryColor = 0xDFFFFFFF;

    private int mAccentColor = 0xDFFFFFFF;

    /**
     * mServiceBound is set only by the connection callbacks, while mBindRequested records that
     * bindService was called, so onStart does not bind twice and onStop knows to unbind even
     * before the connection arrives.
     */
    private boolean mServiceBound = false;
    private boolean mBindRequested = false;
    /**
     * Switches that decide which context-menu entries are added and which selected ones take
     * effect; all start true and nothing in this class changes them.
     */
    private boolean mRingtoneEnabled = true;
    private boolean mNotificationEnabled = true;
    private boolean mAlarmEnabled = true;
    private boolean mShareEnabled = true;
    private boolean mShowShareAction = true;
    /**
     * Visibility phase of the blinking current-time label; the blink runnable flips it on each
     * tick.
     */
    private boolean mBlinkOn = false;
    /**
     * Built while the activity is constructed on the main thread, so runnables posted to it run on
     * the UI thread; showTrackInfo and onPrepareDialog post dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int mLastRotation = -1;
    /**
     * Track-info dialog state: the flag is true while DIALOG_SHOWING_TRACK_INFO is on screen, and
     * the strings are the texts onPrepareDialog puts into it. All of them are saved and restored
     * together.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's description, captured in onSaveInstanceState from the
     * live view and reapplied by a posted scrollTo when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * URI of a stream whose info lookup is remembered as bad; differsFromLastBad compares against
     * it to skip a repeated lookup. Being volatile, a write on one thread is seen by reads on
     * another.
     */
    volatile String lastBadHtml;
    /**
     * Lookup currently running for the track-info dialog; cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and cleared in showTrackInfo.
     */
    MetadataTask metadataTask;
    /**
     * Item whose info is being fetched. It must be set before DIALOG_GETTING_TRACK_INFO is shown,
     * because onPrepareDialog reads it to pick a lookup, and it is parcelled across recreation.
     */
    AudioItem trackInfoItem;
    /**
     * True when Playlist.isExpandable reports that the track resources need expanding; the
     * playlist then comes from the manager service (load, expand, save) rather than being built
     * directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played as soon as both service and playlist are present;
     * onServiceConnected and refreshList consume it and clear it.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    /**
     * Only one cache sync runs at a time: startCacheSync starts a new one only when this is null
     * or finished, and onStop cancels and clears it.
     */
    private PrepareCacheTask prepareCacheTask;
    private CacheStatus cacheStatus;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever runs
     * first with both service and playlist present, onServiceConnected or refreshList, consumes it
     * and resets it to -1, so it plays at most once.
     */
    private int autoPlayTrack = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view is expanded as a progress indicator; null before
     * onCreateOptionsMenu runs and whenever the refresh action is removed from the menu.
     */
    private MenuItem refreshItem;

    /**
     * needRefreshAction keeps the refresh item in the menu; startProgressWhenReady remembers a
     * refresh animation asked for before the menu existed, so onCreateOptionsMenu can start it.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;

    /**
     * Local broadcast bus for service and manager events; onCreate creates it first because
     * onStart registers all three receivers on it.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Service instance taken from the binder in onServiceConnected; null before the first
     * connection and after onDestroy, so every use is guarded by a null test.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Runs when the bind from onStart or playTrack completes: it takes the service, rebuilds the
     * now-playing bar, reconciles the service's playlist with ours and performs any pending
     * auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service comes out of the binder's reference; every later step here tests
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            mServiceBound = true;

            // Update now playing UI
            updateNowPlayingUi();

            // Blink the current time while paused
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // A service that already holds a non-empty playlist which does not match ours is left
            // untouched here; ours is handed over only by playTrack or the play button.
            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, gets ours but must not start
                // playing it. A zero error count and no pending resume keep it idle until the user or an
                // auto-play request starts a track.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.errorCount = 0;
                    audioService.setResumePending(false);
                } else if (currentPlaylist.matches(servicePlaylist)) {
                    // With a matching playlist already in the service, the service's instance is
                    // adopted, so the screen and the service share one object with its current
                    // index and state, and the list is redrawn from it.
                    currentPlaylist = servicePlaylist;
                    audioService.errorCount = 0;
                    audioService.setResumePending(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // If we have a track to auto-play, or should start the first track, do it
                if (autoPlayTrack >= 0) {
                    // Auto-play comes after the playlist handover above so the index is played
                    // against the right playlist; both flags are cleared so refreshList does not
                    // play the track again.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference and
            // mBindRequested stays set, so onStop still unbinds this connection.
            mServiceBound = false;
        }
    };

    /**
     * On connection it points the cache service at audio_cache.dat, passes this screen's own cache
     * file name to mergeAndDeleteFile, and starts a cache sync, which needs both this service and
     * a playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audio223091_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing cacheBound lets the next onStart bind again; audioCacheService keeps its
            // reference.
            cacheBound = false;
            cacheStatus = null;
        }
    };
    /**
     * Each tick toggles timeCurrent between visible and invisible, so a paused position flashes;
     * stopBlinking stops the timer and leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrent != null) {
                timeCurrent.setVisibility(mBlinkOn ? View.VISIBLE : View.INVISIBLE);
                mBlinkOn = !mBlinkOn;
            }
        }
    });

    private Playlist currentPlaylist;

    private SeekBar seekBar; // Track position
    private TextView timeCurrent; // Display current track time
    private TextView timeTotal; // Display total track time
    private TextView trackTitleView; // Show track title
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Polls the service for the position and reschedules itself every 1000 ms only while the
     * service reports playing, so the chain ends when playback stops and updateNowPlayingUi starts
     * it again. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Show the track progress
                    int progress = audioService.getCurrentPosition();

                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }

                    // Update it again
                    if (audioService.isPlaying()) {
                        // Posting through the seek bar means that after onStop clears seekBar, the
                        // next run sees null and the chain stops rescheduling.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Before API 23 WRITE_SETTINGS is granted at install time, so only API 23 and later ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A device with no telephony manager counts as having telephony; only an explicit
     * PHONE_TYPE_NONE hides the ringtone entry and blocks setting a ringtone, while notification
     * and alarm sounds stay allowed.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
     * result code is ignored and the permission is checked again directly; if granted, the flow
     * moves on to the storage permission with the stored request type and track.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (!canWriteSettings()) {
                    pendingRequestType = -1;
                    pendingTrackPosition = -1;
                } else {
                    /*
                     * User turned on the WRITE_SETTINGS permission, but we still need to check for the
                     * WRITE_EXTERNAL_STORAGE permission
                     */
                    if (pendingRequestType != -1 && pendingTrackPosition != -1) {
                        handleStoragePermission(pendingRequestType, pendingTrackPosition);
                    }
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of setting a ringtone, notification or alarm sound: it records the request, asks
     * for WRITE_EXTERNAL_STORAGE when it is not held (first explaining why when Android says a
     * rationale should be shown), or calls setAsRingtone at once when it is. The request type is
     * reused as the permission request code so onRequestPermissionsResult knows which sound type
     * to set.
     */
    private void handleStoragePermission(int requestType, int trackPosition) {
        pendingRequestType = requestType;
        pendingTrackPosition = trackPosition;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                showPermissionDialog(
                        msg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestType is read when the button is clicked,
                                        // so it carries the type stored at the top of this method
                                        // unless a newer request replaced it meanwhile.
                                        ActivityCompat.requestPermissions(Audio223091.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackPosition = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // We have permission, do what we need to do
            switch (requestType) {
                // Types 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm
                // types; any other type sets nothing but still clears the pending state below.
                case 1:
                    setAsRingtone(trackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestType = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to read Audio223091_playlist.json, passing
     * maxSaveAgeMillis as the max-age extra. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxSaveAgeMillis) {
        Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223091.PlaylistManager.action.LOAD",
                null, this, Audio223091_PlaylistManager.class);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME",
                "Audio223091_playlist.json");
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxSaveAgeMillis);
        startService(intent);
    }

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Shared by every instance; isParentReachable asks it about this activity with the string
     * "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Are we using the toolbar?
     *
     * @return True to use the toolbar.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play always hands currentPlaylist to the service
     * before asking it to play that playlist's current index, or 0 without a playlist; prev and
     * next go to the service only while it plays this playlist, otherwise they just move the local
     * cursor and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int viewId = v.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.errorCount = 0;
                // The action and target class come from the service instance itself, so the intent
                // reaches the same service class that is bound.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
                intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (currentPlaylist != null) {
                    // Moving the cursor while the service plays something else only changes which
                    // row is current; nothing starts until play is pressed.
                    currentPlaylist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio223091.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (currentPlaylist != null) {
                    currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio223091.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, and each press also persists the
            // choice and shows a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();

            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            switch (mode) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
            }
        }
    }

    /**
     * Context items carry the track position as item id and the action as group id: 1 to 3 set
     * sounds, 4 shares, 6 shows track info, 11 downloads and plays, 12 downloads, 13 cancels a
     * download, 14 and 15 play, 16 pauses, 17 stops, 18 rewinds, 19 deletes the cached copy. An
     * item id of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackPosition = item.getItemId();

        if (trackPosition == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();

        switch (group) {
            case 1:
                // Each sound option needs WRITE_SETTINGS first; without it the settings screen is
                // requested and the storage step follows from onActivityResult.
                if (mRingtoneEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(1, trackPosition);
                    } else {
                        requestWriteSettingsPermission(1, trackPosition);
                    }
                }

                break;
            case 2:

                if (mNotificationEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, trackPosition);
                    } else {
                        requestWriteSettingsPermission(2, trackPosition);
                    }
                }

                break;
            case 3:

                if (mAlarmEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, trackPosition);
                    } else {
                        requestWriteSettingsPermission(3, trackPosition);
                    }
                }

                break;
            case 4:

                if (mShareEnabled) {
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(trackPosition);
                        Intent intent = null;

                        if (audioItem != null) {
                            String nowPlayingText = getNowPlayingText(audioItem);

                            // An item with neither title nor URI yields empty text, so the share
                            // falls back to the listening_to text with the app name.
                            if (nowPlayingText.length() == 0) {
                                String appName = AppNames.getAppName(this, appId);
                                nowPlayingText = getString(R.string.listening_to, appName);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

                break;
            case 6:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(trackPosition);

                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        // Only the item is recorded here; onPrepareDialog for
                        // DIALOG_GETTING_TRACK_INFO starts the lookup that fits the item's type.
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                break;
            case 11:
                /* download and play */
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(trackPosition);

                    // Download-and-play applies only to remote items that are not live streams;
                    // for any other item the action does nothing.
                    if (audioItem != null && audioItem.isRemote()) {
                        if (!audioItem.type.isLiveStream()) {
                            PendingIntent pendingDownloadPlayIntent = null;
                            // Each pending intent gets its own request code from
                            // RequestCodes.next, so PendingIntent.getService does not return an
                            // earlier pending intent with the same action and its old extras for
                            // another track.
                            int requestCode = RequestCodes.next();
                            Playlist playlist = currentPlaylist;
                            String trackTitle = audioItem.title;
                            Intent downloadPlayIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.audio.action.PLAY",
                                    null, this, AudioService.class);

                            downloadPlayIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX",
                                    trackPosition);
                            downloadPlayIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);

                            if (playlist != null) {
                                downloadPlayIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_ID",
                                        playlist.id);
                            }

                            downloadPlayIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio223091_PlaylistManager.getPrefix());

                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                downloadPlayIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TITLE",
                                        trackTitle);
                            }

                            // Add a "playlist load" intent
                            Intent playlistLoadIntent = Audio223091_PlaylistManager.createLoadIntent(this,
                                    "Audio223091_playlist.json");
                            // The load request travels as a pending intent in the play intent's
                            // PLAYLIST_LOAD_INTENT extra, so whatever later fires the play intent
                            // also holds a way to load Audio223091_playlist.json.
                            PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this, RequestCodes.next(),
                                    playlistLoadIntent, 0);
                            downloadPlayIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_LOAD_INTENT",
                                    playlistLoadPendingIntent);

                            pendingDownloadPlayIntent = PendingIntent.getService(this, requestCode,
                                    downloadPlayIntent, 0);

                            // With the cache service bound, the download goes through it directly;
                            // otherwise the same request is sent as a DOWNLOAD intent with
                            // autoplay on, and startService starts the cache service if it is not
                            // running.
                            if (pendingDownloadPlayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(audioItem.uri, false, true,
                                            pendingDownloadPlayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY",
                                            true);
                                    downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY_INTENT",
                                            pendingDownloadPlayIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }

                break;
            case 12:
                /* download */
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(trackPosition);

                    if (audioItem != null && audioItem.isRemote()) {
                        if (!audioItem.type.isLiveStream()) {
                            // Plain download: the same bound-or-intent choice as above, with
                            // autoplay off.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY",
                                        false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }

                break;
            case 13:

                // Cancelling needs the bound cache service; without it this action has no effect.
                if (currentPlaylist != null && audioCacheService != null) {
                    AudioItem audioItem = currentPlaylist.getItem(trackPosition);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;
            // Both groups play the track exactly as a row tap does.
            case 14:
            case 15:
                playTrack(trackPosition);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:

                // Pause, stop and rewind only act when the service plays this playlist and the
                // chosen row is its current track, so the menu cannot pause or stop a different
                // track.
                if (audioService != null && currentPlaylist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean playing = currentPlaylist.matches(servicePlaylist);

                    if (playing && currentPlaylist.isCurrentIndex(trackPosition)) {
                        audioService.errorCount = 0;
                        audioService.setResumePending(false);
                        Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(startIntent);
                    }
                }

                break;
            case 17:

                if (audioService != null && currentPlaylist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean playing = currentPlaylist.matches(servicePlaylist);

                    if (playing && currentPlaylist.isCurrentIndex(trackPosition)) {
                        audioService.errorCount = 0;
                        audioService.setResumePending(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }

                break;
            case 18:

                if (audioService != null && currentPlaylist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean playing = currentPlaylist.matches(servicePlaylist);
                    boolean doRefresh = false;

                    if (playing && currentPlaylist.isCurrentIndex(trackPosition)) {
                        audioService.errorCount = 0;
                        audioService.setResumePending(false);
                        // Rewinding the current track seeks to 0 and also resets the saved
                        // progress for its URI; for any other track only the saved progress is
                        // reset, which needs the cache service.
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(currentPlaylist.getItemUri(trackPosition), 0);
                        }
                        doRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(currentPlaylist.getItemUri(trackPosition), 0);
                        doRefresh = true;
                    }

                    if (doRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            case 19:

                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(trackPosition);

                    if (audioItem != null) {
                        // Deletes through the bound cache service when there is one, otherwise
                        // through a DELETE intent to the same service.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);

                            deleteIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }

                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * setAsRingtone refuses with a toast unless this reports storage as mounted.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Final step after both permissions: it checks storage, a valid index, a non-live item and,
     * for the ringtone type only, telephony, then sends the item, the playlist folder and the
     * ringtone type to SetRingtoneService. Each failed check shows its own toast instead.
     */
    private void setAsRingtone(int trackPosition, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (currentPlaylist != null) {
                // An out-of-range position, including -1, yields null here and the could-not-get
                // toast below.
                AudioItem item = currentPlaylist.isValidIndex(trackPosition) ? currentPlaylist.getItem(trackPosition) : null;

                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_FOLDER",
                                    currentPlaylist.folder);
                            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio223091.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Explains the request and, on OK, opens the system write-settings screen for this package
     * with request code 50; onActivityResult then resumes the stored request. Cancel, the negative
     * button or dismissing the dialog clears the stored request.
     */
    private void requestWriteSettingsPermission(int requestType, int trackPosition) {
        pendingRequestType = requestType;
        pendingTrackPosition = trackPosition;

        String msg = getString(R.string.write_settings_permission_request);
        showPermissionDialog(
                msg,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackPosition = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ZenbeRel.QiroaahMummarLengkap"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackPosition = -1;
                    }
                });
    }

    /**
     * Sets mPrimaryColor from the argument, or from the toolbar theme's primary text color when
     * given -1, then sets mAccentColor, which equals the primary color unless a toolbar theme
     * supplies a secondary text color. The primary color tints play, pause, prev, next, title and
     * time views; the accent tints shuffle and repeat.
     */
    private void applyColors(int myPrimaryColor) {
        // -1 means no color was given; onCreate passes it, and onToolbarSwatchReady passes its
        // background color.
        if (myPrimaryColor == -1) {
            // No primary color passed in; take the Toolbar theme if we have it
            int activityThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

            if (activityThemeId != 0) {
                mPrimaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, activityThemeId));
            }
        } else {
            mPrimaryColor = myPrimaryColor;
        }

        mAccentColor = mPrimaryColor;

        // By default, accent color is the same as the primary color.
        int activityThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

        if (activityThemeId != 0) {
            mAccentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, activityThemeId),
                    mPrimaryColor);
        }

        /* Play button */
        ImageView playButton = (ImageView) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
        }

        /* Pause button */
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
        }

        /* Track title */
        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor(mPrimaryColor);
        }
        /* Current time */
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);

        if (timeCurrent != null) {
            timeCurrent.setTextColor(mPrimaryColor);
        }
        /* Prev button */
        ImageView prevButton = (ImageView) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
        }
        /* Next button */
        ImageView nextButton = (ImageView) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
        }
        /* Shuffle button */
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
        }
        /* Repeat button */
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
        }
        /* Total time */
        TextView timeTotal = (TextView) findViewById(R.id.time_total);

        if (timeTotal != null) {
            timeTotal.setTextColor(mPrimaryColor);
        }
    }

    /**
     * Builds the long-press menu for a row: the header is the track title, and entries for info
     * (group 6), ringtone (1, only with telephony), notification (2), alarm (3) and share (4) each
     * carry the position as item id so onContextItemSelected can find the track. An invalid
     * position or no playlist leaves the menu empty.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int trackPosition) {
        if (currentPlaylist != null) {
            if (currentPlaylist.isValidIndex(trackPosition)) {
                AudioItem item = currentPlaylist.getItem(trackPosition);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Track info is offered only when the item exists; a null item gets a generic
                    // header while the sound and share entries still appear.
                    menu.add(6, trackPosition, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (mRingtoneEnabled) {
                    if (hasTelephony()) {
                        final int ringtone = 1;
                        menu.add(ringtone, trackPosition, 0, R.string.audio_context_menu_ringtone);
                    }
                }

                if (mNotificationEnabled) {
                    final int notification = 2;
                    menu.add(notification, trackPosition, 0, R.string.audio_context_menu_notification_sound);
                }

                if (mAlarmEnabled) {
                    final int alarm = 3;
                    menu.add(alarm, trackPosition, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (mShareEnabled) {
                    final int share = 4;
                    menu.add(share, trackPosition, 0, R.string.audio_context_menu_share);
                }

            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * dismissing the dialog goes to the cancel listener instead.
     */
    private void showPermissionDialog(String msg,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException, so callers pass only the three types used here.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameResId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(nameResId);
    }

    /**
     * The view is looked up lazily because the controls are inflated from a ViewStub, and nothing
     * happens when the layout has no such view.
     */
    private void setCurrentTime(String text) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    /**
     * Same lazy lookup as setCurrentTime, for the total-time label.
     */
    private void setTotalTime(String text) {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotal != null) {
            timeTotal.setText(text);
        }
    }

    /**
     * Also stores the text in statusText, which other code compares with no_track and which is
     * saved across recreation, so title changes should go through here.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Re-expands the playlist from the resource arrays (files, titles, descriptions, types) in the
     * manager service. The manager gets an empty playlist with the same name and id that onCreate()
     * uses for the static playlist, so matches() keeps treating the result as this screen's
     * playlist. The expanded playlist is saved to Audio223091_playlist.json and arrives through
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        // Call the IntentService to expand the playlist
        Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223091.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio223091_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Audio223091/playlist_5";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();

        String playlistId = getClass().getName();
        playlistBuilder.id = playlistId;
        Playlist playlist = playlistBuilder.build();
        // The empty playlist is set on the manager's static holder before startService, so it is
        // in place when the EXPAND intent is handled.
        Audio223091_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio223091_track_files);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio223091_track_titles);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio223091_track_descriptions);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio223091_track_types);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME",
                "Audio223091_playlist.json");
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // The animation stops when PLAYLIST_EXPANDED arrives or an ERROR broadcast carries
        // ERROR_EXPANDING.
        startRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Puts currentPlaylist into the list, creating the adapter on the first call, scrolls back to
     * the saved position, starts a cache sync, then performs any pending auto-play. Unlike
     * onServiceConnected, auto-play here starts only when the service is stopped, or paused on
     * another playlist, so a track of this playlist is not interrupted; the request is cleared
     * either way.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, currentPlaylist, R.layout.audio_list_row_audio223091));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        restoreListPosition();
        startCacheSync();

        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playing = currentPlaylist.matches(audioService.getPlaylist());
                // Example: a service paused on this same playlist gives playing true, so the
                // request is dropped and the paused track stays; paused on another playlist, the
                // requested track starts.
                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                // If the service is idle, start playing from the first track
                boolean playing = currentPlaylist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrack(0);
                }

                autoPlayFirst = false;
            }
        }
    }

    /**
     * A named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
     * per-activity file getPreferences uses for the list position.
     */
    private SharedPreferences getAppPreferences() {
        SharedPreferences prefs = getSharedPreferences("com.ZenbeRel.QiroaahMummarLengkap.AudioActivity",
                Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * getSavedRepeatMode returns OFF when nothing is stored, so the playlist and service fallbacks
     * below run only when no preferences object comes back; otherwise the saved value, or OFF, is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the saved shuffle mode, defaulting to SEQUENTIAL, is returned
     * whenever preferences are available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getAppPreferences();

        // A stored string that is not a RepeatMode constant name makes valueOf throw
        // IllegalArgumentException.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getAppPreferences();

        // Same rule as getSavedRepeatMode: a stored value must be a ShuffleMode constant name or
        // valueOf throws.
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /* Restore the last list position viewed in this programme */
    private void restoreListPosition() {
        // Per-activity preferences; listIndex is written by saveListPosition on every pause and
        // before a refresh.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            // Set the selection
            int lastPosition = prefs.getInt("listIndex", 0); //0 is the default

            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastPosition);
            }
        }
    }

    /* Save the list position and the playlist state */
    private void saveListPosition() {
        // Stores the first fully visible row, or 0 when none is fully visible and the layout
        // manager reports -1, plus the playlist's player state and current index. commit() writes
        // synchronously, so the values are stored when this returns.
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);

                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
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

    /**
     * Coming back from the background refreshes an expandable playlist: an EXPANDED status expands
     * it again, a SAVED status reloads the file with a one-day (86400000 ms) max age, and any
     * other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audio223091_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Saves the track-info state so onCreate can tell whether a dialog was open or a lookup
     * pending; the scroll offset is read from the live dialog view only while the info dialog is
     * shown.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
        }

        outState.putString(STATE_LAST_BAD_TRACK_INFO_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * True only when the service is bound, we have a playlist, and matches() matches it
     * against the service's playlist. Most controls and every AudioServiceReceiver update depend
     * on this check.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && currentPlaylist != null && currentPlaylist.matches(audioService.getPlaylist());
    }

    /**
     * Sets the playlist cursor, then, if the adapter has an item at that index and the service is
     * known, gives the service this playlist with a zeroed error count and asks it to play the
     * index. If the connection was lost, the same intent is used to bind again and the now-playing
     * bar updates in onServiceConnected.
     */
    private void playTrack(int trackIndex) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(trackIndex);
        }

        // recyclerView is used without a null test, so onCreate must have created it before any
        // call reaches here.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.errorCount = 0;
            audioService.setResumePending(false);
            // Get the AudioService to play the track
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            trackTitleView = null; // Make sure we show the new track title
            if (!mServiceBound) {
                mBindRequested = true;
                /*
                 * Update the now playing track in onServiceConnected() after the service
                 * is started and connected
                 */
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * The intent carries only the file name, so currentPlaylist reaches the manager through its
     * static holder, set before startService.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223091.PlaylistManager.action.SAVE",
                null, this, Audio223091_PlaylistManager.class);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME",
                "Audio223091_playlist.json");
        Audio223091_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /* Keep the service's playlist in sync with the given playlist and hand it to the service */
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepareComparison();

                // When the service's playlist is identical to currentPlaylist, no index merging is
                // needed and only the playback state is copied. A service playlist that
                // matches() does not match is left alone; ours is not handed over in that
                // case.
                if (!servicePlaylist.isSame(currentPlaylist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }

                    // Merge the two playlists
                    int trackIndex = servicePlaylist.getCurrentIndex();

                    // Try to find the track in the new playlist
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        // When the service's index is unset or points at an item other than the
                        // one it plays, the playing item is searched in the new playlist, first as
                        // an item and then by URI; with nothing playing the index becomes -1 and
                        // the new playlist keeps its own cursor.
                        AudioItem trackItem = audioService.getCurrentItem();

                        if (trackItem != null) {
                            trackIndex = playlist.indexOf(trackItem);

                            if (trackIndex == -1) {
                                trackIndex = playlist.indexOfUri(trackItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // If the track exists, set it as the current track
                    if (playlist.isValidIndex(trackIndex)) {
                        // Example: the service plays an item that sits at index 2 of the reloaded
                        // playlist, so the new playlist's cursor becomes 2.
                        playlist.setCurrentIndex(trackIndex);
                    }
                }

                // The player state is copied whenever the service has a playlist, whether or not
                // indexes were merged.
                playlist.playerState = audioService.getState();
            }

            // Also reached when the service had no playlist at all; the new playlist is then
            // handed over unchanged.
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Applies the mode to the service and to our playlist, redraws the icon, and persists it under
     * REPEAT_MODE, which getRepeatMode reads first; a null or empty toast message, as the menu
     * handlers pass, shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        // Set the audio service repeat mode
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Set our own repeat mode to adjust playlist order, if necessary
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Choosing SHUFFLE reshuffles our playlist, and reshuffles the service's playlist only when
     * sameTracks reports it does not hold our tracks; for SEQUENTIAL only the mode fields change.
     * The choice is persisted under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (currentPlaylist == null || !servicePlaylist.sameTracks(currentPlaylist)))  {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Reuses one Toast, so quick successive mode changes replace the message on screen rather than
     * queueing one toast per press.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (mToast == null) {
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (mToast != null) {
                mToast.setText(msg);
                mToast.show();
            }
        }
    }

    /**
     * Expands the refresh item's action view as a progress indicator; before the menu exists the
     * request is remembered in startProgressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            // Start it once the refresh action exists
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view and clears any remembered request, so a later menu creation does
     * not start the animation again.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        if (blinkTimer != null && timeCurrent != null) {
            blinkTimer.stop();
            // The label is forced visible because the timer may have stopped on an invisible
            // phase.
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the now-playing bar from the service. When the service plays this playlist it
     * enables seeking, sets max and position from a prepared player, fills the title only if none
     * is shown or it still says no_track, and starts progress polling while playing; otherwise it
     * resets everything to 0:00 and no_track and stops blinking.
     */
    private void updateNowPlayingUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar is looked up again on every call because onStop sets it to null.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // A title other than no_track is kept, so text set by a broadcast, such as an
                    // error message, is not overwritten on each refresh.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 means the service has no position yet; the bar then shows 0 and the label
                    // 0:00.
                    int position = audioService.getCurrentPosition();

                    String positionText = null;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        position = 0;
                        seekBar.setProgress(position);
                        positionText = "0:00";
                    }

                    setCurrentTime(positionText);

                    String durationText = null;
                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        durationText = TimeFormatter.format(duration);
                    } else {
                        durationText = "0:00";
                    }

                    setTotalTime(durationText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Add the seek bar listener
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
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

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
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
            }
        }
    }

    /**
     * Binds the audio service with a START intent, binds the cache service, and registers three
     * local receivers, each only if not already done, so a repeated onStart does no double work;
     * onStop undoes each of them.
     */
    @Override
    public void onStart() {
        super.onStart();
        mPlayerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service
        if (!mServiceBound && !mBindRequested) {
            // mBindRequested is set before bindService so a second onStart before the connection
            // arrives does not bind again.
            mBindRequested = true;
            Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's return value, so it is true once the bind request is
            // accepted, before onServiceConnected, and onStop unbinds on that basis.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                // Registered on LocalBroadcastManager, so only broadcasts sent through that
                // manager inside this app arrive here.
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.Audio223091.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223091.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223091.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223091.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223091.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Make sure the UI is up-to-date
        updateNowPlayingUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers and drops view references;
     * after this no service broadcast reaches the screen.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Save the playlist if we're not in the middle of another save or expand operation.
            if (!Audio223091_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistState();
            }
        }

        if (prepareCacheTask != null) {
            prepareCacheTask.cancel(true);
            prepareCacheTask = null;
        }

        // Unbind from the service
        if (mBindRequested || mServiceBound) {
            // Unbinding happens whenever a bind was requested, even if the connection has not
            // completed or was lost. mBindRequested is cleared here too, so the next onStart()
            // binds again.
            unbindService(serviceConnection);
            mServiceBound = false;
            mBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // Unregister the audio service receiver
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the ringtone service receiver
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister the playlist manager receiver
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Remove the now playing text view and seek bar
        trackTitleView = null;
        seekBar = null;

        // Stop the refresh animation
        stopRefreshAnimation();
    }

    /**
     * A swatch foreground other than -1 becomes the control bar's background, and the swatch
     * background is passed to applyColors as the tint, where -1 makes it use the theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int foregroundColor, int backgroundColor) {
        if (foregroundColor != -1) {
            toolbarColor = foregroundColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(backgroundColor);
    }

    /**
     * A negative position is ignored; any other position plays that row.
     */
    @Override
    public void onItemClick(int trackPosition) {
        if (trackPosition < 0) {
            return;
        }

        playTrack(trackPosition);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets up the control bar from a ViewStub, wires the buttons, creates the list, restores
     * track-info and refresh state from a saved bundle, reads an auto-play track on a fresh
     * launch, and then obtains the playlist: from the manager service when the resources are
     * expandable, or built directly from the four resource arrays otherwise. Only the direct path
     * fills the list here; the other waits for PLAYLIST_LOADED or PLAYLIST_EXPANDED.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onStart, which registers the receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio223091_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id of its own root rather than
            // taking the stub's.
            stub.setInflatedId(-1);
            View musicControlsView = stub.inflate();

            if (musicControlsView == null) {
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, since several methods use recyclerView without a
        // null test.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true); // The list-items have a fixed size.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager); // Use a linear layout manager.

        if (appId == -1) {
            appId = AppNames.getAppNameResId(this);
        }

        // True while the track info dialog is shown or its data is still being fetched
        boolean startedExpanding = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            startedExpanding = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_TRACK_INFO_HTML);
            trackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                startedExpanding = true;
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

            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        // See if we have a track to auto-play
        Intent intent = getIntent();

        // The auto-play extra is read only on a fresh launch, so a recreated activity does not
        // replay the request from its original intent.
        if (intent != null && savedInstanceState == null) {
            int autoPlayTrackNumber = intent.getIntExtra("AutoPlayTrack", -1);
            autoPlayTrack = autoPlayTrackNumber;
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // Build the playlist unless the playlist manager is already loading or expanding it
        if (!Audio223091_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio223091_track_types, R.array.Audio223091_track_files);

            if (playlistExpandable) {
                // Load the saved playlist
                needRefreshAction = true;
                // A saved playlist up to 86400000 ms (one day) old is accepted normally; when the
                // info dialog was open or a lookup was pending, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !startedExpanding ? 86400000L : 0L);
            } else {
                // Load the static resources into a playlist
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Audio223091/playlist_5";
                playlistBuilder = playlistBuilder.fromResources(this,
                        R.array.Audio223091_track_files,
                        R.array.Audio223091_track_titles,
                        R.array.Audio223091_track_descriptions,
                        R.array.Audio223091_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();

                String playlistId = getClass().getName();
                playlistBuilder.id = playlistId;
                // The static playlist uses the same name and id (the class name) as
                // expandPlaylist(), so matches() matches it across the two sources.
                currentPlaylist = playlistBuilder.build();
                refreshList();
            }
        } else {
            // With the manager already loading or expanding, no new request is made and the screen
            // relies on that operation's broadcast, received once onStart registers the receiver.
            // The flags are recomputed only on a fresh launch because a saved bundle has already
            // restored them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio223091_track_types, R.array.Audio223091_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If we're expanding, show the refresh animation
            if (Audio223091_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set the music stream correctly
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            mLastRotation = display.getRotation();
        }

        // -1 makes applyColors use the toolbar theme until a swatch arrives in
        // onToolbarSwatchReady.
        applyColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio223091_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Shows share as an always-visible action when mShowShareAction is set, and keeps the refresh
     * item only while needRefreshAction is true, replaying a refresh animation requested before
     * the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (mShowShareAction) {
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu opens; the repeat
     * submenu checks the off entry for OFF or any other value.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items not marked handled go on to the superclass; this includes the shuffle entries after
     * they change the mode, and the repeat entries when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved first so refreshList can scroll back to it once the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                // The share text prefers the service's now-playing text for a prepared track,
                // adding the URI for remote items; otherwise the playlist's current item is used;
                // with neither, it is the listening_to text with the app name. Example: service
                // text "Song" for a remote item gives the listening_to text for "Song", a space,
                // then the URI.
                String nowPlayingText = "";

                if (audioService != null && audioService.isPrepared()) {
                    String serviceText = audioService.getNowPlayingText();

                    if (serviceText != null && serviceText.length() > 0
                            && !serviceText.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, serviceText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }

                        nowPlayingText = nowPlayingText + currentItem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    nowPlayingText = getNowPlayingText(currentPlaylist.getCurrentItem());
                }

                String shareText = nowPlayingText.length() == 0
                        ? getString(R.string.listening_to, AppNames.getAppName(this, appId)) : nowPlayingText;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info lookup and stops the blink timer so neither calls back into a
     * destroyed screen, then drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        trackInfoItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * The list position is written on every pause, before the screen can be stopped or its process
     * ended.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Codes 1 to 3 are the sound types from handleStoragePermission; a grant calls setAsRingtone
     * with the stored track, a denial sets nothing, and the pending request is cleared in every
     * case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingTrackPosition = -1;
    }

    // Track info dialog
    private View trackInfoView;
    /**
     * Ids for the managed dialog calls: 3 is the progress dialog while info loads, 2 is the info
     * dialog itself.
     */
    private static final int DIALOG_SHOWING_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Each managed dialog is created once, and its content is filled in onPrepareDialog, which
     * runs on every showDialog. The inflated info view is kept in trackInfoView so onPrepareDialog
     * and onSaveInstanceState can reach its children.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_SHOWING_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the task
                        if (metadataTask != null) {
                            // Cancelling the progress dialog stops the lookup and removes the
                            // dialog, so the next request builds a fresh one; with no task
                            // running, the dialog only closes.
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * For the info dialog, fills each section from the saved texts and hides heading, divider and
     * text for any empty field. For the progress dialog, starts the lookup for trackInfoItem: live
     * streams use MetadataTask2 unless their URI equals lastBadHtml, assets open a file descriptor
     * under the playlist folder, and any other item uses FileMetadataTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_SHOWING_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // A null or empty title shows track_has_no_title, so the heading is not left
                    // blank.
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Artist, album, year, the trackInfoShoutcast text and description all follow one
                // rule: a non-empty value shows its heading, divider and text, and an empty or
                // null one hides all three with GONE so no gap remains.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // The scroll is posted because the text was only just set and the view
                            // has not been laid out at its new height; an immediate scrollTo could
                            // be clamped short.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            AudioItem item = trackInfoItem;

            if (item != null) {
                // A stream gets one lookup unless its URI equals the remembered bad one; that case
                // goes straight to an empty result, so the dialog still shows title and
                // description.
                if (item.type.isLiveStream()) {
                    if (differsFromLastBad(item.uri)) {
                        trackInfoItem = item;
                        MetadataLoadListener callback = new MetadataLoadListener(this, item);
                        MetadataTask2 streamTask = new MetadataTask2(callback);
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }

                    // The stream info failed before; show what we have
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }

                trackInfoItem = item;
                TrackInfoLoadCallback callback = new TrackInfoLoadCallback(this, item);

                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    metadataTask = assetTask;

                    try {
                        String path = item.uri;
                        String folder = currentPlaylist != null ? currentPlaylist.folder : null;

                        // A playlist folder prefixes the asset path. Example: folder "audio" and
                        // uri "a.mp3" open "audio/a.mp3"; a null or empty folder uses the uri
                        // alone.
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }

                        AssetFileDescriptor fd = getAssets().openFd(path);
                        assetTask.execute(new AssetFileDescriptor[]{fd});
                    } catch (IOException e) {
                        // On an open failure the lookup state is cleared and the fallback runnable
                        // is posted rather than run here, so it executes after this prepare call
                        // returns.
                        e.printStackTrace();
                        metadataTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new ShowTrackInfoRunnable(this, item));
                        }
                    }
                    return;
                }

                FileMetadataTask fileTask = new FileMetadataTask(callback);
                metadataTask = fileTask;
                fileTask.execute(new String[]{item.uri});
            } else {
                // No item to look up, for example after the activity was recreated with no lookup
                // pending: the progress dialog is removed with a toast that no info came.
                if (handler != null) {
                    handler.post(new TrackInfoFailedRunnable(this));
                }
            }
        }
    }

    /**
     * A null URI counts as not differing, so a null stream URI never starts a lookup.
     */
    private boolean differsFromLastBad(String htmlUrl) {
        return htmlUrl != null && !htmlUrl.equals(lastBadHtml);
    }

    /**
     * Clears the lookup state at once, then, through handler, swaps the progress dialog for the
     * info dialog on the UI thread. With real stream info the title gains the song title after a
     * blank line and the trackInfoShoutcast text lists status, listeners and bitrate; otherwise
     * only title and description are filled.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        metadataTask = null;
        trackInfoItem = null;
        // Update the UI on the main thread
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // The comparison is by reference against TrackInfo2.empty().
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        // Example: item title "Radio" and song title "Tune" give "Radio", two line
                        // separators, then "Tune"; an empty song title leaves just "Radio".
                        trackInfoTitle = trackInfo.getSongTitle().length() > 0
                                ? item.title + lineSep + lineSep + trackInfo.getSongTitle() : item.title;
                        // A streamStatus of 0 reads as offline, any other value as online.
                        trackInfoShoutcast = getString(trackInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOWING_TRACK_INFO);
                    differsFromLastBad(item.uri);
                }
            });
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
     * Handles the manager's results: a loaded or expanded playlist replaces currentPlaylist with
     * the current modes applied and is merged into the list and the service, a failed load
     * triggers an expansion from the resources, and an ERROR_EXPANDING status stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223091.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Get the loaded playlist
                boolean isServicePlaylist = true;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio223091_PlaylistManager.getCurrentPlaylist();

                // isServicePlaylist is decided against the old currentPlaylist, before it is
                // replaced: false without a service, true when the service has no playlist or one
                // that matches ours.
                if (audioService == null) {
                    isServicePlaylist = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.matches(currentPlaylist)) {
                        isServicePlaylist = false;
                    }
                }

                if (playlist != null) {
                    currentPlaylist = playlist;
                    // The modes are reapplied so the saved preferences win over whatever the
                    // loaded playlist carries.
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    mergePlaylistAndRefresh(true, isServicePlaylist);
                }
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223091.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // The playlist could not be loaded; expand it from the resources
                expandPlaylist();
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223091.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Get the expanded playlist
                boolean isServicePlaylist = true;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio223091_PlaylistManager.getCurrentPlaylist();

                if (audioService == null) {
                    isServicePlaylist = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.matches(currentPlaylist)) {
                        isServicePlaylist = false;
                    }
                }

                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    mergePlaylistAndRefresh(false, isServicePlaylist);
                }

                // Stop the refresh animation
                stopRefreshAnimation();
            } else if (!"com.ZenbeRel.QiroaahMummarLengkap.Audio223091.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.ZenbeRel.QiroaahMummarLengkap.Audio223091.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra must be a PlaylistStatus constant name or valueOf throws; only
                // ERROR_EXPANDING is acted on, stopping the animation expandPlaylist started.
                String status = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus plStatus = PlaylistStatus.valueOf(status);

                    switch (plStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * The service playlist is synced first so the list is drawn with the merged current index,
         * then the list and icons are refreshed. A playlist read from disk is saved back and the
         * now-playing bar rebuilt; an expanded one was requested with SAVE_AFTER_EXPANDING and
         * skips both.
         */
        private void mergePlaylistAndRefresh(boolean wasLoadedFromDisk, boolean isServicePlaylist) {
            // If the service is using a playlist with the same id as ours, keep it in sync
            syncServicePlaylist(currentPlaylist);

            // Refresh the recycler view
            refreshList();

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());

            if (wasLoadedFromDisk) {
                savePlaylistState();
            }

            // Hand the playlist to the service if it was using this playlist
            if (isServicePlaylist) {
                // audioService is not null here, because isServicePlaylist is false whenever the
                // service was null.
                audioService.setPlaylist(currentPlaylist);
                audioService.errorCount = 0;
            }

            if (wasLoadedFromDisk) {
                // Make sure the UI is up-to-date
                updateNowPlayingUi();

                // Blink the current time while paused
                if (audioService != null && isPlayingCurrentPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }
        }
    }

    /**
     * Mirrors service broadcasts into the now-playing bar, but only while the service plays this
     * screen's playlist. State changes switch the play and pause buttons and blinking, position
     * changes move the bar, text changes replace the title, and an ERROR shows its message as the
     * title; every state change also redraws the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                // Only react when the service plays this activity's playlist
                return;
            }

            if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.STATE");
                intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
                // A null or unknown state name makes valueOf throw, so the service must send a
                // PlaybackState constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // A stop blanks any title other than no_track and leaves no_track in
                        // place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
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
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the current time
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the now playing text
                String nowPlayingText = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track; non-empty text arriving while the service is
                // stopped and a real title is shown is blanked instead, so a stopped player does
                // not show an old title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if (!"com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; an ERROR without a message leaves the
                // title as it was.
                String errorMsg = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.ERROR_MESSAGE");

                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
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
     * Shows exactly one of play and pause. A request to show playing is turned down when the
     * service is not on this playlist, so playback from elsewhere never shows a pause button here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing) {
            playing = isPlayingCurrentPlaylist();
        }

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
     * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both tinted
     * with the primary color to read as on; OFF uses the plain drawable in the accent color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);

                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);

                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);

                    break;
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the primary color, while SEQUENTIAL
     * resets the shuffle drawable with the accent tint, so on and off differ by color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);

                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);

                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);

                    break;
            }
        }
    }

    /**
     * Builds "title (album, artist, year)", with missing parts left out, then appends the URI for
     * URL items and wraps the result in R.string.listening_to. Example: title "Song", artist
     * "Band", no album or year gives "Song (Band)". With no title the URI alone is used. A null
     * item, or one with neither title nor URI, gives an empty string.
     */
    private String getNowPlayingText(AudioItem fromItem) {
        String nowPlayingText = "";

        if (fromItem != null) {
            String title = fromItem.title;
            String album = fromItem.album;
            String artist = fromItem.artist;
            String year = fromItem.year;

            if (title != null && title.length() > 0) {
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    // Example: album "A", no artist, year "1999" gives "Song (A, 1999)"; with an
                    // album the artist and year follow it, each after a comma.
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

                // The title is non-empty on this path, so a remote item always gets a space before
                // its URI.
                if (fromItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += fromItem.uri;
                }

                nowPlayingText = title;
            } else {
                if (fromItem.uri != null && fromItem.uri.length() > 0) {
                    nowPlayingText = fromItem.uri;
                }
            }
        }

        nowPlayingText = nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";

        return nowPlayingText;
    }

    /**
     * Runs a cache sync once both the cache service and the playlist are there, unless one is
     * still running.
     */
    private void startCacheSync() {
        // A task that is running, pending, or cancelled but not yet FINISHED blocks a new one.
        if (audioCacheService != null && currentPlaylist != null && (prepareCacheTask == null || prepareCacheTask.getStatus() == AsyncTask.Status.FINISHED)) {
            prepareCacheTask = new PrepareCacheTask();
            prepareCacheTask.owner = this;
            prepareCacheTask.execute();
        }
    }

    /**
     * Walks every track and reconciles its cache record with the disk and with playback: flags and
     * statuses are corrected through the cache service, queued items are downloaded when
     * auto-download is on, and the now-playing item gets PLAYING, STREAMING or PAUSED. The result
     * tells onPostExecute whether anything changed.
     */
    final class PrepareCacheTask extends AsyncTask {
        Audio223091 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changes = false;
            // Playlist and service are read from owner once at the start, so a later change of
            // currentPlaylist in the activity does not affect this run.
            Playlist currentPlaylist = owner.currentPlaylist;
            AudioService audioService = owner.audioService;

            if (currentPlaylist != null && owner.audioCacheService != null) {
                // We're updating in place. We want to start new downloads and cache whatever is now available
                boolean cacheEnabled = CachePolicy.isCachingEnabled();
                boolean downloadsEnabled = CachePolicy.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean playingCurrentTrack = currentPlaylist.matches(audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used so that
                    // no row matches as now playing.
                    AudioItem nowPlayingItem = playingCurrentTrack ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = currentPlaylist.size();

                    // isCancelled is checked per track so the cancel from onStop ends the loop
                    // early.
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = currentPlaylist.getItem(i);

                        if (audioItem != null) {
                            String itemId = audioItem.uri;
                            boolean nowPlaying = audioItem.matches(nowPlayingItem);

                            if (owner.audioCacheService.isItemAvailable(itemId)) {
                                // Check whether this item has been cached
                                CacheItem cacheItem = owner.audioCacheService.getItem(itemId);

                                // A record flagged downloaded loses its flag when caching is off
                                // or its file is gone; an unflagged record in DOWNLOADED state
                                // gains the flag if its file exists and is reset to NONE
                                // otherwise. Example: caching disabled makes cacheFileExists
                                // false, so every downloaded flag is cleared.
                                if (cacheItem.downloaded) {
                                    boolean cacheFileExists = cacheEnabled &&
                                            owner.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(owner.audioCacheService.getItemPath(cacheItem.fileName))).exists();

                                    if (!cacheFileExists) {
                                        owner.audioCacheService.setItemFlag(itemId, false);
                                        changes = true;
                                    }
                                } else {
                                    CacheItem.CacheState state = cacheItem.status;

                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cacheFileExists = cacheEnabled &&
                                                owner.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                (new File(owner.audioCacheService.getItemPath(cacheItem.fileName))).exists();

                                        if (cacheFileExists) {
                                            owner.audioCacheService.setItemFlag(itemId, true);
                                        } else {
                                            owner.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.NONE);
                                        }

                                        changes = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.status;

                                // Queued items start downloading only with auto-download on, and
                                // only for remote items that are not live streams.
                                if (downloadsEnabled && state == CacheItem.CacheState.QUEUED) {
                                    // The item is queued for downloading; download it if it is not a live stream
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        owner.audioCacheService.download(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // If it was playing but no longer is, set it to Stopped
                                    if (!playingCurrentTrack || !nowPlaying) {
                                        // A PLAYING or STREAMING record that is no longer the
                                        // service's current item on this playlist is moved to
                                        // STOPPED.
                                        owner.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.STOPPED);
                                        changes = true;
                                    }
                                }
                            }

                            // This runs even for items the cache service does not list, since the
                            // id is just the URI; a paused player marks the item PAUSED and a
                            // stopped one leaves its status unchanged.
                            if (playingCurrentTrack && nowPlaying) {
                                // Set the now playing item to its playing, streaming or paused state
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        // It is streaming
                                        owner.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.STREAMING);
                                    } else {
                                        // It is playing
                                        owner.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.PLAYING);
                                    }

                                    changes = true;
                                } else if (audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.PAUSED);
                                    changes = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only downloaded flags and DOWNLOADED states are checked;
                    // queued downloads and playing states wait for a run with the service bound.
                    int trackCount = currentPlaylist.size();

                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = currentPlaylist.getItem(i);

                        if (audioItem != null) {
                            String itemId = audioItem.uri;

                            if (owner.audioCacheService.isItemAvailable(itemId)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(itemId);

                                if (cacheItem.downloaded) {
                                    boolean cacheFileExists = cacheEnabled &&
                                            owner.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(owner.audioCacheService.getItemPath(cacheItem.fileName))).exists();

                                    if (!cacheFileExists) {
                                        owner.audioCacheService.setItemFlag(itemId, false);
                                        changes = true;
                                    }
                                } else {
                                    CacheItem.CacheState state = cacheItem.status;

                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cacheFileExists = cacheEnabled &&
                                                owner.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                (new File(owner.audioCacheService.getItemPath(cacheItem.fileName))).exists();

                                        if (cacheFileExists) {
                                            owner.audioCacheService.setItemFlag(itemId, true);
                                        } else {
                                            owner.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.NONE);
                                        }

                                        changes = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return changes;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The list is redrawn only when at least one record changed.
            boolean changes = ((Boolean) result).booleanValue();

            if (!isCancelled() && changes) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
