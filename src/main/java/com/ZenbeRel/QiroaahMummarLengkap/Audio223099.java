/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView and
 * sends playback commands to a bound AudioService as intents, then mirrors the service's local
 * broadcasts in the seek bar, time labels, title and play/pause buttons. onStart binds the audio
 * and cache services and registers three local receivers; onStop saves an expandable playlist,
 * cancels the cache sync, unbinds and unregisters them. A non-expandable playlist is built
 * straight from resource arrays; an expandable one is loaded, expanded and saved by
 * Audio223099_PlaylistManager, which reports back through PlaylistManagerReceiver. Context-menu
 * actions share a track, show track info, manage downloads or set a ringtone, with permission
 * steps carried in pendingType and pendingPosition.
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
 * The activity is its own click listener for the control buttons and the item-click and
 * context-menu listener for PlaylistAdapter, so row taps come back through onItemClick and long
 * presses through onCreateContextMenu.
 */
public class Audio223099 extends AndromoActivity
                                  implements View.OnClickListener,
                                             PlaylistAdapter.ItemClickListener,
                                             PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it with the "material"
     * key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * These four flags gate both the context-menu entries and their handlers in
     * onContextItemSelected; all start true and nothing in this class changes them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the action bar with an icon; when
     * false it removes the item.
     */
    private boolean shareAsAction = true;
    /**
     * Stays -1 until onCreate fills it from AppNames.getAppNameResId; share text falls back to the
     * app name looked up by this index.
     */
    int appIndex = -1;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * stashed ringtone request.
     */
    private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Each of these three codes doubles as the ringtone kind in prepareRingtone and as the
     * permission request code, so onRequestPermissionsResult can turn the code back into a
     * RingtoneManager type.
     */
    private static final int SET_RINGTONE_PERMISSION = 1;
    private static final int SET_NOTIFICATION_SOUND_PERMISSION = 2;
    private static final int SET_ALARM_SOUND_PERMISSION = 3;
    /**
     * pendingType and pendingPosition carry one ringtone request across the write-settings screen,
     * the confirm dialog and the permission prompt; -1 in either means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    /**
     * These three keys go into getPreferences, the per-activity preferences, unlike the shuffle
     * and repeat modes stored in the named file under PREF_FILE_KEY.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * Keys for the saved instance state bundle; onSaveInstanceState writes them and onCreate reads
     * them back.
     */
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String START_PROGRESS_AFTER_EXPAND_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    /**
     * Last text handed to setTrackTitle; it is saved in the bundle and compared against the
     * no_track placeholder to decide whether the title must be refreshed or blanked.
     */
    private String statusText;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Name of the SharedPreferences file that holds the repeat and shuffle modes under the two
     * keys below.
     */
    private static final String PREF_FILE_KEY = "com.ZenbeRel.QiroaahMummarLengkap.AudioActivity";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    /**
     * Can be swapped for the service's own Playlist instance when the two match, so index and
     * player state are then shared with the service.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * serviceBound is set by the connection callback; serviceBindRequested is set before
     * bindService so a second onStart does not bind again while a connection is pending. onStop
     * unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private LocalBroadcastManager broadcastManager;
    private CacheStatus cacheStatus;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private static final String EXTRA_TRACK_INDEX = "com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI";
    /**
     * Extra that tells the playlist manager which file to load, save or expand into; always
     * PLAYLIST_FILENAME here.
     */
    private static final String EXTRA_MANAGER_FILENAME = "com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_FILENAME = "Audio223099_playlist.json";
    /**
     * Intent extra naming a track to play on a fresh start; onCreate reads it only when there is
     * no saved state.
     */
    private static final String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";

    // Action bar
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    // Control
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Kept and reused by showToast, so quick toggles replace the shown text instead of queuing
     * toasts.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Flipped on every blinker tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created when the activity is constructed, so it posts to that thread's looper; track-info
     * results are posted through it.
     */
    private final Handler uiHandler = new Handler();
    private int rotation = -1;
    /**
     * autoPlayTrack (-1 for none) and autoPlayFirst are consumed by whichever of
     * onServiceConnected or setupPlaylistView first finds both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirst;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Records that the refresh progress should show while the menu item does not exist yet;
     * onCreateOptionsMenu replays it.
     */
    private boolean refreshAnimating;
    private MenuItem refreshItem;
    /**
     * needsRefresh decides whether the refresh menu item is kept; it is set whenever the playlist
     * is expandable.
     */
    private boolean needsRefresh;
    private boolean playlistExpandable;
    /**
     * Track-info dialog state: the flag says dialog 2 is up, and the fields below fill it; all
     * survive a restart through the bundle.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means progress dialog 3 is active. It is saved as
     * a Parcelable so a restart can start the fetch again.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    MetadataTask infoTask;
    /**
     * Stream URI compared by differsFromLastBad; when the pending live stream's URI equals it, no
     * fetch is made and empty info is shown. volatile makes writes visible across threads.
     */
    volatile String lastBadHtml;


    // RecyclerView
    protected RecyclerView list;
    /**
     * Used to save the first fully visible row on pause and scroll back to it in
     * setupPlaylistView.
     */
    protected LinearLayoutManager layoutManager;

    // Service support
    private ServiceConnection playlistConnection = new ServiceConnection() {
        /** Called when a connection to the Service has been established, with
         * the IBinder of the communication channel to the Service. */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder wraps the service in serviceRef, whose get() can return null; the checks
            // below allow for that.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The controls are refreshed first, so they show the service's state even when the
            // playlists do not match.
            refreshPlayerState();
            // A service already paused on this playlist restarts the blinking time label.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) blinker.start();
            }
            // Reconciles the two playlists: an empty service receives this one, a matching
            // service's instance replaces the local one and is pushed into the adapter, and a
            // service busy with another playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setResumePending(false);
                }
                else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.errorCount = 0;
                    audioService.setResumePending(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)list.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A pending auto-play runs here without checking the service's state; an explicit
                // track wins over autoPlayFirst, and both are cleared so they fire once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // The shuffle and repeat icons are redrawn from the current modes once the service is
            // known.
            updatePlayerSettings();
        }

        /** Called when a connection to the Service has been lost.  This typically
         * happens when the process hosting the Service has crashed or been killed. */
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        /** Called when a connection to the Service has been established, with
         * the IBinder of the communication channel to the Service. */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds the service in serviceRef; cacheBound is set true here as well as
            // by onStart's bindService result.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Points the cache service at the shared file, then calls mergeAndDeleteFile with this
            // screen's own cache file name.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Audio223099_cache.dat");
            // Runs only if the playlist already exists; otherwise setupPlaylistView starts the
            // sync once it does.
            startCacheSync();
        }

        /** Called when a connection to the Service has been lost.  This typically
         * happens when the process hosting the Service has crashed or been killed. */
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Clears the cache status together with the binding flag.
            cacheStatus = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Polls the service every 1000 ms while it plays; the runnable re-posts itself only while
     * isPlaying() is true and seekBar exists, so the loop ends on pause, stop or after onStop
     * clears seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // A position of -1 is passed to the seek bar as is, but the label shows "0:00"
                    // instead of a formatted -1.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * PlaylistAdapter.ItemClickListener implementation
     * @param position The 0-based position of the item that was clicked
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    /*
     *   PlaylistAdapter.ContextMenuListener implementation
     * @param menu The context menu that will be shown to the user
     * @param position The 0-based position in the playlist of the item the user touched to launch the menu
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Nothing is added when there is no playlist or the position is out of range.
        if (playlist == null || !playlist.isValidIndex(position)) return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            String title = item.title;
            menu.setHeaderTitle(title);
            // The track-info entry (group 6) is offered only when the row has an item; otherwise a
            // generic header is used.
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // hasPhoneService returns true unless the device reports PHONE_TYPE_NONE, so the ringtone
        // entry is also shown when no TelephonyManager is available.
        if (ringtoneAllowed && hasPhoneService()) {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * React to the user's choice of an action related to one of the items in the list
     * @param item The MenuItem that the user selected
     * @return
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the list position set in onCreateContextMenu; -1 belongs to some other
        // menu, so super handles it.
        int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        Intent intent;
        PendingIntent pendingIntent;
        String title;
        boolean rebuild;
        // The group id picks the action; groups with no case here go to super, and every handled
        // group returns true even when its guards let nothing happen.
        switch (groupId) {
        // Groups 1 to 3 share one path: with write-settings access, prepareRingtone goes on at
        // once; without it, requestWriteSettings stores the request and onActivityResult resumes
        // it.
        case 1:
            if (ringtoneAllowed) {
                if (canWriteSettings()) {
                    prepareRingtone(SET_RINGTONE_PERMISSION, position);
                }
                else {
                    requestWriteSettings(SET_RINGTONE_PERMISSION, position);
                }
            }
            break;
        case 2:
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    prepareRingtone(SET_NOTIFICATION_SOUND_PERMISSION, position);
                }
                else {
                    requestWriteSettings(SET_NOTIFICATION_SOUND_PERMISSION, position);
                }
            }
            break;
        case 3:
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    prepareRingtone(SET_ALARM_SOUND_PERMISSION, position);
                }
                else {
                    requestWriteSettings(SET_ALARM_SOUND_PERMISSION, position);
                }
            }
            break;
        // Shares the track label as plain text; an empty label, for an item with neither title nor
        // URI, falls back to listening_to with the app name.
        case 4:
            if (shareAllowed) {
                intent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        title = trackLabel(audioItem);
                        if (title.length() == 0) {
                            title = getString(R.string.listening_to, AppNames.getAppName(Audio223099.this, appIndex));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, title);
                    }
                    else {
                        Toast.makeText(Audio223099.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(Audio223099.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        // Stores the item and shows progress dialog 3; its onPrepareDialog starts the metadata
        // fetch and showTrackInfo later swaps it for dialog 2.
        case 6:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            break;
        // Download-then-play applies only to remote items that are not live streams.
        case 11:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                    // Ask to be played as soon as the download allows
                    int requestCode = RequestCodes.next();
                    String trackTitle = audioItem.title;
                    // The play intent carries the track index, player type 0, playlist id, manager
                    // prefix and title, plus a nested PendingIntent that starts the manager's load
                    // of PLAYLIST_FILENAME.
                    Intent playIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.audio.action.PLAY", null, Audio223099.this, AudioService.class);
                    playIntent.putExtra(EXTRA_TRACK_INDEX, position);
                    playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    if (playlist != null) {
                        playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_ID", playlist.id);
                    }
                    playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio223099_PlaylistManager.getActionPrefix());
                    if (trackTitle != null && !trackTitle.isEmpty()) {
                        playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TITLE", trackTitle);
                    }
                    Intent loadIntent = Audio223099_PlaylistManager.buildLoadIntent(Audio223099.this, PLAYLIST_FILENAME);
                    playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(Audio223099.this, RequestCodes.next(), loadIntent, 0));
                    pendingIntent = PendingIntent.getService(Audio223099.this, requestCode, playIntent, 0);
                    if (pendingIntent != null) {
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // with the autoplay extras starts the cache service. Groups 12 and 19 use
                        // the same fallback pattern.
                        if (cacheService != null) {
                            cacheService.downloadItem(audioItem.uri, false, true, pendingIntent);
                        }
                        else {
                            intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY", true);
                            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY_INTENT", pendingIntent);
                            Audio223099.this.startService(intent);
                        }
                        eventName();
                        getActivityTitleForAnalytics();
                    }
                    else {
                        Toast.makeText(Audio223099.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        // Plain download without autoplay, again only for remote items that are not live streams.
        case 12:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.download(audioItem.uri);
                    }
                    else {
                        intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;
        // Cancelling needs a bound cache service; there is no intent fallback for this group.
        case 13:
            if (playlist != null && cacheService != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    cacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        // Both groups play the item at the chosen position, as a row tap does.
        case 14:
        case 15:
            playTrack(position);
            eventName();
            getActivityTitleForAnalytics();
            break;
        case 16:
            // Pause and stop act only when the service is playing this very playlist and
            // canEdit(position) allows the item.
            if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(position)) {
                // The error counter and resume flag are reset before the pause intent, built from
                // the service's own action and class, is sent.
                audioService.errorCount = 0;
                audioService.setResumePending(false);
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
            break;
        case 17:
            if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(position)) {
                audioService.errorCount = 0;
                audioService.setResumePending(false);
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            break;
        // Resets the saved progress of the item at position to 0. Seeking the player to 0 happens
        // only when the service is playing this list and canEdit(position) allows it. Otherwise only
        // the cache's stored progress is cleared.
        case 18:
            if (audioService != null && playlist != null) {
                // rebuild records whether any stored progress was reset, so the list redraws only
                // then.
                rebuild = false;
                if (playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(position)) {
                    audioService.errorCount = 0;
                    audioService.setResumePending(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUri(position), 0);
                    }
                    rebuild = true;
                }
                else if (cacheService != null) {
                    cacheService.setItemProgress(playlist.getItemUri(position), 0);
                    rebuild = true;
                }
                if (rebuild) {
                    RecyclerView.Adapter adapter = list.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        // Removes the cached copy of the item, through the bound service or through a DELETE
        // intent to the cache service.
        case 19:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteItem(audioItem.uri);
                    }
                    else {
                        intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                        startService(intent);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio223099_activity_title);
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
        // Asks the shared static checker whether the parent screen can be reached, using the
        // "material" key.
        return parentChecker.isReachable(Audio223099.this, "material");
    }

    /**
     * @return An array of fully qualified class names based on the resources activity_000_classes string array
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen: with access granted, the stashed request
        // goes on to prepareRingtone; without it, the request is dropped.
        if (requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1) {
                    prepareRingtone(pendingType, pendingPosition);
                }
            }
            else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        // super also runs for the write-settings request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        if (v == null) return;
        switch (v.getId()) {
        // Hands this playlist to the service, replacing whatever it held, and plays from the
        // playlist's current index, or 0 when there is no playlist.
        case R.id.play:
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                intent = new Intent(audioService.getPlayAction(), null, Audio223099.this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                startService(intent);
                eventName();
                getActivityTitleForAnalytics();
            }
            break;
        case R.id.pause:
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;
        // Prev and next go through the service only while it holds this playlist; otherwise they
        // just move the local current index and redraw the list, so no playback starts.
        case R.id.prev:
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = list.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.next:
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = list.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
        // Toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new mode.
        case R.id.indicator_shuffle:
            if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            break;
        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each step.
        case R.id.indicator_repeat:
            Playlist.RepeatMode repeatMode = currentRepeatMode();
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
            }
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Common initialization
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio223099_activity_title);
        // Inflates the music controls into the stub; setInflatedId(-1), which is View.NO_ID, lets
        // the inflated root keep the id from its own layout.
        ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(-1);
            View controls = controlStub.inflate();
            if (controls == null) {
                controlStub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up once here and cached; updatePlayButtons looks them up again if
        // they are still null.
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
        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }
        // list is used without a null check here, so the layout must contain R.id.recycler.
        list = (RecyclerView)findViewById(R.id.recycler);
        list.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        list.setLayoutManager(layoutManager);
        if (appIndex == -1) {
            appIndex = AppNames.getAppNameResId(this);
        }
        // Handle any restored state
        boolean trackInfoRequested;
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = trackInfoRequested;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingItem != null) trackInfoRequested = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved status text back into the title view after a restart.
            if (null != statusText) setTrackTitle(statusText);
            refreshAnimating = savedInstanceState.getBoolean(START_PROGRESS_AFTER_EXPAND_KEY);
            needsRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }
        else {
            trackInfoRequested = false;
        }
        // Handle inputs
        Intent input = getIntent();
        // Intent extras are read only on a fresh start, so a rotation does not start auto-play
        // again.
        if (input != null && savedInstanceState == null) {
            autoPlayTrack = input.getIntExtra(AUTO_PLAY_TRACK_KEY, -1);
            input.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // When the manager is idle, an expandable playlist is loaded from its saved file with a
        // max age of 86400000L, or 0L while track info was showing or requested; a non-expandable
        // one is built from the resource arrays right away with the saved modes.
        if (!Audio223099_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio223099_track_types, R.array.Audio223099_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                loadPlaylistFile(!showingTrackInfo && !trackInfoRequested ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio223099/playlist_12";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio223099_track_files, R.array.Audio223099_track_titles, R.array.Audio223099_track_descriptions, R.array.Audio223099_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = currentShuffleMode();
                resourceBuilder.repeatMode = currentRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();
                setupPlaylistView();
            }
        }
        else {
            // While the manager is busy, the flags are recomputed only on a fresh start, and the
            // refresh progress is shown if it is expanding; the playlist then arrives through
            // PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio223099_track_types, R.array.Audio223099_track_files);
            }
            if (Audio223099_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Misc.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            rotation = d.getRotation();
        }
        // -1 is the same int as 0xffffffff, so applyThemeColors takes its path that reads colors
        // from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case 2:
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface di, int which) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface di) {
                    showingTrackInfo = false;
                }
            }).create();
            break;
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling while a task runs stops it, drops the pending item and removes the
            // dialog, so the next showDialog(3) builds a fresh one and onPrepareDialog fetches
            // again.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface di) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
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
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With shareAsAction true the share item is pinned with an icon; otherwise it is removed
        // from the menu.
        if (shareAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when the playlist is expandable; it is cached in
        // refreshItem so the progress can be shown, and a request saved in refreshAnimating is
        // replayed now.
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(Audio223099.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The running fetch is cancelled and the blinker stopped; receivers and service bindings
        // were already released in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        if (blinker != null) blinker.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position, player state and current index are stored on every pause.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeatMode;
        int id = item.getItemId();
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        switch (id) {
        // Always just shows the no_current_track toast.
        case R.id.goto_current_track:
            Toast.makeText(Audio223099.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        // The scroll position is saved before expanding, so setupPlaylistView can restore it when
        // the expanded playlist arrives.
        case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            eventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        // The three repeat items act only when a playlist exists; otherwise handled stays false
        // and super gets the item.
        case R.id.repeat_mode_all:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        case R.id.share:
            // Builds the share text from the service's now-playing text when it is prepared,
            // skipping the no_track placeholder, and appends the URI of a remote item; for example
            // text "X" with URI "u" gives listening_to("X") + " u".
            String nowPlayingText = "";
            if (audioService != null && audioService.isPrepared()) {
                String serviceText = audioService.getNowPlayingText();
                if (serviceText != null && serviceText.length() > 0 && !serviceText.equals(getString(R.string.no_track))) {
                    nowPlayingText = getString(R.string.listening_to, serviceText);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();
                nowPlayingText = trackLabel(currentItem);
            }
            if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to, AppNames.getAppName(Audio223099.this, appIndex));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(shareIntent);
            handled = true;
            break;
        // The shuffle items leave handled false, so super.onOptionsItemSelected also runs for
        // them.
        case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            break;
        case R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView tv;
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 2:
            // Dialog 2 is filled only while showingTrackInfo is set and its view exists.
            if (!showingTrackInfo || trackInfoView == null) return;
            tv = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
            // Each optional field shows its heading, divider line and text together, or hides all
            // three with GONE when the value is null or empty.
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                if (artistLine != null) artistLine.setVisibility(View.GONE);
                if (artistText != null) artistText.setVisibility(View.GONE);
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                if (albumLine != null) albumLine.setVisibility(View.GONE);
                if (albumText != null) albumText.setVisibility(View.GONE);
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                if (yearLine != null) yearLine.setVisibility(View.GONE);
                if (yearText != null) yearText.setVisibility(View.GONE);
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after layout, putting the description back
                    // at the saved trackInfoScrollY.
                    final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (sv != null) {
                        sv.post(new Runnable() {
                            @Override
                            public final void run() {
                                sv.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null) descriptionText.setVisibility(View.GONE);
            }
            break;
        case 3:
            AudioItem item = pendingItem;
            if (item != null) {
                // Live streams are fetched with MetadataTask2 unless their URI equals lastBadHtml,
                // in which case empty info is shown at once.
                if (item.type.isLiveStream()) {
                    if (differsFromLastBad(item.uri)) {
                        pendingItem = item;
                        MetadataTask2 streamTask = new MetadataTask2(new Audio223099MetadataListener(this, item));
                        infoTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                    }
                    else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else {
                    pendingItem = item;
                    TrackInfoCallback callback = new Audio223099TrackInfoCallback(this, item);
                    // Assets are opened relative to the playlist folder; folder "a" and URI
                    // "b.mp3" give "a/b.mp3", and a null or empty folder uses the URI alone.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (uiHandler != null) uiHandler.post(new Audio223099ShowTrackInfoTask(this, item));
                        }
                    }
                    else {
                        // Any other item has its metadata read from its URI by FileMetadataTask.
                        FileMetadataTask fileTask = new FileMetadataTask(callback);
                        infoTask = fileTask;
                        fileTask.execute(new String[] { item.uri });
                    }
                }
            }
            else if (uiHandler != null) uiHandler.post(new Audio223099UnableTrackInfoTask(this));
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu submenu;
        // Checks the submenu entries that match the current shuffle and repeat modes.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                item = submenu.findItem(currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ONE_TRACK:
                    menuId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    menuId = R.id.repeat_mode_all;
                    break;
                }
                item = submenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
        case SET_RINGTONE_PERMISSION:
        case SET_NOTIFICATION_SOUND_PERMISSION:
        case SET_ALARM_SOUND_PERMISSION:
            // A grant turns the request code back into a ringtone type: TYPE_RINGTONE for 1,
            // TYPE_NOTIFICATION for 2 and the TYPE_ALARM default for 3, then sets it for
            // pendingPosition.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                int type = RingtoneManager.TYPE_ALARM;
                switch (requestCode) {
                case SET_RINGTONE_PERMISSION:
                    type = RingtoneManager.TYPE_RINGTONE;
                    break;
                case SET_NOTIFICATION_SOUND_PERMISSION:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    break;
                }
                setRingtone(pendingPosition, type);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending request is cleared after every result, granted or not, and also for codes
        // passed to super.
        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart: an EXPANDED status re-runs the
        // expansion, a SAVED status reloads the file with the same max age as onCreate, and any
        // other status does nothing.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio223099_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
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
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is saved only while a fetch is in progress, so onCreate can start it
        // again.
        if (pendingItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }
        savedInstanceState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing; otherwise no
        // scroll key is written and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_AFTER_EXPAND_KEY, refreshAnimating);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, needsRefresh);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is refreshed from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds the audio service with a START intent; the connection callback then reconciles
        // playlists and runs any pending auto-play.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.audio.action.START", null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, playlistConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's result, so onStop unbinds only when the bind was
            // accepted.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered with LocalBroadcastManager once per start and set back to
        // null in onStop, so a later start registers it again.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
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
            IntentFilter playlistFilter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.Audio223099.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223099.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223099.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223099.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Redraws the controls with whatever service reference is held now; onServiceConnected
        // refreshes them again once the binding completes.
        refreshPlayerState();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager reports it is saving or
        // expanding.
        if (playlistExpandable && !Audio223099_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds when a bind was only requested as well, then clears both flags so onStart binds
        // afresh.
        if (serviceBound || serviceBindRequested) {
            unbindService(playlistConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        // Dropping titleView and seekBar makes the next refresh look them up again; a null seekBar
        // also ends the progress loop.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int txtColor) {
        LinearLayout musicControls;
        // A background of 0xffffffff is ignored; any other color paints the controls bar, and the
        // text color goes to applyThemeColors, which treats the same value as use the theme.
        if (bgColor != 0xffffffff) {
            toolbarColor = bgColor;
            musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(txtColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Runs a cache sync once both the cache service and the playlist are there, unless one is
     * still running.
     */
    private void startCacheSync() {
        if (cacheService != null && playlist != null && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this reference.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Reconciles cache entries with the playlist off the main thread and returns whether anything
     * changed, so onPostExecute knows to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Audio223099 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            AudioItem current;
            String uri;
            CacheItem cacheItem;
            CacheItem.CacheState state;
            boolean playing, sameItem, keep;
            boolean changed = false;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            // Nothing is done without both a playlist and a cache service; keep and download
            // mirror the current caching and auto-download policies.
            if (playlist != null && activity.cacheService != null) {
                keep = CachePolicy.isCachingEnabled();
                boolean download = CachePolicy.isAutoDownloadEnabled();
                if (audioService != null) {
                    // playing is true when the service holds a matching playlist; otherwise
                    // current is an empty placeholder item that matches no playlist entry.
                    playing = playlist.matches(audioService.getPlaylist());
                    current = playing ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            sameItem = item.matches(current);
                            if (activity.cacheService.isItemAvailable(uri)) {
                                cacheItem = activity.cacheService.getItem(uri);
                                // A downloaded flag is cleared when caching is off or the file is
                                // gone; a DOWNLOADED status without the flag either sets the flag,
                                // when caching is on and the file exists, or falls back to NONE.
                                if (cacheItem.downloaded) {
                                    if (!keep || !isFileCached(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (keep && isFileCached(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                state = cacheItem.status;
                                // With auto-download on, QUEUED remote items that are not live
                                // streams start downloading; a PLAYING or STREAMING status on any
                                // item other than the one now playing becomes STOPPED.
                                if (download && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playing || !sameItem) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Update state of current item
                            if (playing && sameItem) {
                                if (audioService.isPlaying()) {
                                    activity.cacheService.setItemStatus(uri, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the flag and status are reconciled; the continue
                    // statements skip entries that are already consistent, so changed is set only
                    // for real updates.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            if (activity.cacheService.isItemAvailable(uri)) {
                                cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!keep || !isFileCached(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, false);
                                    }
                                    else {
                                        continue;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (keep && isFileCached(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        private boolean isFileCached(String fileName) {
            // Returns false for a null or empty file name or a missing cache service; otherwise
            // checks that the file at getItemPath exists.
            return activity.cacheService != null && fileName != null && fileName.length() > 0 && (new File(activity.cacheService.getItemPath(fileName))).exists();
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // The list is redrawn only when the task was not cancelled and reported a change.
            if (!this.isCancelled() && result.booleanValue() && activity.list != null) {
                RecyclerView.Adapter adapter = activity.list.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    private Playlist.RepeatMode currentRepeatMode() {
        // Since getString has a default, the saved mode wins whenever the preferences exist; with
        // nothing stored it yields OFF, not the playlist's own mode. An unknown stored name makes
        // valueOf throw IllegalArgumentException.
        Playlist.RepeatMode repeatMode = savedRepeatMode();
        // The playlist, then the service, then OFF are consulted only when the preferences object
        // is null.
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

    private Playlist.ShuffleMode currentShuffleMode() {
        // Same rule as currentRepeatMode: the stored mode, or SEQUENTIAL by default, wins whenever
        // the preferences exist.
        Playlist.ShuffleMode shuffleMode = savedShuffleMode();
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

    private void setupPlaylistView() {
        if (list == null) return;
        // The first call creates the adapter with this activity as its click and context-menu
        // listener; later calls only swap its playlist.
        if (list.getAdapter() == null) {// First-time initialization.
            list.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio223099));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)list.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The saved scroll position is restored and a cache sync started each time a playlist is
        // installed.
        restoreListPosition();
        startCacheSync();
        // Auto-play starts only when the service is stopped, or paused on a different list. The
        // request is consumed either way, so it never fires twice.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    private SharedPreferences getPrefs() {
        // The named, app-private file shared by the mode getters and setters.
        return getSharedPreferences(PREF_FILE_KEY, MODE_PRIVATE);
    }

    private Playlist.ShuffleMode savedShuffleMode() {
        SharedPreferences privatePrefs = getPrefs();
        return (privatePrefs != null) ? Playlist.ShuffleMode.valueOf(privatePrefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private Playlist.RepeatMode savedRepeatMode() {
        SharedPreferences privatePrefs = getPrefs();
        return (privatePrefs != null) ? Playlist.RepeatMode.valueOf(privatePrefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name())) : null;
    }

    private void restoreListPosition() {
        int listIndex;
        // Reads the per-activity preferences; a missing index scrolls to row 0.
        SharedPreferences privatePrefs = getPreferences(MODE_PRIVATE);
        if (privatePrefs != null) {
            listIndex = privatePrefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible,
            // which is stored as 0.
            int idx = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (idx == -1) {
                idx = 0;
            }
            SharedPreferences privatePrefs = getPreferences(MODE_PRIVATE);
            if (privatePrefs != null) {
                SharedPreferences.Editor privateEditor = privatePrefs.edit();
                if (privateEditor != null) {
                    privateEditor.putInt(LIST_INDEX_KEY, idx);
                    if (playlist != null) {
                        privateEditor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        privateEditor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // goes on pausing.
                    privateEditor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Compares with matches, not identity, so an equal playlist held by the service also
        // counts.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private void playTrack(int idx) {
        if (playlist != null) {
            // The current index is set even when playback cannot start, so the list highlight
            // still moves.
            playlist.setCurrentIndex(idx);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)list.getAdapter();
        // The item comes from the adapter; without one, or without a service, only the index
        // change above takes place.
        AudioItem item = (adapter != null) ? adapter.getItem(idx) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setResumePending(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, idx);
            startService(intent);
            // Clearing titleView makes refreshPlayerState take the title from the service again.
            titleView = null;
            // When not bound, the play intent is reused to bind; onServiceConnected then refreshes
            // the controls.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playlistConnection, BIND_AUTO_CREATE);
            }
            else {
                refreshPlayerState();
            }
        }
    }

    /** Analytics event name for this activity. */
    private static String eventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void updatePlayerSettings() {
        updateShuffleIcon(currentShuffleMode());
        updateRepeatIcon(currentRepeatMode());
    }

    /** Hands the given playlist to the audio service, carrying over the service's current position and state. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Comparison state is prepared before isSame and matches are called.
                Playlist.prepareComparison();
                // When the service already holds the activity's playlist, the index search is
                // skipped and only the player state is copied; otherwise the new playlist must
                // match the service's, or the method returns without touching the service.
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when it still points at its current item;
                    // otherwise the item is looked up in the new playlist, by item first and then
                    // by URI. For example, index 3 holding a different item and the item found at
                    // 5 gives setCurrentIndex(5); -1 leaves the index unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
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
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    private void startRefreshAnimation() {
        // Without a menu item yet, only the request is recorded for onCreateOptionsMenu; with one,
        // its action view is expanded and the flag is cleared.
        refreshAnimating = (refreshItem == null);
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    private void stopRefreshAnimation() {
        // Collapses the action view if the item exists and always clears any recorded request.
        if (refreshItem != null) MenuItemCompat.collapseActionView(refreshItem);
        refreshAnimating = false;
    }

    private void refreshPlayerState() {
        // The seek bar is looked up again on each call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With no service or another playlist, the controls are reset to a stopped look with
            // the no_track title and the list is redrawn.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = list.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            // A prepared service supplies the duration as the seek bar maximum and the current
            // position; the title is replaced only when there is no title view, no status text or
            // the placeholder.
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int dur = audioService.getDuration();
                setTotalTime((dur != -1) ? TimeFormatter.format(dur) : "0:00");
                // The progress loop starts only while playing; its re-posting ends it on pause or
                // stop.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
            else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                    // Only user drags act; the service seeks only while it holds this playlist,
                    // though the time label follows the drag either way.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(position);
                        }
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                    // Nothing to do.
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                    // Nothing to do.
                }
            });
            updatePlayButtons(audioService.isPlaying());
        }
    }

    private void updatePlayButtons(boolean playing) {
        // A playing flag counts only while the service holds this playlist; play and pause are
        // then shown one at a time.
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Turning shuffle on reshuffles the local playlist right away.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's playlist takes the mode too, but is shuffled only when there is no
            // local playlist or its tracks differ, so a list with the same tracks is not shuffled
            // twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.sameTracks(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences privatePrefs = getPrefs();
        if (privatePrefs != null) {
            SharedPreferences.Editor privateEditor = privatePrefs.edit();
            if (privateEditor != null) {
                // The mode is stored by enum name, which savedShuffleMode reads back with valueOf.
                privateEditor.putString(PLAYLIST_MODE_KEY, mode.name());
                privateEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            // The mode goes to the service, the playlist, the icon and the preferences in turn; a
            // null or empty message shows no toast.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences privatePrefs = getPrefs();
        if (privatePrefs != null) {
            SharedPreferences.Editor privateEditor = privatePrefs.edit();
            if (privateEditor != null) {
                privateEditor.putString(REPEAT_MODE_KEY, mode.name());
                privateEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so it can be saved and shown again
        // after a restart.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void savePlaylist() {
        Intent intent;
        intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223099.PlaylistManager.action.SAVE", null, this, Audio223099_PlaylistManager.class);
        // The playlist is handed over through Audio223099_PlaylistManager.setLoadedPlaylist rather
        // than the intent; only the file name travels as an extra.
        intent.putExtra(EXTRA_MANAGER_FILENAME, PLAYLIST_FILENAME);
        Audio223099_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void stopBlinking() {
        // Runs only once the time label exists, and leaves it visible so a stop does not freeze it
        // in its hidden phase.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        int color;
        if (button != null) {
            // SEQUENTIAL restores the plain shuffle icon in the secondary color; SHUFFLE keeps the
            // current drawable and tints it with the primary color.
            switch (mode) {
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

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        int color = secondaryColor;
        if (repeatView != null) {
            // ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS end tinted
            // with the primary color and OFF with the secondary.
            switch (mode) {
            default:
            case OFF:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = secondaryColor;
                break;
            case ONE_TRACK:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = primaryColor;
                break;
            case ALL_TRACKS:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                color = primaryColor;
                break;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void applyThemeColors(int txtColor) {
        // The sentinel 0xffffffff, which is also -1, takes the primary color from the toolbar
        // theme's primary text color when that theme attribute exists; otherwise primaryColor
        // keeps its current value. Any other value is used as it is.
        if (txtColor == 0xffffffff) {
            int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                txtColor = primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(Audio223099.this, toolbarThemeResId));
            }
        }
        else {
            primaryColor = txtColor;
        }
        // The secondary color starts equal to the primary and is replaced by the toolbar theme's
        // secondary text color when the theme exists.
        secondaryColor = primaryColor;
        int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(Audio223099.this, toolbarThemeResId), primaryColor);
        }
        // Main controls and time labels get the primary color, and the shuffle and repeat
        // indicators the secondary; updateShuffleIcon and updateRepeatIcon may repaint the
        // indicators later.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is made once with empty text and reused, so each call replaces the
            // previous message.
            if (toast == null) {
                toast = Toast.makeText(Audio223099.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private boolean differsFromLastBad(String newUrl) {
        // A null URL returns false, so it is handled like a known-bad stream and gets empty info.
        return newUrl != null && !newUrl.equals(lastBadHtml);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223099.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio223099_PlaylistManager.class);
        // An empty playlist with this screen's name, source and modes is handed to the manager,
        // which fills it from the resource ids in the intent and saves it afterwards because of
        // SAVE_AFTER_EXPANDING.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio223099/playlist_12";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio223099_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio223099_track_files);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio223099_track_titles);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio223099_track_descriptions);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio223099_track_types);
        intent.putExtra(EXTRA_MANAGER_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh progress stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
        // PlaylistManagerReceiver.
        startRefreshAnimation();
    }

    private void requestWriteSettings(int type, int pos) {
        // The request is stashed before the dialog, because the answer arrives later in
        // onActivityResult.
        pendingType = type;
        pendingPosition = pos;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                // OK opens the system write-settings screen for this package; the negative button,
                // any other button and cancelling all drop the stashed request.
                case DialogInterface.BUTTON_POSITIVE:
                    Intent manageSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    manageSettingsIntent.setData(Uri.parse("package:com.ZenbeRel.QiroaahMummarLengkap"));
                    startActivityForResult(manageSettingsIntent, REQUEST_CODE_MANAGE_WRITE_SETTINGS_PERMISSION);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingType = -1;
                    pendingPosition = -1;
                    break;
                default:
                    pendingType = -1;
                    pendingPosition = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingPosition = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Below Android M no special access is needed, so this returns true.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Both buttons share one listener, which tells them apart by the which argument.
        Dialog dlg = builder.setMessage(msg)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create();
        dlg.show();
    }

    private boolean hasPhoneService() {
        boolean hasPhone = false;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Returns true when no TelephonyManager is available or the phone type is anything other
        // than PHONE_TYPE_NONE.
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = true;
        }
        return hasPhone;
    }

    private static boolean isStorageMounted() {
        // True only while external storage reports MEDIA_MOUNTED; setRingtone checks this first.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void prepareRingtone(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        // Without storage permission the request stays pending: with a rationale due, a confirm
        // dialog asks first and requests with pendingType as the code; otherwise the permission is
        // requested at once with type.
        if (ContextCompat.checkSelfPermission(Audio223099.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio223099.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(
                                Audio223099.this,
                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                pendingType
                            );
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingType = -1;
                            pendingPosition = -1;
                            break;
                        default:
                            pendingType = -1;
                            pendingPosition = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(
                    Audio223099.this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    type);
            }
        }
        else {
            // With permission held, the type is mapped to a RingtoneManager constant and applied;
            // an unknown type does nothing, and the pending request is cleared either way.
            int ringtoneType;
            switch (type) {
            case SET_RINGTONE_PERMISSION:
                ringtoneType = RingtoneManager.TYPE_RINGTONE;
                setRingtone(position, ringtoneType);
                break;
            case SET_NOTIFICATION_SOUND_PERMISSION:
                ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                setRingtone(position, ringtoneType);
                break;
            case SET_ALARM_SOUND_PERMISSION:
                ringtoneType = RingtoneManager.TYPE_ALARM;
                setRingtone(position, ringtoneType);
                break;
            default:
                break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    private void setRingtone(int position, int type) {
        // Checks run in order: mounted storage, a playlist, a valid index and item, not a live
        // stream, then phone support, which only ringtones need. Each failure shows its own toast.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                       Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                            // SetRingtoneService receives the item, the playlist folder and the
                            // ringtone type; its result comes back through SetRingtoneReceiver.
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            setRingtoneIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneIntent);
                        }
                        else {
                            Toast.makeText(this,
                                           R.string.unable_to_set_ringtone_on_wifi,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {
                    Toast.makeText(this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     getTypeLabel(type)),
                           Toast.LENGTH_LONG).show();
        }
    }

    private final String getTypeLabel(int type) {
        int resId;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        default:
            // Any value other than the three RingtoneManager types used here throws
            // IllegalArgumentException.
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private void loadPlaylistFile(long maxAgeMs) {
        // Asks the manager to load PLAYLIST_FILENAME with the given max age; the outcome arrives
        // as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223099.PlaylistManager.action.LOAD", null, this, Audio223099_PlaylistManager.class);
        intent.putExtra(EXTRA_MANAGER_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Fetch state is cleared at once, and the UI work is posted so it runs on the handler's
        // thread.
        infoTask = null;
        pendingItem = null;
        if (uiHandler != null) uiHandler.post(new Runnable() {
            @Override
            public final void run() {
                // The progress dialog is removed rather than dismissed, so the next fetch builds a
                // new one.
                removeDialog(3);
                String shoutcast;
                // The shared empty TrackInfo2 is compared by reference and treated as "no info".
                // In that case only the item title is shown and the status block is left empty.
                if (info != null && info != TrackInfo2.empty()) {
                    String lineSep = System.getProperty("line.separator");
                    // A song title from the stream is added under the item title after two line
                    // separators, for example "Item", a blank line, then "Song".
                    trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + lineSep + lineSep + info.getSongTitle() : item.title;
                    // The status block joins online or offline, current and unique listeners,
                    // peak, maximum and bitrate, one per line.
                    shoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep
                        + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + lineSep
                        + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + lineSep
                        + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + lineSep
                        + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))
                        ;
                }
                else {
                    trackInfoTitle = item.title;
                    shoutcast = "";
                }
                trackInfoShoutcast = shoutcast;
                // Artist, album and year are blanked, so onPrepareDialog hides their rows; the
                // description comes from the item itself.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                differsFromLastBad(item.uri);
            }
        });
    }

    /**
     * Builds the share text. For example, title "Song", artist "A" and year "2001" give "Song (A,
     * 2001)"; the URI is appended when showsUri() is true. Without a title the URI alone is used.
     * A non-empty result is wrapped in listening_to, and an empty one is returned as "".
     */
    private String trackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // With only an album and year the result is "Song (B, 2001)"; with only a year,
                // "Song (2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // Remote items get their URI appended after a space.
                if (item.isRemote()) {
                    if (text.length() > 0) text += " ";
                    text += item.uri;
                }
                label = text;
            }
            else {
                text = item.uri;
                if (text != null && text.length() > 0) {
                    label = item.uri;
                }
            }
        }
        return label.length() == 0 ? "" : getString(R.string.listening_to, label);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223099.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is decided against the old playlist, before it is replaced: true
                // when the service holds nothing or a playlist matching the old one.
                boolean updateService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Audio223099_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded playlist takes the current modes, is synced with the service,
                    // shown and saved again, and is then handed to the service if updateService
                    // was set.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistView();
                    updatePlayerSettings();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    refreshPlayerState();
                    // A service paused on the new playlist restarts the blinking time label.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }
            }
            else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed or stale load falls back to rebuilding the playlist by expansion.
                expandPlaylist();
            }
            else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223099.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as a load, but with no save, since the expand request already asked the
                // manager to save; the refresh progress stops in either case.
                boolean updateService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Audio223099_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistView();
                    updatePlayerSettings();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223099.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223099.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The status extra is parsed by enum name; only ERROR_EXPANDING stops the
                    // refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service holds this playlist.
            if (!isPlayingThisPlaylist()) return;
            String action = intent.getAction();
            if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                // Preparing shows the title, the pause button and a zero time; Playing does a full
                // refresh; Paused shows play and starts blinking; Stopped resets the time, stops
                // blinking and blanks the title unless it is the placeholder. The list is redrawn
                // after each.
                switch (state) {
                case Preparing:
                    if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                    updatePlayButtons(true);
                    stopBlinking();
                    if (seekBar != null) seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    break;
                case Playing:
                    refreshPlayerState();
                    updatePlayButtons(true);
                    stopBlinking();
                    break;
                case Paused:
                    updatePlayButtons(false);
                    if (blinker != null) blinker.start();
                    break;
                case Stopped:
                    if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                    if (seekBar != null) seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    updatePlayButtons(false);
                    stopBlinking();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }
                RecyclerView.Adapter adapter = list.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position comes from the SEEK_POSITION extra, defaulting to 0, and moves
                    // the bar and label only while the seek bar exists.
                    int pos = intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            }
            else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; on a stopped service any other text
                // is replaced by "" unless the current title is already the placeholder.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.ERROR_MESSAGE");
                // An error message, when present, replaces the track title.
                if (text != null) setTrackTitle(text);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
