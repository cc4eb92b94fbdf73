/*
 * Shows one fixed playlist of audio tracks in a list with music controls, and drives playback
 * through a bound audio service while a bound cache service tracks downloads. The playlist is
 * either built straight from resource arrays or obtained from a playlist manager service that
 * loads a saved JSON file or expands the resource entries, reporting back by local broadcast.
 * onStart binds both services and registers three local receivers, and onStop saves the playlist,
 * cancels the cache sync, unbinds and unregisters them. Playback changes come back through
 * AudioServiceReceiver, and per-track context menus offer track info, sharing, downloads and
 * setting a sound after the needed permissions.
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
 * Audio list activity with music controls, track info, sharing and ringtone support.
 */
public class Audio223275 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so every instance of this activity shares the same checker object.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The playlist shown in this activity
     */
    private Playlist playlist;
    private CacheStatus cacheStatus;
    /**
     * Set in onCreate before any receiver exists; onStart registers and onStop unregisters all
     * three receivers through this same manager, so it must be set before onStart runs.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Player type read from the podcast preferences
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * -1 means the name resource has not been looked up yet; onCreate fills it once, and both
     * share paths use it for the fallback "listening to" text when a track gives no label.
     */
    int listeningAppId = -1;
    private static boolean firstLaunch = true;
    /**
     * Created in onCreate; several handlers call recyclerView.getAdapter() without a null check,
     * so they rely on onCreate having already run.
     */
    protected RecyclerView recyclerView;
    /**
     * Read by saveListPosition and restoreListPosition to store and restore the first fully
     * visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Toast used to show short status messages
     */
    private Toast toast = null;

    /**
     * Colors applied to the music controls
     */
    private int primaryColor = -536870913;
    /**
     * Both colors are recomputed by applyThemeColors, which onCreate calls, before any control is
     * tinted; update*Icon later picks one or the other to show whether a mode is on.
     */
    private int secondaryColor = -536870913;
    /**
     * Only written by onToolbarSwatchReady, and only when a real swatch arrives, not the -1
     * placeholder.
     */
    private int toolbarColor;

    /**
     * Music service bound yet?
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService has been called but onServiceConnected may not have fired yet, so
     * onStart does not bind twice and onStop still unbinds a connection that is still pending.
     */
    private boolean bindRequested = false;

    /**
     * Cache service bound yet?
     */
    private boolean cacheBound;

    /**
     * Whether the playlist contains entries that need to be expanded.
     */
    private boolean playlistExpandable;

    /**
     * Flag set if we want to automatically play the first track, but can't yet.
     */
    private boolean autoPlayPending;

    /**
     * <code>true</code> while configuration changing (e.g. screen rotation)
     */
    private boolean configChanging;

    /**
     * The refresh menu item, so we can start progress updates
     */
    private MenuItem refreshItem;

    /**
     * If <code>true</code>, it indicates the activity would like the progress updates
     * turned on while refreshing, but the refresh item is not ready yet.
     */
    private boolean progressWanted;

    /**
     * Whether the refresh action is shown
     */
    private boolean needRefresh;

    /**
     * Ringtone type and track index waiting for a permission.
     */
    private int pendingRingtoneType = -1;
    /**
     * Both pending values are set together by the two permission request methods and reset to -1
     * together once the request finishes, is refused or is cancelled; -1 means no sound request is
     * waiting.
     */
    private int pendingTrackIndex = -1;

    /**
     * Media player service
     */
    private AudioService audioService;

    /**
     * Audio cache service used for downloading HTTP files to local cache
     */
    private AudioCacheService cacheService;

    /**
     * Receivers used with the local broadcast manager for communicating with services.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Task used to synchronize the cache state with the playlist.
     */
    private CacheSyncTask cacheTask;

    /**
     * Broadcast receiver for setting ringtone
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Handler used for running something on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Playlist manager broadcast receiver
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The menus to show in a context menu.
     */
    private boolean showRingtoneMenu = true;
    /**
     * Each context menu flag is checked both when building the menu and again when its item is
     * selected.
     */
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;

    /**
     * The menus to show as an action button
     */
    private boolean showShareActionButton = true;

    /**
     * Track info shown in the track info dialog
     */
    private View trackInfoView;
    /**
     * Saved in onSaveInstanceState only while the info dialog is showing, restored in onCreate
     * with 0 as default, applied by a posted scrollTo in onPrepareDialog, and reset to 0 for each
     * newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * These strings are filled by showTrackInfo and saved across recreation, so onPrepareDialog
     * can rebuild the info dialog after a rotation without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Last stream uri whose status page gave no track info.
     */
    volatile String lastHtml;

    /**
     * Visibility of blinker
     */
    private boolean blinkVisible = false;

    /*
     * Blinks the elapsed time while playback is paused
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Runs once per blinker tick while playback is paused; it is started on the Paused state
        // and stopped through stopBlinking.
        @Override
        public final void run() {
            if (elapsedText != null) {
                // The flag is read before it flips, so starting from false the first tick hides
                // the time, the next shows it, and so on; stopBlinking forces it visible but
                // leaves the flag as it is.
                if (blinkVisible) {
                    elapsedText.setVisibility(View.VISIBLE);
                } else {
                    elapsedText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /*
     * Updates the seek bar and elapsed time every second while playing
     */
    private Runnable progressRunnable = new Runnable() {
        // Drives the seek bar while playing; it reposts itself, so it stops on its own once the
        // service is no longer playing, and refreshPlaybackUi starts it again.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position to report, so the elapsed text falls
                    // back to "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setElapsedTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setElapsedTime("0:00");
                    }
                    // Reposting after 1000 ms only while playing ends the loop on pause or stop
                    // without any explicit cancel.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * The music controls
     */
    private ImageButton play;
    /**
     * The play and pause buttons are looked up lazily in several places; they stay cached for the
     * life of the activity, unlike titleText and seekBar, which onStop clears.
     */
    private ImageButton pause;
    private TextView elapsedText;
    private TextView totalText;
    private TextView titleText;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing; it is saved
     * in instance state and compared with the "no track" string to decide whether a new title may
     * overwrite it.
     */
    private String statusText;
    /**
     * Looked up again in refreshPlaybackUi each time, because onStop sets it to null.
     */
    private SeekBar seekBar;

    /**
     * Display rotation at creation
     */
    private int lastRotation = -1;

    /**
     * Intent extra used to auto-play track
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * Taken from the launch intent only when there is no saved state, so a rotation does not
     * replay; -1 means none, and it is consumed by onServiceConnected or refreshPlaylistView,
     * whichever first has both the service and the playlist.
     */
    private int autoPlayIndex = -1;


    /**
     * The service connection used when our audio service binds after onStart
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Runs when the audio service binds after onStart or playTrack; it attaches the service,
        // shares or hands over the playlist, then honours any auto-play request that was waiting
        // for the service.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder localBinder) {
            // The binder is cast to ServiceBinder and the service taken from serviceRef, so
            // audioService may still be null here; the later steps check for that.
            ServiceBinder binder = (ServiceBinder) localBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // The controls are refreshed from the service's own state before the playlist
            // hand-over below.
            refreshPlaybackUi();

            // If the service is paused on this playlist, the elapsed time starts blinking at once
            // instead of waiting for the next state broadcast.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, gets ours, with its error count
                    // and pending resume cleared.
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                        audioService.setResumePending(false);
                    } else {
                        // When the service already holds a matching playlist, its instance
                        // replaces ours and is given to the adapter, so the list and the service
                        // share one current index and state.
                        if (playlist.matches(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.errorCount = 0;
                            audioService.setResumePending(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // An explicit auto-play index wins over autoPlayPending; for example index 3
                    // plays track 3 and clears both, while a pending flag alone plays track 0.
                    if (autoPlayIndex >= 0) {
                        playTrack(autoPlayIndex);
                        autoPlayIndex = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            // The icons are refreshed last because getShuffleMode and getRepeatMode can fall back
            // to the service, which is only reachable now.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // bindRequested is left set, so onStop still calls unbindService for this connection.
            serviceBound = false;
        }
    };

    /**
     * Runs a cache sync once both the cache service and the playlist are there, unless one is
     * still running.
     */
    private void startCacheSync() {
        // Called both when the cache service connects and when the playlist view is refreshed;
        // only the second of the two finds both present, and a task still running blocks a new
        // one.
        if (cacheService != null && playlist != null && (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheTask = new CacheSyncTask();
            // The activity reference must be set before execute, because doInBackground reads the
            // playlist and both services through it.
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * Synchronizes cache states and locks with the playlist.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; the task has no other way to reach the playlist
         * and services.
         */
        Audio223275 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true whenever any cache entry flag or status is written, so onPostExecute
            // knows whether the list needs redrawing.
            boolean changed = false;
            Playlist list = activity.playlist;
            AudioService player = activity.audioService;
            if ((list != null) && (activity.cacheService != null)) {
                // Both policies are read once per run, so a change during the loop takes effect on
                // the next sync.
                final boolean isCacheEnabled = CachePolicy.isCachingEnabled();
                final boolean isDownloadQueueEnabled = CachePolicy.isAutoDownloadEnabled();

                // With the player present, playback states are reconciled too; without it, only
                // the downloaded flags are, in the branch further down.
                if (player != null) {
                    boolean isCurrentPlaylist = list.matches(player.getPlaylist());
                    // The current item is compared only when this playlist is the service's;
                    // otherwise an empty item is used for the comparison.
                    AudioItem current = (isCurrentPlaylist ? player.getCurrentItem() : AudioItem.empty());

                    final int count = list.size();
                    // The loop checks isCancelled on each pass, so the cancel issued in onStop
                    // ends it between items.
                    for (int index = 0; (index < count) && !isCancelled(); index++) {
                        AudioItem item = list.getItem(index);
                        if (null != item) {
                            AudioCacheService cacheService;
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(current);
                            if (activity.cacheService.isItemAvailable(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A flag claiming a download is cleared when caching is off or the
                                // file is gone; for example a cached "a.mp3" deleted from disk is
                                // marked not downloaded.
                                if (cacheItem.downloaded) {
                                    if (!(isCacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // A DOWNLOADED status without the flag is settled by the disk:
                                    // an existing file sets the flag, a missing one resets the
                                    // status to NONE; either way counts as a change.
                                    if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isAvailable = isCacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                                        if (isAvailable) {
                                            activity.cacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState itemState = cacheItem.status;
                                // Queued items are downloaded only when the automatic download
                                // queue is enabled and the item is cacheable and not a live
                                // stream.
                                if (isDownloadQueueEnabled && (itemState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        cacheService = activity.cacheService;
                                        cacheService.download(item.uri);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING) || (itemState == CacheItem.CacheState.STREAMING)) {
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's status always follows the player, STREAMING or
                            // PLAYING while playing and PAUSED while paused, and is counted as a
                            // change each time.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (player.isPlaying()) {
                                    cacheService = activity.cacheService;
                                    cacheService.setItemStatus(uri, player.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (player.isPaused()) {
                                    cacheService = activity.cacheService;
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, only the downloaded flag and DOWNLOADED status are
                    // reconciled, using the same rules as the branch above.
                    final int count = list.size();
                    for (int index = 0; (index < count) && !isCancelled(); index++) {
                        AudioItem item = list.getItem(index);
                        if (null != item) {
                            String uri = item.uri;
                            if (activity.cacheService.isItemAvailable(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean isAvailable = isCacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!isAvailable) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isAvailable = isCacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                                        if (isAvailable) {
                                            activity.cacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (list != null) {
                    AudioCacheService cacheService;
                    cacheService = activity.cacheService;
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The result is the boxed changed flag from doInBackground; a cancelled task never touches
         * the list.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)(result);
            if (!isCancelled()) {
                // Redrawing the whole adapter lets each row show its new cache state.
                if (changed) {
                    if (null != activity.recyclerView) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * The audio cache service connection
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder localBinder) {
            // Runs when the cache service binds in onStart, then starts a cache sync if the
            // playlist is already present.
            ServiceBinder binder = (ServiceBinder) localBinder;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // The shared cache file is set first, and the per-activity file name is then passed to
            // mergeAndDeleteFile, before the first sync reads any entry.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Audio223275_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag and cacheStatus are reset; onStart binds again when cacheBound
            // is false.
            cacheBound = false;
            cacheStatus = null;
        }
    };

    /**
     * This is true whenever the service holds a playlist that matches this one, whatever its
     * playback state. It is false while unbound or before a playlist exists.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        // Used as the gate for the seek bar, the prev and next buttons, the play and pause buttons
        // and every audio service broadcast.
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Check whether a cached file exists on disk
     * @param fileName the cache file name
     * @return a boolean value
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        // A null or empty file name, or an unbound cache service, gives false without touching the
        // disk; otherwise the file at the service's path for that name must exist.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(cacheService.getItemPath(fileName)).exists();
    }

    // =============================================================================================
    // Analytics
    // =============================================================================================

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio223275_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label reported with this activity's analytics title.
        return "Audio";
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

    // =============================================================================================
    // Context menus
    // =============================================================================================

    /**
     * Create context menu
     *
     * @param menu
     * @param index
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        // Every item added here carries the track index as its item id and the action as its group
        // id, so onContextItemSelected reads both back; an invalid index adds no items at all.
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                // A null item still gets the sound and share entries, but no track info entry and
                // only the generic header.
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry appears only on devices that report a phone type, matching
                // the check setAsSound applies before setting a ringtone.
                if (showRingtoneMenu && isPhoneDevice()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (showNotificationMenu) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (showAlarmMenu) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (showShareMenu) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Do something after selecting an item from the context menu
     *
     * @param item
     * @return
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Toast toast;
        // The item id is the track index placed there by onCreateContextMenu; -1 means no track
        // and is passed to the base class.
        int index = item.getItemId();
        if (index != -1) {
            boolean trackEvent = false;
            // The group id selects the action; unknown groups go to the base class, and every
            // group handled here returns true.
            switch (item.getGroupId()) {
                default:
                    return super.onContextItemSelected(item);

                // Setting a sound needs the write-settings permission first; if it is missing, the
                // request resumes in onActivityResult and then continues with the storage check.
                case 1: // Ringtone
                    if (showRingtoneMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2: // Notification
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                // Menu group 3 is passed along as is; requestStoragePermissionFor and
                // onRequestPermissionsResult turn it into sound type 4 for setAsSound.
                case 3: // Alarm
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                case 4: // Share
                    if (showShareMenu) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem which = playlist.getItem(index);
                            if (which != null) {
                                // An empty label, which buildTrackLabel returns when the item has
                                // neither title nor URI, falls back to "listening to" the app
                                // name.
                                String text = buildTrackLabel(which);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppNames.getAppName(this, listeningAppId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // The item is remembered and the progress dialog shown; onPrepareDialog for that
                // dialog starts fetching the metadata.
                case 6: // Track info
                    if (playlist != null) {
                        AudioItem which = playlist.getItem(index);
                        if (which != null) {
                            pendingItem = which;
                            showDialog(DIALOG_REFRESHING);
                        }
                    }
                    break;

                case 11: // Download and play
                    if (playlist != null) {
                        AudioItem which = playlist.getItem(index);
                        // Only cacheable, non-live items can be downloaded; anything else makes
                        // this entry do nothing.
                        if (which != null && which.isCacheable() && !which.type.isLiveStream()) {
                            // Separate request codes for the play and the load PendingIntents keep
                            // Android from handing back one existing PendingIntent in place of the
                            // other.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = which.title;
                            Intent playIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", index);
                            // The play intent carries the track index, playlist id, playlist
                            // manager prefix, title and a PendingIntent that loads the saved
                            // playlist file, so the service can rebuild the playlist when the
                            // download finishes.
                            playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio223275_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio223275_PlaylistManager.createLoadIntent(this, "Audio223275_playlist.json");
                            playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (service != null) {
                                // A bound cache service downloads directly; otherwise the service
                                // is started with a DOWNLOAD intent carrying the same auto-play
                                // PendingIntent.
                                if (cacheService != null) {
                                    cacheService.downloadItem(which.uri, false, true, service);
                                } else {
                                    Intent downloadIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", which.uri);
                                    downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY_INTENT", service);
                                    startService(downloadIntent);
                                }
                                trackEvent = true;
                            } else {
                                toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    }
                    break;

                case 12: // Download
                    if (playlist != null) {
                        AudioItem which = playlist.getItem(index);
                        if (which != null && which.isCacheable() && !which.type.isLiveStream()) {
                            // Without a bound cache service the download is requested by starting
                            // the service with AUTOPLAY false; otherwise the bound service
                            // downloads directly.
                            if (cacheService == null) {
                                Intent downloadIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", which.uri);
                                downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                cacheService.download(which.uri);
                            }
                        }
                    }
                    break;

                case 13: // Cancel download
                    // Cancelling needs the bound cache service; while unbound this entry does
                    // nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem which = playlist.getItem(index);
                        if (which != null) {
                            cacheService.cancelDownload(which.uri);
                        }
                    }
                    break;

                // Both play groups go through playTrack, which also starts playback when the
                // service is bound.
                case 14:
                case 15: // Play
                    playTrack(index);
                    trackEvent = true;
                    break;

                case 16: // Pause
                    // Pause and stop act only on the track the service is currently on in this
                    // playlist; for any other row they do nothing.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.errorCount = 0;
                        audioService.setResumePending(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17: // Stop
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.errorCount = 0;
                        audioService.setResumePending(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 18: // Rewind
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // For the current track the service seeks to 0 and the stored progress is
                        // reset; for any other track only the stored progress is reset, which
                        // needs the cache service.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.errorCount = 0;
                            audioService.setResumePending(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemUri(index), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(index), 0);
                            changed = true;
                        }
                        // The list is redrawn only when a progress value was actually reset.
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19: // Delete download
                    if (playlist != null) {
                        AudioItem which = playlist.getItem(index);
                        if (which != null) {
                            // Deleting goes through a DELETE intent to the cache service while
                            // unbound, or directly through the bound service.
                            if (cacheService == null) {
                                Intent deleteIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", which.uri);
                                startService(deleteIntent);
                            } else {
                                cacheService.deleteItem(which.uri);
                            }
                        }
                    }
                    break;
            }
            if (trackEvent) {
                getEventName();
                getActivityTitleForAnalytics();
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }
    // =============================================================================================

    // =============================================================================================
    // Click option menus
    // =============================================================================================

    /**
     * Handle menu item click action.
     *
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled starts true; cases that set it to false let the base class see the same item as
        // well.
        boolean handled = true;
        int id = item.getItemId();
        switch (id) {

            // This entry always shows the "no current track" message.
            case R.id.goto_current_track:
                Toast toast;
                toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                break;

            case R.id.refresh:
                // The scroll position is saved before the playlist is expanded again, so the list
                // can return to the same row once the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Both shuffle entries also fall through to the base class after setting the mode.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // With a playlist the repeat mode is set and the item counts as handled; without one
            // nothing is set and the base class gets the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;

            case R.id.share:
                String message = "";
                // A prepared service supplies the now playing text, ignored when it equals the "no
                // track" string, followed by the URI of a remote item; for example "Song" and a
                // remote URL give "listening to Song" plus a space and the URL.
                if ((audioService != null) && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else {
                    // Without a prepared service the label is built from the playlist's current
                    // item, but only when a current index is set.
                    if (playlist != null) {
                        final int trackIndex = playlist.getCurrentIndex();
                        if (trackIndex != -1) {
                            message = buildTrackLabel(playlist.getCurrentItem());
                        }
                    }
                }
                // Any empty message falls back to "listening to" the app name, so the share intent
                // never carries empty text.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppNames.getAppName(this, listeningAppId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                break;

            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Show a short toast message
     * @param message
     */
    private void showToast(String message)
    {
        // One Toast is created on first use and then reused with new text, so repeated mode
        // toggles update the same toast instead of creating a new one each time.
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
     * Continue setting a sound after returning from the write settings screen
     *
     * @param requestCode
     * @param resultCode
     * @param returnedIntent
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        // 50 is the request code requestWriteSettingsPermission uses to open the system screen;
        // the result code is ignored and the permission is checked again instead.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Granted with a request still waiting: the storage step continues with the
                // remembered menu group and track index.
                if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                    requestStoragePermissionFor(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, returnedIntent);
    }

    /**
     * Continue setting a sound after the storage permission was answered
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes are the menu groups 1 to 3 passed by requestStoragePermissionFor;
        // group 3 (alarm) becomes sound type 4, matching getSoundTypeName.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, whether granted, denied or handled by
        // the base class.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Create the options menu
     *
     * @param menu
     * @return
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced onto the toolbar with its icon; otherwise it is removed from
        // the menu.
        if (showShareActionButton) {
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

        // The refresh item is kept only when the playlist can be refreshed; storing it lets
        // startProgressUpdates expand its action view later.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            // A progress start requested before the menu existed is carried out now.
            if (progressWanted) {
                startProgressUpdates();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Fix up the checkbox states for toggles
     *
     * @param menu
     * @return
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle entry that matches the current mode; anything other than SEQUENTIAL
        // checks the "on" entry.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (null != shuffleModeItem) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (null != shuffleModeMenu) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem item = shuffleModeMenu.findItem(itemId);
                if (null != item) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (null != repeatModeItem) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (null != repeatModeMenu) {
                // Maps the repeat mode to its entry, with OFF and any unknown mode checking the
                // "off" entry.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatModeMenu.findItem(itemId);
                if (null != item) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // =============================================================================================
    // Click buttons
    // =============================================================================================

    /**
     * On clicking a control, start/stop/pause etc. the media
     * player service accordingly.
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    // Play always hands the current playlist to the service and plays its current
                    // index, or 0 when there is no playlist.
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int currentIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", currentIndex);
                        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    // When the service holds this playlist, previous and next go to the service;
                    // otherwise only the playlist's own index moves and the list is redrawn,
                    // without starting playback.
                    if (isCurrentPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                    break;

                case R.id.next:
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
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                    break;

                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for
                // the new state.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing
                // a toast each time.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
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
                    break;
            }
        }
    }

    // =============================================================================================
    // Save list position when activity paused
    // =============================================================================================
    @Override
    public void onPause() {
        super.onPause();
        // Saving here keeps the scroll position, player state and current track even if the
        // activity is not stopped.
        saveListPosition();
        configChanging = false;
    }

    // =============================================================================================
    // Configuration change
    // =============================================================================================
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Android calls this only when the activity is being recreated for a configuration change,
        // so the flag stays true until the next onPause.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // =============================================================================================
    // Save instance state
    // =============================================================================================
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        // Every key written here must match the key onCreate reads back, including "LastBad7Html"
        // for lastHtml.
        super.onSaveInstanceState(savedState);
        if (pendingItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedState.putString("LastBad7Html", lastHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog's scroll view only while the info dialog is
        // open; otherwise the key is not written and onCreate falls back to 0.
        if (showingTrackInfo && (null != trackInfoView)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", progressWanted);
        savedState.putBoolean("NeedRefreshAction", needRefresh);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    // =============================================================================================
    // Restore instance state
    // =============================================================================================
    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    // =============================================================================================
    // Create activity
    // =============================================================================================
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Must be set before onStart, which registers all receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio223275_activity_title);

        // The music controls live in a stub; setInflatedId(-1) leaves the inflated view with the
        // id from its own layout.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (null != musicControlsStub) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(-1);
            View view = musicControlsStub.inflate();
            if (null == view) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Only play and pause are kept in fields; the other buttons just get this activity as
        // their click listener.
        if (play == null) {
            play = (ImageButton) findViewById(R.id.play);
        }
        if (play!= null) {
            play.setOnClickListener(this);
        }
        if (pause == null) {
            pause = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pause) {
            pause.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (null != prev) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (null != next) {
            next.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)(findViewById(R.id.indicator_shuffle));
        if (null != shuffleButton) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)(findViewById(R.id.indicator_repeat));
        if (null != repeatButton) {
            repeatButton.setOnClickListener(this);
        }

        // Create the RecyclerView with a LinearLayoutManager.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Setting fixed size tells the list that adapter changes never resize the view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        /*
         * Get app ID
         */
        if (listeningAppId == -1) {
            listeningAppId = AppNames.getAppNameResId(this);
        }

        /*
         * Restore instance state
         */
        boolean expectPlaylistToExist;
        // expectPlaylistToExist becomes true when the info dialog was showing or a track info
        // fetch was pending, which changes the age limit passed to loadPlaylist below.
        if (savedState != null) {
            expectPlaylistToExist = savedState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = expectPlaylistToExist;
            lastHtml = savedState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            if (null != pendingItem) {
                expectPlaylistToExist = true;
            }
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

            statusText = savedState.getString("StatusText");
            // A saved title is shown at once, before any service connects.
            if (null != statusText) {
                setTrackTitle(statusText);
            }

            progressWanted = savedState.getBoolean("StartProgressWhenActionReady");

            needRefresh = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        } else {
            expectPlaylistToExist = false;
        }

        /*
         * Get intent parameters
         */
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so a rotation does not start the
        // track again.
        if (intent != null && savedState == null) {
            autoPlayIndex = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        /*
         * Load the playlist, either expanded from a saved file or built from resources
         */
        autoPlayPending = false;

        // When the manager is not already loading or expanding, the playlist is either loaded from
        // its saved file or built directly from resources; otherwise the result of the work
        // already in progress arrives through the receiver registered in onStart.
        if (!Audio223275_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio223275_track_types, R.array.Audio223275_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The age limit is 1000 × 60 × 60 × 24 = 86,400,000 ms (24 hours), but 0 when the
                // info dialog or a pending fetch expects the playlist to be present.
                loadPlaylist(((!showingTrackInfo && !expectPlaylistToExist) ? (1000L * 60 * 60 * 24) : 0L)); //24-hour cache
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same name, source, modes and id are set in expandPlaylist, so both ways of
                // building describe the same playlist. Keep the two in step.
                builder.name = "Audio223275/playlist_36";
                // Built from the four resource arrays, then given the automatic source, the stored
                // modes and the class name as id.
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio223275_track_files, R.array.Audio223275_track_titles, R.array.Audio223275_track_descriptions, R.array.Audio223275_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                // A resource-built playlist gets no broadcast, so the list is filled here
                // directly.
                refreshPlaylistView();
            }
        }
        else
        {
            // Flags are computed only on a fresh start; after recreation they come from the saved
            // state.
            if (savedState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio223275_track_types, R.array.Audio223275_track_files);
                needRefresh = playlistExpandable;
            }
            // While expanding, progress is shown now, or remembered until the menu exists.
            if (Audio223275_PlaylistManager.isExpanding(this))
            {
                startProgressUpdates();
            }
        }

        /*
         * Allow volume controls to alter media sound level
         */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is loaded into its layout here and again in onDelayedAdLoad.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation is stored in lastRotation.
        Display display = ((WindowManager)(getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        /*
         * Apply theme color to the music controls
         */
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into the same layout once the base class reports a delayed ad
        // load.
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     *
     * @param primarySwatch
     * @param statusBarColor
     */
    @Override
    protected void onToolbarSwatchReady(int primarySwatch, int statusBarColor) {
        // -1 means no swatch, in which case the control background keeps its color.
        if (primarySwatch != -1) {
            toolbarColor = primarySwatch;
            LinearLayout musicControlsView = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(toolbarColor);
            }
        }
        // The status bar color is passed on, and if it is also -1 applyThemeColors falls back to
        // the toolbar theme.
        applyThemeColors(statusBarColor);
    }

    /**
     * Color the music controls
     * @param newStatusBarColor the color, or -1 to take it from the toolbar theme
     */
    private void applyThemeColors(int newStatusBarColor)
    {
        // With -1 the primary color comes from the toolbar theme's primary text color; if the
        // theme attribute is missing, primaryColor keeps its previous value.
        if (newStatusBarColor == -1) {
            final int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                newStatusBarColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
                primaryColor = newStatusBarColor;
            }
        } else {
            primaryColor = newStatusBarColor;
        }
        // The secondary color equals the primary unless the toolbar theme supplies a secondary
        // text color derived from it.
        secondaryColor = primaryColor;

        final int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId), primaryColor);
        }

        // The play, pause, prev and next icons and all three texts take the primary color; shuffle
        // and repeat take the secondary color until their update methods recolor them for an
        // active mode.
        ImageView playRef = (ImageView)findViewById(R.id.play);
        if (playRef != null) {
            playRef.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseRef = (ImageView)findViewById(R.id.pause);
        if (pauseRef != null) {
            pauseRef.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextRef = (TextView)findViewById(R.id.track_title);
        if (titleTextRef != null) {
            titleTextRef.setTextColor(primaryColor);
        }
        TextView currentTimeRef = (TextView)findViewById(R.id.time_current);
        if (currentTimeRef != null) {
            currentTimeRef.setTextColor(primaryColor);
        }
        ImageView prevRef = (ImageView)findViewById(R.id.prev);
        if (prevRef != null) {
            prevRef.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextRef = (ImageView)findViewById(R.id.next);
        if (nextRef != null) {
            nextRef.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleRef = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleRef != null) {
            shuffleRef.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatRef = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatRef != null) {
            repeatRef.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeRef = (TextView)findViewById(R.id.time_total);
        if (totalTimeRef != null) {
            totalTimeRef.setTextColor(primaryColor);
        }
    }

    /**
     * Save playlist to file
     */
    private void savePlaylist() {
        // Only the file name travels in the intent; the playlist itself is passed to the manager
        // through setCurrentPlaylist before the service starts.
        Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223275.PlaylistManager.action.SAVE", null, this, Audio223275_PlaylistManager.class);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", "Audio223275_playlist.json");
        Audio223275_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Load playlist from file
     */
    private void loadPlaylist(long maxAgeInMillis)
    {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver
        // expands the playlist in the second case.
        Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223275.PlaylistManager.action.LOAD", null, this, Audio223275_PlaylistManager.class);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", "Audio223275_playlist.json");
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(intent);
    }

    /**
     * Force download of static playlist with expanded details
     */
    private void expandPlaylist()
    {
        // The application context ties the intent to the app rather than to this activity
        // instance.
        Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223275.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio223275_PlaylistManager.class);

        // The manager is seeded with a playlist that carries only the name, source, id and modes.
        // Its entries come from the resource arrays passed below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio223275/playlist_36";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The seed playlist has only name, source, modes and id; the manager builds its entries
        // from the resource arrays passed below.
        Audio223275_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio223275_track_files);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio223275_track_titles);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio223275_track_descriptions);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio223275_track_types);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", "Audio223275_playlist.json");
        // Asks the manager to save the expanded playlist itself, so the EXPANDED handler does not
        // save it again.
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Progress is shown until the EXPANDED broadcast or an ERROR_EXPANDING status stops it.
        startProgressUpdates();
    }

    /**
     *
     * @param which
     */
    @Override
    public final void onItemClick(int which) {
        // Negative positions are ignored; any other row plays through playTrack.
        if (which >= 0) {
            playTrack(which);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Show the playlist in the list view and auto-play a track if requested.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null) {
            // An early call, such as a broadcast arriving before the view exists, does nothing.
            return; //onCreate has not been called (yet)
        }
        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls only swap the playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio223275);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll position is restored and a cache sync started every time the list receives a
        // playlist.
        restoreListPosition();
        startCacheSync();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayIndex >= 0) {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                // Auto-play never interrupts the current playback: it starts only when the service
                // is stopped, or paused on a different playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayIndex);
                }
                // The index is cleared even when the playback was not started, so it is used at
                // most once.
                autoPlayIndex = -1;
            } else {
                // Without a pending auto-play there is nothing more to do.
                if (!autoPlayPending) {
                    return;
                }
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Give the service the loaded playlist, keeping the current track where possible.
     * @param newPlaylist the loaded playlist
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Hands a newly loaded playlist to the service while keeping the track the service is on;
        // a service holding an unrelated playlist is left untouched.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                // When the service's playlist differs from ours but matches the new one, the
                // current track index is carried over to the new playlist.
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept if it still points at its current item;
                    // otherwise the current item is searched in the new playlist, first as an
                    // item, then by URI, and -1 is used if it is not found.
                    if ((trackIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            trackIndex = newPlaylist.indexOf(trackItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(trackItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index that is still -1, or out of range, leaves the new playlist's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes over the service's playback state so the list rows show
                // it correctly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Creates the dialogs for showing track info.
     *
     * @param id
     * @return
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset.
            case DIALOG_TRACK_INFO:
                final LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog either way clears the flag, so it is not
                                // reopened after a rotation.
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

            // An indeterminate progress dialog stays open while the track's metadata is fetched.
            case DIALOG_REFRESHING:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running task and removes the dialog, so the next
                        // showDialog creates a new one; with no task running the dialog simply
                        // closes.
                        if (null != metadataTask) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_REFRESHING);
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
     * Fills the track info dialog, or starts fetching the track info.
     *
     * @param id
     * @param dialog
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog call, so the refreshing case below starts a new fetch each time
        // the progress dialog is shown.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The fields are filled only while showingTrackInfo is set and the view exists.
                if (showingTrackInfo && (null != trackInfoView)) {
                    TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // An empty title shows the "track has no title" string instead.
                        if ((null != trackInfoTitle) && (trackInfoTitle.length() > 0)) {
                            text.setText(trackInfoTitle);
                        } else {
                            text.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, line and text are shown together only when its value
                    // is non-empty; for example an empty artist hides all three artist views.
                    if ((null != trackInfoArtist) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((null != trackInfoAlbum) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((null != trackInfoYear) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    /*
                     * Populate shoutcast information section
                     */
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((null != trackInfoShoutcast) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((null != trackInfoDescription) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll offset is applied in a posted runnable so it runs after
                            // the dialog's content has been laid out.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_REFRESHING:
                final AudioItem item = pendingItem;
                if (null != item) {
                    // Live streams are asked for stream metadata only when their URI differs from
                    // lastHtml; otherwise the dialog opens at once with empty metadata.
                    if (item.type.isLiveStream()) {
                        /*
                         * Request stream metadata only if the stream uri changed
                         */
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            // The listener and task are kept so the progress dialog's cancel can
                            // stop the task.
                            MetadataTask.OnTrackInfoListener listener = new Audio223275MetadataListener(this, item);
                            MetadataTask2 streamTask = new MetadataTask2(listener);
                            metadataTask = streamTask;
                            streamTask.execute(new String[] { item.uri });
                        } else {
                            showTrackInfoDialog(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoCallback listener = new Audio223275TrackInfoCallback(this, item);
                        // Assets are opened from the playlist folder when one is set; for example
                        // folder "audio" and URI "a.mp3" open "audio/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            metadataTask = assetInfoTask;
                            try {
                                String uri = item.uri;
                                String audioFolder = (playlist != null) ? playlist.folder : null;
                                String path = ((null != audioFolder) && !"".equals(audioFolder)) ? audioFolder + "/" + uri : uri;
                                assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio223275ShowTrackInfoTask(this, item));
                                }
                            }
                        } else {
                            // Any other item goes to the file metadata task with its URI.
                            FileMetadataTask fileTask = new FileMetadataTask(listener);
                            metadataTask = fileTask;
                            fileTask.execute(new String[] { item.uri });
                        }
                    }
                } else {
                    // With no pending item, as after a cancelled fetch, a task reporting that no
                    // info could be found is posted.
                    if (handler != null) {
                        handler.post(new Audio223275UnableTrackInfoTask(this));
                    }
                }
                break;
        }
    }

    /**
     * Close the progress dialog and show the track info dialog on the UI thread
     * @param track the track
     * @param trackInfo the metadata found for it
     */
    void showTrackInfoDialog(final AudioItem track, final TrackInfo2 trackInfo)
    {
        // The fetch state is cleared at once, while the dialog work is posted to the handler,
        // which was created with the activity and so runs on its thread.
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is filled and shown,
                    // with the scroll offset reset for the new track.
                    removeDialog(DIALOG_REFRESHING);
                    showTrackInfo(track, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(track.uri);
                }
            });
        }
    }

    /**
     *
     * @param uri
     * @return
     */
    private boolean isNewHtml(String uri)
    {
        // A null URI is never new; a null lastHtml makes every non-null URI new.
        return (uri != null) && !uri.equals(lastHtml);
    }

    /**
     * Fill the track info fields from the track and its metadata
     * @param track the track
     * @param trackInfo the metadata
     */
    private void showTrackInfo(AudioItem track, TrackInfo2 trackInfo)
    {
        String trackInfoString;

        // Metadata counts only when it is not the shared empty instance, compared by reference.
        if ((trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
            String newline = System.getProperty("line.separator");
            // With a song title the heading becomes the track title, a blank line and the song
            // title; otherwise it is the track title alone.
            trackInfoTitle = (trackInfo.getSongTitle().length() > 0 ? (track.title + newline + newline + trackInfo.getSongTitle()) : track.title);

            StringBuilder trackInfoBuilder = new StringBuilder();
            // The status section lists online or offline, current and unique listeners, peak,
            // maximum and bitrate, one per line.
            trackInfoBuilder.append(getString(trackInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
            trackInfoBuilder.append(newline);
            trackInfoBuilder.append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners));
            trackInfoBuilder.append(newline);
            trackInfoBuilder.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners));
            trackInfoBuilder.append(newline);
            trackInfoBuilder.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners));
            trackInfoBuilder.append(newline);
            trackInfoBuilder.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
            trackInfoString = trackInfoBuilder.toString();
        } else {
            trackInfoTitle = track.title;
            trackInfoString = "";
        }

        trackInfoShoutcast = trackInfoString;
        // Artist, album and year are always emptied here, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * Dialog ids for showDialog and removeDialog; showingTrackInfo, pendingItem and metadataTask
     * are all saved, restored or cancelled around recreation and dialog cancel.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_REFRESHING = 3;
    boolean showingTrackInfo;
    AudioItem pendingItem;
    MetadataTask metadataTask;

    /**
     * Set the repeat mode
     *
     * @param repeatMode
     * @param message
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // The mode goes to the service, the playlist, the icon and the preferences, so
        // getRepeatMode returns it from the preferences afterwards.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // Stored as the enum name, which loadRepeatMode reads back with valueOf; commit
                // writes it synchronously.
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Get the repeat mode from shared prefs, playlist or audio service
     * @return a RepeatMode value
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // The preferences are consulted first; since loadRepeatMode returns OFF when no mode is
        // stored, the playlist and service fallbacks apply only when getPrefs returns null.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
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

    /**
     * Set the shuffle mode
     *
     * @param shuffleMode
     * @param message
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // Choosing SHUFFLE shuffles our playlist again on every call.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's playlist is shuffled as well only when there is no local playlist or
        // sameTracks reports false for the two.
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((null != playlist) ? !servicePlaylist.sameTracks(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // Stored as the enum name under "PLAYLIST_MODE", which loadShuffleMode reads back.
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Get the shuffle mode from shared prefs, playlist or audio service
     * @return a ShuffleMode value
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // The same order as getRepeatMode: preferences first, which default to SEQUENTIAL, then
        // the playlist, the service, and finally SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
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

    /**
     * Update the repeat/loop icon
     *
     * @param repeatMode
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatRef = (ImageView)(findViewById(R.id.indicator_repeat));
        if (repeatRef != null) {
            // OFF and any other mode show the plain repeat icon in the secondary color; ONE_TRACK
            // shows the repeat-one icon and ALL_TRACKS the plain icon, both in the primary color.
            switch (repeatMode) {
                case OFF:
                    repeatRef.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatRef.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatRef.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatRef.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatRef.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatRef.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatRef.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatRef.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatRef.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Load the repeat mode from shared prefs
     * @return a RepeatMode value
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key gives OFF; a stored name that is not a RepeatMode constant makes
            // valueOf throw IllegalArgumentException.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Load the shuffle mode from shared prefs
     * @return a ShuffleMode value
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key gives SEQUENTIAL; an unknown stored name makes valueOf throw.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Update the shuffle/sequential icon
     *
     * @param shuffleMode
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleRef = (ImageButton)(findViewById(R.id.indicator_shuffle));
        if (shuffleRef != null) {
            // SHUFFLE only recolors the icon with the primary color and keeps its drawable;
            // SEQUENTIAL and any other mode set the shuffle icon in the secondary color.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleRef.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleRef.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleRef.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleRef.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleRef.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Start the service that sets a track as ringtone, notification sound or alarm sound.
     *
     * @param which
     * @param type
     */
    private void setAsSound(int which, int type) {

        Toast toast;
        // The sound type must be 1 (ringtone), 2 (notification) or 4 (alarm), because
        // getSoundTypeName throws for any other value when building a message.
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(which)) {
                    item = playlist.getItem(which);
                }
                if (item != null) {
                    // Live streams can't become sounds; the message names the requested sound
                    // type.
                    if (item.type.isLiveStream()) {
                        toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        // A ringtone needs a phone device, matching the check used when building
                        // the context menu.
                        if (!isPhoneDevice() && (type == 1)) {
                            toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                            toast.show();
                        } else {
                            // The service gets the item, the playlist folder and the type, and
                            // reports back with the RINGTONE_SET or ERROR broadcast.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Bind to the player service and register the receivers
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type is read again on each start so a change in the preferences takes effect.
        playerType = PodcastPreferences.getPlayerType(this);

        /*
         * Bind to player service
         */
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startMediaPlayerIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.audio.action.START", null, this, AudioService.class);
            startMediaPlayerIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
            bindService(startMediaPlayerIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes the result of bindService, so a failed bind is tried again on the
            // next start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        /*
         * Register audio service receiver
         */
        if (null == audioReceiver) {
            IntentFilter audioFilter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (null != audioReceiver) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        /*
         * Register ringtone receiver
         */
        if (null == ringtoneReceiver) {
            IntentFilter ringtoneFilter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        /*
         * Register playlist manager receiver
         */
        if (null == playlistReceiver) {
            IntentFilter playlistFilter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.Audio223275.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223275.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223275.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223275.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (null != playlistReceiver) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Before the service has connected this shows the idle state: disabled seek bar, zero
        // times and "no track".
        refreshPlaybackUi();
    }

    /**
     * Show the refresh progress, or remember to show it once the menu item exists
     */
    private void startProgressUpdates() {
        // With the refresh item present its action view is expanded now; otherwise progressWanted
        // records the wish for onCreateOptionsMenu, and it is also saved in instance state.
        boolean needWhenReady = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            needWhenReady = false;
        }
        progressWanted = needWhenReady;
    }

    /**
     * Hide the refresh progress
     */
    private void stopProgressUpdates() {
        // Always clears the wish, even when the refresh item was never created.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWanted = false;
    }

    /**
     * Update the seek bar, times, title and buttons from the audio service
     */
    private void refreshPlaybackUi() {
        // Looked up again here because onStop clears seekBar.
        seekBar = (SeekBar)(findViewById(R.id.seekbar));
        if (seekBar != null) {
            if ((audioService != null) && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                // Only a prepared service has a duration; the max is the duration in the same
                // units as the positions fed to setProgress.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is shown only when the title view is not cached yet,
                    // nothing has been shown, or "no track" is shown, so error messages and saved
                    // titles are not overwritten otherwise.
                    if ((null == titleText) || (null == statusText) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentTime = audioService.getCurrentPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setElapsedTime(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(0);
                        setElapsedTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    setTotalTime(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");
                    // Starts the one-second progress loop when playback is running.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each refresh; only user drags seek, and only while this
                // playlist is in the service.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean isUserInput) {
                        if (isUserInput && (null != audioService)) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setElapsedTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The buttons follow the service's playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // The idle state disables the seek bar, zeros both times, shows "no track", stops
                // blinking and redraws the list.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setElapsedTime("0:00");
                setTotalTime("0:00");
                String noTrack = getString(R.string.no_track);
                setTrackTitle(noTrack);
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // =============================================================================================
    // Resume activity
    // =============================================================================================
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stop blinking the elapsed time and show it again.
     */
    private void stopBlinking()
    {
        // Stops the blinker and forces the elapsed time visible; it does nothing while the time
        // view has not been found yet.
        if ((blinker != null) && (null != elapsedText)) {
            blinker.stop();
            elapsedText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Save the playlist, unbind from the audio service and unregister the receivers
     */
    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on every stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Audio223275_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling the sync makes its loop end and its onPostExecute skip the list update.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even a bind that is only requested, then clears both flags so onStart binds
        // again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        /*
         * Unregister audio service receiver
         */
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        /*
         * Unregister ringtone receiver
         */
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        /*
         * Unregister playlist receiver
         */
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing these forces the next refresh to look the views up again.
        titleText = null;
        seekBar = null;
        stopProgressUpdates();
    }

    @Override
    public void onDestroy() {
        // A fetch still running is cancelled and the blinker stopped before the activity goes
        // away.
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

    // =============================================================================================
    // Custom methods (private)
    // =============================================================================================

    /**
     * Save list index in shared preferences
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is completely visible, so 0 is stored instead.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            // These values go to the activity's own preferences, a different file from getPrefs;
            // restoreListPosition reads back only listIndex.
            SharedPreferences state = getPreferences(MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // The player state is stored as its enum name next to the current track
                        // index.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Restore list index from shared preferences
     */
    private void restoreListPosition() {
        SharedPreferences state = getPreferences(MODE_PRIVATE);
        if (state != null) {
            // Scrolls to the stored row, or to row 0 when nothing has been stored.
            int index = state.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Set the elapsed time
     * @param time the timespan
     */
    private void setElapsedTime(String time)
    {
        // The time views are looked up on first use and kept afterwards.
        if (elapsedText == null) {
            elapsedText = (TextView)findViewById(R.id.time_current);
        }
        if (elapsedText != null) {
            elapsedText.setText(time);
        }
    }

    /**
     * Set the total time
     * @param time the timespan
     */
    private void setTotalTime(String time)
    {
        if (totalText == null) {
            totalText = (TextView)findViewById(R.id.time_total);
        }
        if (totalText != null) {
            totalText.setText(time);
        }
    }

    /**
     *
     * @param title
     */
    private void setTrackTitle(String title)
    {
        // statusText is updated even when the title view can't be found, so the title survives in
        // saved state.
        statusText = title;
        if (titleText == null) {
            titleText = (TextView)(findViewById(R.id.track_title));
        }
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    /**
     * Play a track of the playlist through the audio service
     *
     * @param index
     */
    private void playTrack(int index) {
        // The playlist's index moves even when playback can't start.
        if (null != playlist) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
        // The track is read through the adapter, so nothing plays before the adapter exists or
        // while the service is not attached.
        AudioItem track = (adapter != null ? (AudioItem)(adapter.getItem(index)) : null);
        if ((track != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setResumePending(false);

            // The play intent carries only the track index; the service already holds the playlist
            // set just above.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Clearing titleText makes refreshPlaybackUi show the service's title for the new
            // track.
            titleText = null;

            /*
             * If service is already bound, refresh playback UI
             * Otherwise, bind to service with play intent
             */
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Set the play/pause button visibility
     * @param isPlaying whether or not something is playing
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Pause is shown only while playing this playlist; in every other case the play button is
        // shown.
        boolean playerReady = isPlaying && isCurrentPlaylistPlaying();
        if (play == null) {
            play = (ImageButton)findViewById(R.id.play);
        }
        if (play != null) {
            play.setVisibility(playerReady ? View.GONE : View.VISIBLE);
        }
        if (pause == null) {
            pause = (ImageButton)findViewById(R.id.pause);
        }
        if (pause != null) {
            pause.setVisibility(playerReady ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Build a "listening to" label for the track
     * @param item the current item
     * @return the label
     */
    private String buildTrackLabel(AudioItem item)
    {
        // For example, title "Song" with artist "A" and album "B" gives "Song (A, B)", and an
        // album alone gives "Song (B)". Without a title the URI is used. The URI is appended when
        // the item allows it. A non-empty result is wrapped in listening_to; an empty one stays
        // empty.
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ( (artist != null) && (artist.length() > 0) );
                boolean hasAlbum = ( (album != null) && (album.length() > 0) );
                boolean hasYear = ( (year != null) && (year.length() > 0) );
                // A year alone gives "Song (Y)", and artist plus year gives "Song (A, Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    message = title + " (";
                    if (hasArtist) {
                        message = message + artist;
                        if (hasAlbum) {
                            message += ", " + album;
                        }
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasAlbum) {
                        message = message + album;
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasYear) {
                        message += year;
                    }
                    message = message + ")";
                } else {
                    message = title;
                }
                // Only remote items get their URI appended, after a space.
                if (item.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    message = item.uri;
                }
            }
        }
        // The wrapped result is what both share paths send; an empty result lets callers use their
        // own fallback.
        return (message.length() > 0) ? getString(R.string.listening_to, message) : message;
    }

    /**
     * Return the activity's shared preferences.
     * @return The shared preferences.
     */
    private SharedPreferences getPrefs() {
        // One named preferences file holds the repeat and shuffle modes.
        return getSharedPreferences("com.ZenbeRel.QiroaahMummarLengkap.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Can we set system settings?
     * @return a boolean value
     */
    private boolean canWriteSettings()
    {
        boolean canWrite;
        // Before Android 6.0 (API 23) there is no runtime check for writing settings, so writing
        // is assumed allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Show confirmation dialog box
     * @param message the message
     * @param okListener the button response
     * @param cancelListener the cancel response
     */
    private void showConfirmDialog(String message,
                                   final DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons report to okListener; the callers' listeners tell them apart by the which
        // value, and everything other than the positive button clears the pending request.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Request permission to save a file to external storage
     * @param actionType the menu group of the sound type
     * @param index the index of the item in the playlist
     */
    private void requestStoragePermissionFor(final int actionType, final int index)
    {
        // The pending request is stored first so the permission result and dialog callbacks can
        // continue or clear it.
        pendingRingtoneType = actionType;
        pendingTrackIndex = index;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            // When Android asks for a rationale, a confirm dialog explains the request first and
            // asks for the permission only on OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio223275.this, new String[] { permission }, pendingRingtoneType);
                                break;

                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, onClickListener, onCancelListener);
            } else {
                // The menu group becomes the request code that onRequestPermissionsResult switches
                // on.
                ActivityCompat.requestPermissions(this, new String[] { permission }, actionType);
            }
        } else {
            // With the permission already held, the group is mapped to a sound type at once: 1 to
            // 1, 2 to 2, 3 to 4.
            switch (actionType) {
                case 1:
                    setAsSound(index, 1);
                    break;

                case 2:
                    setAsSound(index, 2);
                    break;

                case 3:
                    setAsSound(index, 4);
                    break;

                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Request permission to write system settings
     * @param actionType the menu group of the sound type
     * @param index the index of the item in the playlist
     */
    private void requestWriteSettingsPermission(final int actionType, final int index)
    {
        // Opening the system settings screen follows only when the user confirms; the result
        // returns to onActivityResult with request code 50.
        pendingRingtoneType = actionType;
        pendingTrackIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ZenbeRel.QiroaahMummarLengkap"));
                        Audio223275.this.startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, onClickListener, onCancelListener);
    }

    /**
     * Is this a device with telephony (or unknown)?
     * @return a boolean value
     */
    private boolean isPhoneDevice()
    {
        // Counts as a phone unless the telephony service reports PHONE_TYPE_NONE; a missing
        // service is treated as a phone.
        boolean phoneDevice = true;
        TelephonyManager tm = (TelephonyManager)(getSystemService(TELEPHONY_SERVICE));
        if (tm != null) {
            int type = tm.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                phoneDevice = false;
            }
        }
        return phoneDevice;
    }

    /**
     * Check if external storage is mounted
     * @return a boolean value
     */
    private static boolean isExternalStorageMounted()
    {
        // True only when external storage is mounted read-write, not when it is read-only.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Get the ringtone/notification/alarm sound type name
     * @param actionType the sound type id
     * @return the sound type name
     */
    private String getSoundTypeName(int actionType)
    {
        int typeResId;
        // Sound types 1, 2 and 4; any other value throws.
        switch (actionType) {
            case 1:
                typeResId = R.string.ringtone;
                break;

            case 2:
                typeResId = R.string.notification_sound;
                break;

            case 4:
                typeResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + actionType);
        }
        return getString(typeResId);
    }

    // =============================================================================================
    // Event receiver
    // =============================================================================================
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handle audio service intent
         * @param context the activity context
         * @param intent the intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the service holds this activity's playlist, so another
            // playlist's playback never changes these controls.
            String queryAction = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED".equals(queryAction)) {
                String state = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.STATE");
                intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
                // The state string must name a PlaybackState constant, or valueOf throws.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets the seek bar and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedTime("0:00");
                        break;

                    // Stopped resets the seek bar and time and shows play; the title is cleared
                    // unless it already shows "no track".
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing does a full refresh, which also restarts the progress loop.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows play and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // Every state change redraws the list so the rows show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED".equals(queryAction)) {
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setElapsedTime(TimeFormatter.format(newPosition));
                }
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(queryAction)) {
                String text = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.NOW_PLAYING_TEXT");
                // Empty text becomes "no track"; while stopped, text that would replace a title
                // other than "no track" becomes blank.
                if (text == null || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR".equals(queryAction)) {
                // An error message replaces the title; a broadcast without one leaves it as it is.
                String message = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.ERROR_MESSAGE");
                if (null != message) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // =============================================================================================
    // Event receiver
    // =============================================================================================
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // =============================================================================================
    // Event receiver
    // =============================================================================================
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Handle set ringtone service intent
         * @param context the context
         * @param intent the intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // =============================================================================================
    // Event receiver
    // =============================================================================================
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handle playlist manager broadcast
         * @param context the context
         * @param intent the intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223275.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // autoStart is computed before playlist is replaced, by comparing the service's
                // playlist with the old one.
                boolean autoStart = (audioService != null) && ( (null == audioService.getPlaylist()) || audioService.getPlaylist().matches(playlist) );
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio223275_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    // The stored modes override the ones in the loaded playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service hand-over happens before the list refresh, so auto-play in
                    // refreshPlaylistView sees the service's playlist after the sync.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is saved again, so the saved file reflects the stored
                    // modes.
                    savePlaylist();
                    // A service with no playlist, or with one matching the old playlist, is given
                    // the loaded one.
                    if (autoStart) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    refreshPlaybackUi();
                    // A paused service on this playlist starts the blinker, as onServiceConnected
                    // does.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt by expanding it.
                expandPlaylist();
            }
            else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223275.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except that there is no save here because the expand
                // request already asked the manager to save, and progress stops at the end.
                boolean autoStart = (audioService != null) && ( (null == audioService.getPlaylist()) || audioService.getPlaylist().matches(playlist) );
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio223275_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (autoStart) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                stopProgressUpdates();
            }
            else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223275.PlaylistManager.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.STATUS");
                if (null != message) {
                    // The status must name a PlaylistStatus constant, or valueOf throws; only
                    // ERROR_EXPANDING stops the progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgressUpdates();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // =============================================================================================
    // lifecycle
    // =============================================================================================
    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable playlist the manager's last status decides: EXPANDED expands again,
        // SAVED reloads with the 24-hour limit, and any other status does nothing.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus playlistStatus = Audio223275_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(1000L * 60 * 60 * 24); //24-hour cache
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The base class calls this to set the layout that onCreate then searches for views.
        setContentView(R.layout.audio_main);
    }
}
