/*
 * Shows a list of audio tracks with play controls, and keeps the list, the audio service and the
 * cache service in step. A playlist is either built at once from resource arrays or, when those
 * arrays need expanding, loaded, expanded and saved by Audio223139_PlaylistManager, whose result
 * comes back as a local broadcast. onStart binds the audio and cache services and registers three
 * broadcast receivers, and onStop undoes each of these steps, so the service references and
 * receivers exist only between the two calls. The playlist field is the shared state: service
 * callbacks, receivers, the cache sync task and the controls all read it, and
 * isCurrentPlaylistPlaying gates any player UI update on the service holding a matching playlist.
 * Context menu actions cover playback, downloads, sharing, track info dialogs and setting a track
 * as a ringtone, notification or alarm sound through a chain of permission steps.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Acts as the click listener for the player buttons, and as the row click and context menu
 * listener for PlaylistAdapter, so every user action on the screen comes through methods of this
 * class.
 */
public class Audio223139 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService, and
     * unregistered in onStop together with the other receivers.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!"com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED put the manager's current
     * playlist in place, re-apply the saved shuffle and repeat modes and pass it to the audio
     * service. NOT_LOADED starts an expansion from resources, and an ERROR whose status is
     * ERROR_EXPANDING stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean loaded = "com.ZenbeRel.QiroaahMummarLengkap.Audio223139.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            // Starts true and is cleared when the service should keep what it has. Only a bound
            // service with no playlist, or with one that matches ours, gets the new list.
            boolean syncService = true;
            if(loaded)
            {
                // && binds tighter than ||, so this reads: no service, or (the service has a
                // playlist and it doesn't match ours). Example: the service plays a different
                // playlist, so syncService is false and that playback is left alone.
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                    syncService = false;
                // Read before the playlist field is replaced. Saved preferences take priority, so
                // the loaded file's own modes are overwritten by the user's last choice.
                Playlist.RepeatMode repeatmode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shufflemode = getShuffleModeOrDefault();
                Playlist loadedPlaylist = Audio223139_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    // playlist was reassigned just above, so inside syncServicePlaylist the
                    // playlist field and its argument are the same object.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // Sends the playlist with the modes just applied back to the manager, which
                    // writes it to Audio223139_playlist.json.
                    savePlaylist();
                    if(syncService)
                    {
                        // audioService is non-null here, because syncService stays true only when
                        // the service was bound when the broadcast arrived.
                        audioService.setPlaylist(playlist);
                        // Every time the service receives a playlist in this class, errorCount is
                        // reset to 0 along with it.
                        audioService.errorCount = 0;
                    }
                    refreshPlayerUi();
                    // A rebuilt UI shows the time text steadily, so when the service is paused on
                    // this list the blink has to be restarted.
                    if(audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlink();
                }
                // Returns so that LOADED never falls through to the later action checks.
                return;
            }
            if("com.ZenbeRel.QiroaahMummarLengkap.Audio223139.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no playlist from the load, the list is rebuilt from the resource arrays.
                // expandPlaylist also starts the spinner, which the EXPANDED or ERROR broadcast
                // stops later.
                expandPlaylist();
                return;
            }
            if("com.ZenbeRel.QiroaahMummarLengkap.Audio223139.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same rule as for LOADED: the service's playlist is replaced only when it has
                // none or already holds this one.
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                    syncService = false;
                Playlist.RepeatMode repeatmode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shufflemode = getShuffleModeOrDefault();
                Playlist expandedPlaylist = Audio223139_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null)
                {
                    // Unlike LOADED, no save is started here, because expandPlaylist asks the
                    // manager to save after expanding.
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if(syncService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // Runs whether or not the manager returned a playlist, so the spinner can't stay
                // on after an empty expansion.
                stopRefreshSpinner();
                return;
            }
            if(!"com.ZenbeRel.QiroaahMummarLengkap.Audio223139.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.ZenbeRel.QiroaahMummarLengkap.Audio223139.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra holds a PlaylistStatus name. valueOf throws
                // IllegalArgumentException for any other string, so a missing extra is the only
                // case skipped safely.
                String status = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.STATUS");
                if(status != null)
                {
                    PlaylistStatus playliststatus = PlaylistStatus.valueOf(status);
                    switch(playliststatus)
                    {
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

    /**
     * Mirrors the audio service's broadcasts onto the controls and list. Every action is ignored
     * while the service holds a playlist other than this activity's, so playback started elsewhere
     * never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!isCurrentPlaylistPlaying())
                return;
            if("com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED".equals(action))
            {
                // valueOf throws NullPointerException when the state extra is missing and
                // IllegalArgumentException for a name that isn't a PlaybackState.
                String stateString = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.STATE");
                intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
                switch(AudioService.PlaybackState.valueOf(stateString))
                {
                // While a new track prepares, the title comes from the service, the pause button
                // is shown and the position is reset to 0:00 before any position update arrives.
                case Preparing:
                    if(audioService != null)
                        setTrackTitleText(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    stopBlink();
                    if(seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;

                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlink();
                    // The title is blanked unless it is already the no_track placeholder, so the
                    // placeholder stays visible after a stop.
                    if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitleText("");
                    break;

                case Playing:
                    refreshPlayerUi();
                    updatePlayPauseButtons(true);
                    stopBlink();
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    startBlink();
                    break;

                default:
                    break;
                }
                // After any state change all rows are rebound, so the rows pick up the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    // A missing extra gives 0, which moves the bar to the start and shows the time
                    // as formatted by TimeFormatter for 0.
                    int seekPosition = intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                return;
            }
            if("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track placeholder. While the service is
                // stopped, any other text is blanked unless the placeholder is showing, so a
                // stopped player never shows a stale title.
                if(nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else
                if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
                setTrackTitleText(nowPlayingText);
                return;
            }
            if(!"com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED".equals(action) && "com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                    setTrackTitleText(errorMessage);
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

    // Brings the cache states of the playlist's items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask
    {

        /**
         * Set by startCacheSync before execute. doInBackground reads the activity's fields from
         * the worker thread through this reference.
         */
        Audio223139 activity;

        @Override
        final protected Object doInBackground(Object params[])
        {
            // Both references are copied once, so the whole pass works on the same playlist and
            // service even if the activity's fields change meanwhile.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            // With no playlist or no bound cache service nothing is checked and false is returned,
            // so onPostExecute skips the redraw.
            if(playlist != null && activity.audioCacheService != null)
            {
                // When caching is disabled every downloaded flag below is cleared, even if the
                // cached file still exists.
                boolean networkAllowed = CachePolicy.isCachingEnabled();
                boolean autoDownloadAllowed = CachePolicy.isAutoDownloadEnabled();
                if(audioService != null)
                {
                    // currentItem is the service's track only when the service holds this
                    // playlist. Otherwise it is the empty placeholder, and the play-state block
                    // further down is skipped anyway because it also needs isServicePlaylist.
                    boolean isServicePlaylist = playlist.matches(audioService.getPlaylist());
                    AudioItem currentItem = isServicePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    changed = false;
                    // isCancelled is checked on every item, so cancel(true) from onStop ends a
                    // pass over a long list early.
                    for(int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem audioitem = playlist.getItem(i);
                        if(audioitem != null)
                        {
                            String url = audioitem.uri;
                            boolean sameTrack = audioitem.matches(currentItem);
                            if(activity.audioCacheService.isItemAvailable(url))
                            {
                                CacheItem cacheitem = activity.audioCacheService.getItem(url);
                                // The downloaded flag is kept only while caching is on and the
                                // cached file exists. Otherwise the flag is cleared. Example:
                                // caching turned off with the file still on disk clears the flag.
                                if(cacheitem.downloaded)
                                {
                                    if(!(networkAllowed && activity.isCachedFileAvailable(cacheitem.fileName)))
                                    {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else
                                if(cacheitem.status == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if(networkAllowed && activity.isCachedFileAvailable(cacheitem.fileName))
                                        activity.audioCacheService.setItemFlag(url, true);
                                    else
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                // Taken from the cacheitem fetched at the start of this item,
                                // before any setItemFlag or setItemStatus call above.
                                CacheItem.CacheState itemState = cacheitem.status;
                                // Queued items start downloading only when auto-download is on.
                                // Local files and live streams can't be downloaded, so they stay
                                // queued.
                                if(autoDownloadAllowed && itemState == CacheItem.CacheState.QUEUED)
                                {
                                    if(audioitem.isRemote() && !audioitem.type.isLiveStream())
                                        activity.audioCacheService.download(audioitem.uri);
                                } else
                                if((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) && (!isServicePlaylist || !sameTrack))
                                {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the player. When the player is neither playing nor paused, continue
                            // leaves the status unchanged and changed is not set.
                            if(isServicePlaylist && sameTrack)
                            {
                                AudioCacheService audiocacheservice;
                                CacheItem.CacheState nextState;
                                if(audioService.isPlaying())
                                {
                                    if(audioService.isStreaming())
                                    {
                                        audiocacheservice = activity.audioCacheService;
                                        nextState = CacheItem.CacheState.STREAMING;
                                    } else
                                    {
                                        audiocacheservice = activity.audioCacheService;
                                        nextState = CacheItem.CacheState.PLAYING;
                                    }
                                } else
                                {
                                    if(!audioService.isPaused())
                                        continue;
                                    audiocacheservice = activity.audioCacheService;
                                    nextState = CacheItem.CacheState.PAUSED;
                                }
                                audiocacheservice.setItemStatus(url, nextState);
                                changed = true;
                            }
                        }
                    }
                } else
                {
                    // Without a bound audio service only the downloaded-flag check runs. Play
                    // states are left as they are, because the current track is unknown.
                    int size = playlist.size();
                    changed = false;
                    for(int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem audioitem = playlist.getItem(i);
                        if(audioitem != null)
                        {
                            String url = audioitem.uri;
                            if(activity.audioCacheService.isItemAvailable(url))
                            {
                                CacheItem cacheitem = activity.audioCacheService.getItem(url);
                                if(cacheitem.downloaded)
                                {
                                    // The flag stays when the file is still usable, and continue
                                    // skips changed = true for that item.
                                    if(networkAllowed && activity.isCachedFileAvailable(cacheitem.fileName))
                                        continue;
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else
                                {
                                    // Only items with DOWNLOADED status but no flag need work
                                    // here. Every other status is left alone.
                                    if(cacheitem.status != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if(networkAllowed && activity.isCachedFileAvailable(cacheitem.fileName))
                                        activity.audioCacheService.setItemFlag(url, true);
                                    else
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed because the raw AsyncTask passes its result as an Object to onPostExecute.
            return Boolean.valueOf(changed);
        }

        @Override
        final protected void onCancelled()
        {
        }

        @Override
        final protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // A cancelled task, a pass without changes or a missing list view skips the redraw, so
            // there is at most one notifyDataSetChanged per pass.
            if(isCancelled() || !changed.booleanValue() || activity.recyclerView == null)
                return;
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if(adapter != null)
                adapter.notifyDataSetChanged();
        }
    }


    /**
     * Static, so every instance of this activity shares the one checker.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Holds the last text given to setTrackTitleText. It is compared with the no_track string to
     * tell whether the placeholder is showing, and it is saved and restored with the instance
     * state.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return value in onStart and again on connect. onStop unbinds only
     * while it is true.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync runs at a time, because startCacheSync starts a new task only after this
     * one has finished.
     */
    private Audio223139.CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. It is read from the dialog in onSaveInstanceState
     * and applied in onPrepareDialog after a restore.
     */
    int trackInfoScrollY;
    /**
     * trackInfoTitle through trackInfoDescription hold the text of the info dialog. fillTrackInfo
     * and the info callbacks fill them, onPrepareDialog shows them, and instance state carries
     * them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null while the progress dialog (id 3) waits,
     * and onCreate treats a restored value as a fetch still to finish.
     */
    AudioItem pendingTrackInfoItem;
    MetadataTask trackInfoTask;
    /**
     * The URI of the last stream that returned no metadata. isNewBadHtml compares against it, so
     * asking again for that stream shows the empty info at once.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays need the playlist manager. The playlist is then loaded,
     * expanded and saved through the manager instead of being built in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 plays as soon as both the service and the playlist are ready. It is
     * cleared after that first attempt.
     */
    private boolean autoPlayPending;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu is built, or when the refresh item was removed. The spinner
     * methods then record progressPending instead.
     */
    private MenuItem refreshItem;
    /**
     * Set when a spinner was asked for before refreshItem existed. onCreateOptionsMenu starts the
     * spinner once the item is there.
     */
    private boolean progressPending;
    /**
     * The refresh menu item is kept only while this is true, which in onCreate follows
     * playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment the info dialog is shown until OK or cancel closes it. onCreate uses a
     * restored true value to bring the dialog back.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheStatus cacheStatus;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the app name used in share text. It stays -1 until onCreate looks it up.
     */
    int appId;
    /**
     * Menu type of a pending set-as-sound request (1 ringtone, 2 notification, 3 alarm), kept
     * across the permission dialogs and screens. -1 means none.
     */
    private int pendingType;
    /**
     * Playlist index that goes with pendingType. Both are reset to -1 together whenever a request
     * ends or is refused.
     */
    private int pendingTrackIndex;
    private PlayerType playerType;
    private Toast toast;
    /**
     * activeColor and accentColor start as 0xdfffffff, white with alpha 0xdf, and applyThemeColors
     * replaces them.
     */
    private int activeColor;
    private int accentColor;
    /**
     * serviceBound becomes true on connect. serviceBinding becomes true as soon as bindService is
     * called. Together they keep onStart and playTrackAt from binding twice, and onStop resets
     * both.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * These four flags decide which context menu entries appear and which selections act. The
     * constructor sets all of them to true.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean showShareAction;
    private boolean blinkVisible;
    /**
     * Created by the no-argument Handler constructor on the thread that builds the activity, so
     * posted runnables run on the main looper.
     */
    private final Handler mainHandler;
    private int displayRotation;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. -1 means none, and it is
     * reset to -1 after one attempt to play it.
     */
    private int autoPlayTrack;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    // Blinks the elapsed time while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        public final void run()
        {
            if(currentTimeView != null)
            {
                TextView textview = currentTimeView;
                int visibility;
                // INVISIBLE (4), not GONE, keeps the time's space in the layout, so the controls
                // don't shift on each blink.
                if(blinkVisible)
                    visibility = 0;
                else
                    visibility = 4;
                textview.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Updates the seek bar and time once per second while the service plays.
     */
    private Runnable seekBarUpdater;

    /**
     * Sets the defaults that the lifecycle methods rely on (-1 for "none" in appId, the pending
     * request and autoPlayTrack) and builds the two service connections and the seek bar updater.
     */
    public Audio223139()
    {
        appId = -1;
        pendingType = -1;
        pendingTrackIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        activeColor = 0xdfffffff;
        accentColor = 0xdfffffff;
        serviceBound = false;
        serviceBinding = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        showShareAction = true;
        blinkVisible = false;
        mainHandler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
        audioServiceConnection = new ServiceConnection() {

            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                // serviceRef.get() can give null, and the checks that follow allow for a null
                // service.
                audioService = (AudioService)((ServiceBinder)ibinder).serviceRef.get();
                serviceBound = true;
                refreshPlayerUi();
                if(audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
                    startBlink();
                if(playlist != null && audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service playlist with no items counts as none, so it is replaced with
                    // ours.
                    if(servicePlaylist != null && servicePlaylist.size() != 0)
                    {
                        if(playlist.matches(servicePlaylist))
                        {
                            // The service's own object is adopted, so the current index and player
                            // state shown here are the ones the service uses.
                            playlist = servicePlaylist;
                            audioService.errorCount = 0;
                            audioService.setResumePending(false);
                            PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if(playlistadapter != null)
                                playlistadapter.setPlaylist(servicePlaylist);
                        }
                    } else
                    {
                        // A service that holds a non-matching playlist is left alone. Only a
                        // service with no or an empty playlist is handed ours.
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                        audioService.setResumePending(false);
                    }
                    // An explicit track from the intent wins over autoPlayPending. Both are
                    // cleared so that autoplay happens once per launch.
                    if(autoPlayTrack >= 0)
                    {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else
                    if(autoPlayPending)
                    {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
                updateModeIndicators();
            }

            public final void onServiceDisconnected(ComponentName componentname)
            {
                // Only the flag is cleared. audioService keeps its last reference, and
                // serviceBinding stays true until onStop, so onStart does not bind again
                // meanwhile.
                serviceBound = false;
            }
        };
        cacheServiceConnection = new ServiceConnection() {

            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).serviceRef.get();
                cacheBound = true;
                // The sync is started only after the current cache file is set and the
                // activity-named file has been merged.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeAndDeleteFile("Audio223139_cache.dat");
                startCacheSync();
            }

            public final void onServiceDisconnected(ComponentName componentname)
            {
                cacheBound = false;
                // cacheStatus is dropped with the binding. audioCacheService keeps its reference,
                // but cacheBound false stops onStop from unbinding.
                cacheStatus = null;
            }
        };
        seekBarUpdater = new Runnable() {

            public final void run()
            {
                // Once onDestroy nulls audioService, the loop ends without rescheduling.
                if(audioService == null)
                    return;
                if(seekBar != null)
                {
                    int seekPosition = audioService.getCurrentPosition();
                    if(seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else
                    {
                        // getCurrentPosition gave -1 here. ProgressBar clamps progress into its
                        // range, so the bar shows the start and the text reads 0:00.
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    // Reschedules only while playing. A pause ends the loop, and refreshPlayerUi
                    // starts it again.
                    if(audioService.isPlaying())
                        seekBar.postDelayed(this, 1000L);
                }
            }
        };
    }

    /**
     * Builds share text for an item, wrapped in the listening_to string. With title T, artist A,
     * album B and year Y it gives "T (A, B, Y)". With only B and Y it gives "T (B, Y)", and with
     * none just "T". Web URLs get a space and the URI appended. Without a title the URI alone is
     * used, and with neither the text stays empty, so the callers fall back to the app name.
     */
    private String buildNowPlayingText(AudioItem audioitem)
    {
        String text = "";
        if(audioitem != null)
        {
            String title = audioitem.title;
            if(title != null && title.length() > 0)
            {
                String artist = audioitem.artist;
                String album = audioitem.album;
                String year = audioitem.year;
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                if(artist != null && artist.length() > 0)
                    hasArtist = true;
                else
                    hasArtist = false;
                if(album != null && album.length() > 0)
                    hasAlbum = true;
                else
                    hasAlbum = false;
                if(year != null && year.length() > 0)
                    hasYear = true;
                else
                    hasYear = false;
                if(hasArtist || hasAlbum || hasYear)
                {
                    // Example with only artist A and year Y: "T (" becomes "T (A", then "T (A, Y",
                    // then "T (A, Y)". A comma comes only before the second and third parts.
                    title = (new StringBuilder()).append(title).append(" (").toString();
                    if(hasArtist)
                    {
                        title = (new StringBuilder()).append(title).append(artist).toString();
                        if(hasAlbum)
                            title = (new StringBuilder()).append(title).append(", ").append(album).toString();
                        if(hasYear)
                            title = (new StringBuilder()).append(title).append(", ").append(year).toString();
                    } else
                    if(hasAlbum)
                    {
                        title = (new StringBuilder()).append(title).append(album).toString();
                        if(hasYear)
                            title = (new StringBuilder()).append(title).append(", ").append(year).toString();
                    } else
                    if(hasYear)
                        title = (new StringBuilder()).append(title).append(year).toString();
                    title = (new StringBuilder()).append(title).append(")").toString();
                }
                text = title;
                // For a remote item the URI is appended, so the shared text points at the stream.
                // Local files add nothing here.
                if(audioitem.isRemote())
                {
                    if(text.length() > 0)
                        text = (new StringBuilder()).append(text).append(" ").toString();
                    text = (new StringBuilder()).append(text).append(audioitem.uri).toString();
                }
            } else
            {
                String uri = audioitem.uri;
                if(uri != null && uri.length() > 0)
                    text = audioitem.uri;
            }
        }
        // The listening_to string wraps the text. An empty text returns "", never a wrapped empty
        // string.
        return text.length() > 0 ? getString(R.string.listening_to, new Object[] {
            text
        }) : "";
    }

    /**
     * Asks for WRITE_EXTERNAL_STORAGE before setting a track as a sound. The menu type (1, 2, 3)
     * doubles as the permission request code, so onRequestPermissionsResult can finish the request
     * with pendingTrackIndex. When the permission is already granted, the sound is set at once and
     * the pending values cleared.
     */
    private void requestSetAsPermission(int type, int trackIndex)
    {
        pendingType = type;
        pendingTrackIndex = trackIndex;
        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs when the permission is
        // missing.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    public final void onClick(DialogInterface dialoginterface, int which)
                    {
                        switch(which)
                        {
                        // -1 is DialogInterface.BUTTON_POSITIVE. Any other button clears the
                        // pending request, since the same listener serves OK and Cancel.
                        case -1:
                            ActivityCompat.requestPermissions(Audio223139.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, pendingType);
                            return;

                        default:
                            pendingType = -1;
                            pendingTrackIndex = -1;
                            return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    public final void onCancel(DialogInterface dialoginterface)
                    {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] {
                "android.permission.WRITE_EXTERNAL_STORAGE"
            }, type);
            return;
        }
        // Maps menu types to sound types. Example: the alarm menu type 3 calls
        // setTrackAsSound(index, 4), while 1 and 2 pass through unchanged.
        switch(type)
        {
        case 1:
            setTrackAsSound(trackIndex, 1);
            break;

        case 2:
            setTrackAsSound(trackIndex, 2);
            break;

        case 3:
            setTrackAsSound(trackIndex, 4);
            break;

        default:
            break;
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * maxAgeMillis is the maximum age passed to the playlist manager. Callers pass 86400000
     * (24 × 60 × 60 × 1000, one day) or 0.
     */
    private void startPlaylistLoad(long maxAgeMillis)
    {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
        // PlaylistManagerReceiver handles.
        Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223139.PlaylistManager.action.LOAD", null, this, Audio223139_PlaylistManager.class);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", "Audio223139_playlist.json");
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Only the TrackInfo2.empty() instance itself counts as no info, since it is compared by
     * identity. Artist, album and year are cleared, so onPrepareDialog hides those sections
     * for a stream (file tags come through Audio223139TrackInfoCallback).
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info)
    {
        String streamInfo;
        if(info != null && info != TrackInfo2.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            if(info.getSongTitle().length() > 0)
                trackInfoTitle = (new StringBuilder()).append(item.title).append(lineSeparator).append(lineSeparator).append(info.getSongTitle()).toString();
            else
                trackInfoTitle = item.title;
            int statusResId;
            // Any nonzero streamStatus shows the online text, and 0 shows the offline text.
            if(info.streamStatus != 0)
                statusResId = R.string.metadata_status_online;
            else
                statusResId = R.string.metadata_status_offline;
            streamInfo = (new StringBuilder()).append(getString(statusResId)).append(lineSeparator).append(getString(R.string.metadata_current_listeners, new Object[] {
                Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)
            })).append(lineSeparator).append(getString(R.string.metadata_peak_listeners, new Object[] {
                Integer.valueOf(info.peakListeners)
            })).append(lineSeparator).append(getString(R.string.metadata_max_listeners, new Object[] {
                Integer.valueOf(info.maxListeners)
            })).append(lineSeparator).append(getString(R.string.metadata_bitrate, new Object[] {
                Integer.valueOf(info.bitrate)
            })).toString();
        } else
        {
            trackInfoTitle = item.title;
            streamInfo = "";
            // The stream gave nothing, so it isn't asked again.
            lastBadHtml = item.uri;
        }
        trackInfoShoutcast = streamInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once. The posted runnable then, on the main thread, removes the
     * progress dialog (3) and shows the info dialog (2), reset to the top by trackInfoScrollY = 0.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if(mainHandler != null)
            mainHandler.post(new Runnable() {

                public final void run()
                {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
    }

    /**
     * Sequential mode shows the shuffle icon in the accent color, shuffle mode in the active
     * color. Any other value resets to the sequential look and returns before the shared color
     * line.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shufflemode)
    {
        ImageButton imagebutton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(imagebutton != null)
        {
            int color;
            switch(shufflemode)
            {
            case SEQUENTIAL:
                imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = accentColor;
                break;

            case SHUFFLE:
                color = activeColor;
                break;

            default:
                imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imagebutton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            imagebutton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's. The service's list is shuffled
     * again only when it isn't found to have the same tracks as the local list. The choice is
     * saved under PLAYLIST_MODE, where getSavedShuffleMode reads it, and a non-empty message is
     * toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode shufflemode, String message)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = shufflemode;
            if(shufflemode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist;
        if(audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shufflemode;
            if(shufflemode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.sameTracks(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(shufflemode);
        SharedPreferences sharedpreferences = getPrefs();
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                // commit writes synchronously, so the next getShuffleModeOrDefault call already
                // sees the new mode.
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Repeat off and repeat all share the plain repeat icon and differ by color. Repeat one uses
     * its own icon in the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatmode)
    {
        ImageView imageview = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageview != null)
        {
            int color;
            switch(repeatmode)
            {
            case OFF:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = accentColor;
                break;

            case ONE_TRACK:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;

            case ALL_TRACKS:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;

            default:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            imageview.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode through setRepeatMode even when it holds another playlist. The
     * local playlist field and the REPEAT_MODE preference are updated as well.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String message)
    {
        if(audioService != null)
            audioService.setRepeatMode(repeatmode);
        if(playlist != null)
            playlist.repeatMode = repeatmode;
        updateRepeatIndicator(repeatmode);
        SharedPreferences sharedpreferences = getPrefs();
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button value. Back or an
     * outside tap goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener)
    {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * The pause button shows only when playing is true and the service holds this activity's
     * playlist. Otherwise play shows. GONE (8) removes the hidden button from the layout, so the
     * other one takes its place.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause;
        if(playing && isCurrentPlaylistPlaying())
            showPause = true;
        else
            showPause = false;
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
        {
            if(showPause)
                playButton.setVisibility(8);
            else
                playButton.setVisibility(0);
        }
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
        {
            if(showPause)
            {
                pauseButton.setVisibility(0);
                return;
            }
            pauseButton.setVisibility(8);
        }
    }

    /**
     * Resolves the cache file name through the cache service. A null or empty name, or no bound
     * service, counts as not available.
     */
    private boolean isCachedFileAvailable(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0 && (new File(audioCacheService.getItemPath(path))).exists();
    }

    /**
     * Runs a cache sync once both the cache service and the playlist are there, unless one is
     * still running.
     */
    private void startCacheSync()
    {
        if(audioCacheService != null && playlist != null && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED))
        {
            cacheSyncTask = new CacheSyncTask();
            // Set before execute, because doInBackground reads the activity's fields through it.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute(new Object[0]);
        }
    }

    /**
     * A null URI returns false, so onPrepareDialog shows the empty info instead of starting a
     * fetch.
     */
    private boolean isNewBadHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Stores the request, then on OK opens the system screen for this package's write-settings
     * grant with request code 50. onActivityResult goes on from there.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex)
    {
        pendingType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            public final void onClick(DialogInterface dialoginterface, int which)
            {
                switch(which)
                {
                case -1:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.ZenbeRel.QiroaahMummarLengkap"));
                    startActivityForResult(intent, 50);
                    return;

                default:
                    pendingType = -1;
                    pendingTrackIndex = -1;
                    return;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            public final void onCancel(DialogInterface dialoginterface)
            {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Hands the given playlist to the audio service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if(audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                // Called before isSame and matches, which are both used below.
                Playlist.prepareComparison();
                // Both callers set the playlist field to newPlaylist first, so in the shown code
                // this compares the service's list with the new one.
                if(!servicePlaylist.isSame(playlist))
                {
                    // A service playing an unrelated playlist keeps it. The method returns without
                    // calling setPlaylist.
                    if(!servicePlaylist.matches(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    // When the service's index doesn't point at its current item, the item is
                    // looked up in the new list, first by identity and then by URI. Example: the
                    // playing track was at 3 and sits at 5 in the new list, so the index becomes
                    // 5.
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem audioitem = audioService.getCurrentItem();
                        if(audioitem != null)
                        {
                            index = newPlaylist.indexOf(audioitem);
                            if(index == -1)
                                index = newPlaylist.indexOfUri(audioitem.uri);
                        } else
                        {
                            index = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The player state is copied in every case where the service had a playlist, so
                // rows show the right playing or paused state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    private void showToast(String message)
    {
        if(message != null && message.length() > 0)
        {
            // One Toast (duration 0, LENGTH_SHORT) is reused, so a new message replaces the old
            // text instead of queueing behind it.
            if(toast == null)
                toast = Toast.makeText(this, "", 0);
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * color is an ARGB color, or -1 to take the contrast color of the toolbar theme. If the theme
     * attribute resolves to 0, activeColor keeps its value. The accent color blends the toolbar
     * theme with activeColor. Shuffle and repeat use the accent color, the other controls the
     * active color.
     */
    private void applyThemeColors(int color)
    {
        if(color == -1)
        {
            int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if(toolbarThemeResId != 0)
            {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeResId));
                activeColor = color;
            }
        } else
        {
            activeColor = color;
        }
        // The accent color starts equal to the active color and is replaced only when the toolbar
        // theme attribute resolves.
        accentColor = activeColor;
        int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if(toolbarThemeResId != 0)
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeResId), activeColor);
        ImageView playButtonImage = (ImageView)findViewById(R.id.play);
        if(playButtonImage != null)
            playButtonImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButtonImage = (ImageView)findViewById(R.id.pause);
        if(pauseButtonImage != null)
            pauseButtonImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if(titleText != null)
            titleText.setTextColor(activeColor);
        TextView timeText = (TextView)findViewById(R.id.time_current);
        if(timeText != null)
            timeText.setTextColor(activeColor);
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if(prevButton != null)
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if(nextButton != null)
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
            shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
            repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if(totalTimeText != null)
            totalTimeText.setTextColor(activeColor);
    }

    /**
     * type is a sound type: 1 ringtone, 2 notification, 4 alarm. Checks run in order: external
     * storage, playlist, valid index, not a live stream, and phone hardware for ringtones. Each
     * failure ends with a long toast (1 is Toast.LENGTH_LONG), and the work itself goes to
     * SetRingtoneService.
     */
    private void setTrackAsSound(int position, int type)
    {
        if(isExternalStorageMounted())
        {
            if(playlist != null)
            {
                AudioItem item;
                if(playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                else
                    item = null;
                if(item != null)
                {
                    if(item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
                            getSoundTypeLabel(type)
                        }), 1).show();
                        return;
                    }
                    // Only ringtones need telephony. Notification and alarm sounds pass this check
                    // on devices without a phone.
                    if(!hasPhoneHardware() && type == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
            getSoundTypeLabel(type)
        }), 1).show();
    }

    private void setTotalTimeText(String totalTime)
    {
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    /**
     * Sets the playlist's current index, then starts the track through the service. It needs an
     * adapter item at the position and a bound service. When the service isn't bound, the same
     * intent is used to bind, and onServiceConnected refreshes the UI.
     */
    private void playTrackAt(int position)
    {
        if(playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
        // Playback needs an adapter item at position and a bound service.
        if((playlistadapter != null ? playlistadapter.getItem(position) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setResumePending(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", position);
            startService(intent);
            // With the view reference cleared, refreshPlayerUi takes the title from the service
            // and looks the view up again.
            trackTitleView = null;
            if(!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, 1);
                return;
            }
            refreshPlayerUi();
        }
    }

    private void setCurrentTimeText(String currentTime)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    /**
     * Returns "audio_event", since "Audio" is lowercased before the suffix is added.
     */
    private static String getEventName()
    {
        return (new StringBuilder()).append("Audio".toLowerCase()).append("_event").toString();
    }

    /**
     * Takes a sound type, not a menu type: 4 alarm, 1 ringtone, 2 notification. Any other value
     * throws, for example 3 gives "Invalid type: 3".
     */
    private String getSoundTypeLabel(int type)
    {
        int labelResId;
        if(type != 4)
        {
            switch(type)
            {
            case 1:
                labelResId = R.string.ringtone;
                break;

            case 2:
                labelResId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else
        {
            labelResId = R.string.alarm_sound;
        }
        return getString(labelResId);
    }

    private void setTrackTitleText(String title)
    {
        // statusText is updated even when the view can't be found, so the placeholder checks and
        // saved state stay in step with what was asked for.
        statusText = title;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Puts a playlist holding only the name, source, modes and activity class into the manager's
     * current slot, then asks the manager to expand it from the four resource arrays and save
     * afterwards. The outcome arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223139.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio223139_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
        playlistbuilder.name = "Audio223139/playlist_23";
        playlistbuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistbuilder.shuffleMode = getShuffleModeOrDefault();
        playlistbuilder.repeatMode = getRepeatModeOrDefault();
        playlistbuilder.activityClassName = getClass().getName();
        Audio223139_PlaylistManager.setCurrentPlaylist(playlistbuilder.build());
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio223139_track_files);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio223139_track_titles);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio223139_track_descriptions);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio223139_track_types);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", "Audio223139_playlist.json");
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call and then only swaps in the playlist. It restores the
     * saved scroll position and starts a cache sync, then handles any pending autoplay.
     */
    private void refreshPlaylistAdapter()
    {
        if(recyclerView == null)
            return;
        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio223139));
        } else
        {
            PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(playlistadapter != null)
                playlistadapter.setPlaylist(playlist);
        }
        restoreListPosition();
        startCacheSync();
        if(playlist != null && audioService != null)
        {
            if(autoPlayTrack >= 0)
            {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                // && binds first: this plays when the service is stopped, or when it is paused on
                // a different playlist. Example: the service is paused on this same list, so the
                // request is dropped and the pause is kept.
                if(audioService.isStopped() || audioService.isPaused() && !sameList)
                    playTrackAt(autoPlayTrack);
                // Cleared even when nothing was played, so a later refresh doesn't replay the
                // launch request.
                autoPlayTrack = -1;
            } else
            {
                if(!autoPlayPending)
                    return;
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !sameList)
                    playTrackAt(0);
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs()
    {
        // Modes live in this named file. List position and player state go to getPreferences(0), a
        // separate per-activity file.
        return getSharedPreferences("com.ZenbeRel.QiroaahMummarLengkap.AudioActivity", 0);
    }

    private Playlist.RepeatMode getRepeatModeOrDefault()
    {
        // getString supplies OFF as its default, so the fallbacks below apply only when getPrefs
        // returns null.
        Playlist.RepeatMode repeatmode = getSavedRepeatMode();
        if(repeatmode == null)
        {
            if(playlist != null)
                repeatmode = playlist.repeatMode;
            else
            if(audioService != null)
                repeatmode = audioService.getRepeatMode();
            else
                repeatmode = Playlist.RepeatMode.OFF;
        }
        return repeatmode;
    }

    private Playlist.ShuffleMode getShuffleModeOrDefault()
    {
        Playlist.ShuffleMode shufflemode = getSavedShuffleMode();
        if(shufflemode == null)
        {
            if(playlist != null)
                shufflemode = playlist.shuffleMode;
            else
            if(audioService != null)
                shufflemode = audioService.getShuffleMode();
            else
                shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shufflemode;
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences sharedpreferences = getPrefs();
        // valueOf throws if the stored string isn't a RepeatMode name.
        return sharedpreferences != null ? Playlist.RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        SharedPreferences sharedpreferences = getPrefs();
        // valueOf throws if the stored string isn't a ShuffleMode name, and SEQUENTIAL is used
        // when the key is absent.
        return sharedpreferences != null ? Playlist.ShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private void restoreListPosition()
    {
        SharedPreferences sharedpreferences = getPreferences(0);
        if(sharedpreferences != null)
        {
            // Defaults to 0, the top of the list, on the first run.
            int listIndex = sharedpreferences.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListPosition()
    {
        if(layoutManager != null)
        {
            // Returns -1 (RecyclerView.NO_POSITION) when no row is fully visible, which is stored
            // as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1)
                listIndex = 0;
            SharedPreferences sharedpreferences = getPreferences(0);
            if(sharedpreferences != null)
            {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetSeekBar()
    {
        if(seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Compares playlists only and ignores playback state, so a paused or stopped service holding a
     * matching list still counts.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // From API 23, changing system sound settings needs the WRITE_SETTINGS grant. Below that
        // it is always allowed.
        if(Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    private boolean hasPhoneHardware()
    {
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService("phone");
        // A missing TelephonyManager counts as a phone. Phone type 0 (PHONE_TYPE_NONE) means no
        // phone.
        return telephonymanager == null || telephonymanager.getPhoneType() != 0;
    }

    private void startBlink()
    {
        if(blinker != null)
            blinker.start();
    }

    private static boolean isExternalStorageMounted()
    {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise progressPending is
     * set so onCreateOptionsMenu starts it later.
     */
    private void startRefreshSpinner()
    {
        boolean pending;
        if(refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else
        {
            pending = true;
        }
        progressPending = pending;
    }

    private void stopRefreshSpinner()
    {
        if(refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        progressPending = false;
    }

    /**
     * Looks up the seek bar again on each call, because onStop drops the reference. When the
     * service holds this playlist, the bar, times, title and buttons follow the service. Otherwise
     * the controls fall back to a disabled 0:00 state with the no_track title.
     */
    private void refreshPlayerUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar == null)
            return;
        if(audioService != null && isCurrentPlaylistPlaying())
        {
            seekBar.setEnabled(true);
            if(audioService.isPrepared())
            {
                seekBar.setMax(audioService.getDuration());
                // The service's title replaces the current one only when no title or the
                // placeholder is showing, so an error message set by the receiver stays.
                if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitleText(audioService.getNowPlayingText());
                int seekPosition = audioService.getCurrentPosition();
                String currentTime;
                if(seekPosition != -1)
                {
                    seekBar.setProgress(seekPosition);
                    currentTime = TimeFormatter.format(seekPosition);
                } else
                {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                setCurrentTimeText(currentTime);
                // -1 from getDuration shows 0:00, while setMax above still received that value.
                int duration = audioService.getDuration();
                String totalTime;
                if(duration != -1)
                    totalTime = TimeFormatter.format(duration);
                else
                    totalTime = "0:00";
                setTotalTimeText(totalTime);
                if(audioService.isPlaying())
                    seekBar.postDelayed(seekBarUpdater, 1000L);
            } else
            {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
                {
                    // fromUser filters out programmatic setProgress calls, so position updates
                    // never seek. Dragging while another list plays only moves the shown time.
                    if(fromUser && audioService != null)
                    {
                        if(isCurrentPlaylistPlaying())
                            audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                public final void onStartTrackingTouch(SeekBar seekbar)
                {
                }

                public final void onStopTrackingTouch(SeekBar seekbar)
                {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitleText(getString(R.string.no_track));
        stopBlink();
        // Rows are rebound so that no row keeps a playing indicator.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if(adapter != null)
            adapter.notifyDataSetChanged();
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223139.PlaylistManager.action.SAVE", null, this, Audio223139_PlaylistManager.class);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", "Audio223139_playlist.json");
        // The manager takes the playlist from its static slot, which has to be set before the SAVE
        // intent starts.
        Audio223139_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleModeOrDefault());
        updateRepeatIndicator(getRepeatModeOrDefault());
    }

    /**
     * Making the view VISIBLE afterwards means a blink can't leave the time hidden. The call has
     * no effect until currentTimeView has been looked up.
     */
    private void stopBlink()
    {
        if(blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(0);
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions are ignored before playTrackAt sets the playlist index.
        if(position < 0)
            return;
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu contextmenu, int position)
    {
        if(playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioitem = playlist.getItem(position);
            if(audioitem != null)
            {
                contextmenu.setHeaderTitle(audioitem.title);
                contextmenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
            {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneEnabled && hasPhoneHardware())
                contextmenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if(notificationEnabled)
                contextmenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if(alarmEnabled)
                contextmenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if(shareEnabled)
                contextmenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio223139_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Passes the fixed "material" value to the shared checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // 50 is the request code used to open the write-settings screen. When the grant was given,
        // the stored request goes on to the storage permission step, otherwise it is dropped.
        if(requestCode == 50)
        {
            if(canWriteSettings())
            {
                if(pendingType != -1 && pendingTrackIndex != -1)
                    requestSetAsPermission(pendingType, pendingTrackIndex);
            } else
            {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if(view == null)
            return;
        switch(view.getId())
        {
        case R.id.play:
            // Play hands the playlist to the service each time and starts at its current index, or
            // 0 when there is no playlist.
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int currentIndex = 0;
                if(playlist != null)
                    currentIndex = playlist.getCurrentIndex();
                intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

        case R.id.pause:
            if(audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;

        case R.id.stop:
            if(audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;

        // When the service holds this list, previous and next go to the service. Otherwise only
        // the local current index moves and the list redraws, with nothing played.
        case R.id.prev:
            if(isCurrentPlaylistPlaying())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else
            if(playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
            break;

        case R.id.next:
            if(isCurrentPlaylistPlaying())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else
            if(playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
            break;

        case R.id.indicator_shuffle:
            // Shuffle toggles between two states. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
            // back to OFF, with a toast at each step.
            if(getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            break;

        case R.id.indicator_repeat:
            Playlist.RepeatMode repeatmode = getRepeatModeOrDefault();
            switch(repeatmode)
            {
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

        default:
            break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        // The item id is the playlist position set in onCreateContextMenu. -1 marks an item that
        // didn't come from there.
        int itemId = menuitem.getItemId();
        if(itemId == -1)
            return super.onContextItemSelected(menuitem);
        int groupId = menuitem.getGroupId();
        if(groupId == 6)
        {
            if(playlist != null)
            {
                AudioItem item = playlist.getItem(itemId);
                if(item != null)
                {
                    // The item is stored first, because onPrepareDialog for dialog 3 reads it to
                    // start the fetch.
                    pendingTrackInfoItem = item;
                    showDialog(3);
                }
            }
            return true;
        }
        switch(groupId)
        {
        // Each sound type first needs the write-settings grant (API 23 and up), then the storage
        // permission, and only then is the sound set.
        case 1:
            if(ringtoneEnabled)
            {
                if(canWriteSettings())
                    requestSetAsPermission(1, itemId);
                else
                    requestWriteSettingsPermission(1, itemId);
            }
            break;

        case 2:
            if(notificationEnabled)
            {
                if(canWriteSettings())
                    requestSetAsPermission(2, itemId);
                else
                    requestWriteSettingsPermission(2, itemId);
            }
            break;

        case 3:
            if(alarmEnabled)
            {
                if(canWriteSettings())
                    requestSetAsPermission(3, itemId);
                else
                    requestWriteSettingsPermission(3, itemId);
            }
            break;

        case 4:
            if(shareEnabled)
            {
                Intent shareIntent = null;
                if(playlist != null)
                {
                    AudioItem item = playlist.getItem(itemId);
                    if(item != null)
                    {
                        String shareText = buildNowPlayingText(item);
                        // An item that gives no text falls back to "listening to" with the app
                        // name, so the shared text is never empty.
                        if(shareText.length() == 0)
                            shareText = getString(R.string.listening_to, new Object[] {
                                AppNames.getAppName(this, appId)
                            });
                        shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                    } else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
                if(shareIntent != null)
                    startActivity(shareIntent);
            }
            break;

        case 11:
            // Downloads the track and starts playing it once the download is ready.
            if(playlist != null)
            {
                AudioItem item = playlist.getItem(itemId);
                if(item != null && item.isRemote() && !item.type.isLiveStream())
                {
                    // Two codes from RequestCodes.next() keep the play and load PendingIntents
                    // distinct from each other and from earlier ones.
                    int requestCode = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String title = item.title;
                    Intent playIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
                    if(currentPlaylist != null)
                        playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_ID", currentPlaylist.id);
                    playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio223139_PlaylistManager.getActionPrefix());
                    if(title != null && !title.isEmpty())
                        playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TITLE", title);
                    Intent loadIntent = Audio223139_PlaylistManager.createLoadIntent(this, "Audio223139_playlist.json");
                    playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent pendingintent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if(pendingintent != null)
                    {
                        // A bound cache service gets the play PendingIntent directly. Otherwise a
                        // DOWNLOAD intent with AUTOPLAY true starts the service with the same
                        // PendingIntent.
                        if(audioCacheService != null)
                        {
                            audioCacheService.downloadItem(item.uri, false, true, pendingintent);
                        } else
                        {
                            Intent downloadIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY_INTENT", pendingintent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    } else
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                    }
                }
            }
            break;

        case 12:
            if(playlist != null)
            {
                AudioItem item = playlist.getItem(itemId);
                if(item != null && item.isRemote() && !item.type.isLiveStream())
                {
                    // Downloads without autoplay, through the bound service or a DOWNLOAD start
                    // intent when none is bound. Local files and live streams are skipped.
                    if(audioCacheService == null)
                    {
                        Intent downloadIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    } else
                    {
                        audioCacheService.download(item.uri);
                    }
                }
            }
            break;

        case 13:
            // Cancelling needs a bound cache service. Without one the selection does nothing.
            if(playlist != null && audioCacheService != null)
            {
                AudioItem item = playlist.getItem(itemId);
                if(item != null)
                    audioCacheService.cancelDownload(item.uri);
            }
            break;

        case 14:
        case 15:
            playTrackAt(itemId);
            getEventName();
            getActivityTitleForAnalytics();
            break;

        case 16:
            // Pause and stop act only when the service holds this playlist and the index is valid,
            // so no other playback is affected.
            if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(itemId))
            {
                audioService.errorCount = 0;
                audioService.setResumePending(false);
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
            break;

        case 17:
            if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(itemId))
            {
                audioService.errorCount = 0;
                audioService.setResumePending(false);
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            break;

        case 18:
            if(audioService != null && playlist != null)
            {
                boolean changed = false;
                // Restarting rewinds the player only when this list is playing. The stored
                // progress is reset in both branches whenever the cache service is bound.
                if(playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(itemId))
                {
                    audioService.errorCount = 0;
                    audioService.setResumePending(false);
                    audioService.seekTo(0);
                    if(audioCacheService != null)
                        audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                    changed = true;
                } else
                if(audioCacheService != null)
                {
                    audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                    changed = true;
                }
                if(changed)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;

        case 19:
            if(playlist != null)
            {
                AudioItem item = playlist.getItem(itemId);
                if(item != null)
                {
                    // Deletes the cached copy through the bound service, or with a DELETE start
                    // intent when none is bound.
                    if(audioCacheService == null)
                    {
                        Intent deleteIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                    } else
                    {
                        audioCacheService.deleteItem(item.uri);
                    }
                }
            }
            break;

        default:
            // Groups not handled here go to the superclass. Every handled group returns true, even
            // when its guards skipped the action.
            return super.onContextItemSelected(menuitem);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio223139_activity_title);
        ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);
        if(viewstub != null)
        {
            viewstub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, which lets the inflated layout keep its own id.
            viewstub.setInflatedId(-1);
            if(viewstub.inflate() == null)
                viewstub.setVisibility(8);
        }
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
            repeatButton.setOnClickListener(this);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // recyclerView is used without a null check, so the layout must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if(appId == -1)
            appId = AppNames.getAppNameResId(this);
        boolean needTrackInfoUpdate;
        if(bundle != null)
        {
            // Becomes true when the track info dialog was open, or when its data was still
            // being fetched, at save time.
            needTrackInfoUpdate = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = needTrackInfoUpdate;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if(pendingTrackInfoItem != null)
                needTrackInfoUpdate = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if(statusText != null)
                setTrackTitleText(statusText);
            progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else
        {
            needTrackInfoUpdate = false;
        }
        Intent intent = getIntent();
        // Intent extras are read only on first creation, so a rotation doesn't trigger autoplay
        // again.
        if(intent != null && bundle == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        if(!Audio223139_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio223139_track_types, R.array.Audio223139_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;
                // A one-day maximum age for a normal start, 0 when track info is being restored.
                startPlaylistLoad(!showingTrackInfo && !needTrackInfoUpdate ? 86400000L : 0L);
            } else
            {
                Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
                playlistbuilder.name = "Audio223139/playlist_23";
                Playlist.PlaylistBuilder filledBuilder = playlistbuilder.fromResources(this, R.array.Audio223139_track_files, R.array.Audio223139_track_titles, R.array.Audio223139_track_descriptions, R.array.Audio223139_track_types);
                filledBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                filledBuilder.shuffleMode = getShuffleModeOrDefault();
                filledBuilder.repeatMode = getRepeatModeOrDefault();
                filledBuilder.activityClassName = getClass().getName();
                playlist = filledBuilder.build();
                refreshPlaylistAdapter();
            }
        } else
        {
            if(bundle == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio223139_track_types, R.array.Audio223139_track_files);
            if(Audio223139_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        setVolumeControlStream(3);
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if(display != null)
            displayRotation = display.getRotation();
        // -1 derives the colors from the toolbar theme until onToolbarSwatchReady supplies a text
        // color.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch(id)
        {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = (new AlertDialog.Builder(this)).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                public final void onClick(DialogInterface dialoginterface, int which)
                {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                public final void onCancel(DialogInterface dialoginterface)
                {
                    showingTrackInfo = false;
                }
            }).create();
            break;

        case 3:
            ProgressDialog progressdialog = new ProgressDialog(this);
            dialog = progressdialog;
            progressdialog.setMessage(getString(R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                public final void onCancel(DialogInterface dialoginterface)
                {
                    if(trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        // Removing the dialog drops the cached instance, so the next showDialog(3)
                        // builds a new one.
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
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        if(showShareAction)
        {
            MenuItem menuitem = menu.findItem(R.id.share);
            if(menuitem != null)
            {
                menuitem.setShowAsAction(2);
                if(menuitem != null)
                {
                    menuitem.setShowAsAction(2);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        if(needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if(progressPending)
                startRefreshSpinner();
        } else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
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
        // The fetch task is cancelled so that it can't show a dialog on a destroyed activity. The
        // blink stops and the service reference is dropped.
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        if(blinker != null)
            blinker.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean handled;
        switch(menuitem.getItemId())
        {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, 1).show();
            handled = true;
            break;

        case R.id.refresh:
            // The scroll position is saved before expanding, so refreshPlaylistAdapter can restore
            // it when EXPANDED arrives.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.repeat_mode_all:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else
            {
                handled = false;
            }
            break;

        case R.id.repeat_mode_off:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            } else
            {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            } else
            {
                handled = false;
            }
            break;

        case R.id.share:
            String shareText = "";
            // Share text comes from the service when it has a prepared track, else from the
            // playlist's current item, and falls back to the app name.
            if(audioService != null && audioService.isPrepared())
            {
                String nowPlaying = audioService.getNowPlayingText();
                if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    shareText = getString(R.string.listening_to, new Object[] {
                        nowPlaying
                    });
                AudioItem currentItem = audioService.getCurrentItem();
                if(currentItem != null && currentItem.isRemote())
                {
                    if(shareText.length() > 0)
                        shareText = (new StringBuilder()).append(shareText).append(" ").toString();
                    shareText = (new StringBuilder()).append(shareText).append(currentItem.uri).toString();
                }
            } else
            if(playlist != null && playlist.getCurrentIndex() != -1)
            {
                shareText = buildNowPlayingText(playlist.getCurrentItem());
            }
            if(shareText.length() == 0)
                shareText = getString(R.string.listening_to, new Object[] {
                    AppNames.getAppName(this, appId)
                });
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
            startActivity(shareIntent);
            handled = true;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.stop:
            if(audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        // Items left unhandled, shuffle included, still go to the superclass.
        return handled || super.onOptionsItemSelected(menuitem);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The scroll position and player state are saved on every pause, not only when leaving for
        // good.
        saveListPosition();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if(id == 2)
        {
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleText != null)
                {
                    String title;
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                        title = trackInfoTitle;
                    else
                        title = getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(0);
                    if(artistLine != null)
                        artistLine.setVisibility(0);
                    if(artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                } else
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(8);
                    if(artistLine != null)
                        artistLine.setVisibility(8);
                    if(artistText != null)
                        artistText.setVisibility(8);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(0);
                    if(albumLine != null)
                        albumLine.setVisibility(0);
                    if(albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(8);
                    if(albumLine != null)
                        albumLine.setVisibility(8);
                    if(albumText != null)
                        albumText.setVisibility(8);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(0);
                    if(yearLine != null)
                        yearLine.setVisibility(0);
                    if(yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(8);
                    if(yearLine != null)
                        yearLine.setVisibility(8);
                    if(yearText != null)
                        yearText.setVisibility(8);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(0);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(0);
                    if(shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(8);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(8);
                    if(shoutcastText != null)
                        shoutcastText.setVisibility(8);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(0);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(0);
                    if(descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(0);
                        // Posted so that scrollTo runs after the dialog's pending layout pass.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                            scrollView.post(new Runnable() {

                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        return;
                    }
                } else
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(8);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(8);
                    if(descriptionText != null)
                        descriptionText.setVisibility(8);
                }
            }
            return;
        }
        if(id == 3)
        {
            final AudioItem item = pendingTrackInfoItem;
            if(item != null)
            {
                if(item.type.isLiveStream())
                {
                    // A live stream is asked for metadata only when it isn't the stream that
                    // failed last. Otherwise the empty info is shown at once.
                    if(isNewBadHtml(item.uri))
                    {
                        pendingTrackInfoItem = item;
                        MetadataTask2 streaminfotask = new MetadataTask2(new Audio223139MetadataListener(this, item));
                        trackInfoTask = streaminfotask;
                        streaminfotask.execute(new String[] {
                            item.uri
                        });
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                pendingTrackInfoItem = item;
                TrackInfoCallback listener = new Audio223139TrackInfoCallback(this, item);
                // Assets are read through an AssetFileDescriptor, and any other item through its
                // URI with FileMetadataTask.
                if(item.isAsset())
                {
                    AssetInfoTask assetinfotask = new AssetInfoTask(listener);
                    trackInfoTask = assetinfotask;
                    try
                    {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String assetPath;
                        // Example: folder "a" and file "b.mp3" give "a/b.mp3". A null or empty
                        // folder uses the file name alone.
                        if(folder != null && !"".equals(folder))
                            assetPath = (new StringBuilder()).append(folder).append("/").append(fileName).toString();
                        else
                            assetPath = fileName;
                        assetinfotask.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(assetPath)
                        });
                        return;
                    }
                    catch(IOException ioexception)
                    {
                        ioexception.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        // The asset couldn't be opened, so the fetch state is cleared and the
                        // item's info is shown through a posted task instead.
                        if(mainHandler != null)
                            mainHandler.post(new Audio223139ShowTrackInfoTask(this, item));
                        return;
                    }
                }
                FileMetadataTask filemetadatatask = new FileMetadataTask(listener);
                trackInfoTask = filemetadatatask;
                filemetadatatask.execute(new String[] {
                    item.uri
                });
                return;
            }
            // With no item to fetch, the progress dialog is removed and the user told so.
            if(mainHandler != null)
                mainHandler.post(new Audio223139UnableTrackInfoTask(this));
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null)
        {
            SubMenu submenu = shuffleItem.getSubMenu();
            if(submenu != null)
            {
                int id;
                if(getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL)
                    id = R.id.shuffle_mode_off;
                else
                    id = R.id.shuffle_mode_on;
                MenuItem checkedItem = submenu.findItem(id);
                if(checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null)
        {
            SubMenu submenu = repeatItem.getSubMenu();
            if(submenu != null)
            {
                Playlist.RepeatMode repeatmode = getRepeatModeOrDefault();
                int id = R.id.repeat_mode_off;
                switch(repeatmode)
                {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }
                MenuItem checkedItem = submenu.findItem(id);
                if(checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[])
    {
        switch(requestCode)
        {
        case 1:
            if(grantResults.length > 0 && grantResults[0] == 0)
                setTrackAsSound(pendingTrackIndex, 1);
            break;

        case 2:
            if(grantResults.length > 0 && grantResults[0] == 0)
                setTrackAsSound(pendingTrackIndex, 2);
            break;

        case 3:
            if(grantResults.length > 0 && grantResults[0] == 0)
                setTrackAsSound(pendingTrackIndex, 4);
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending request is cleared for every code, granted or not.
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // When expandable, an EXPANDED status expands again, and SAVED reloads with a one-day
        // maximum age. Other statuses do nothing.
        if(playlistExpandable)
        {
            AdHelper.reset();
            PlaylistStatus playliststatus = Audio223139_PlaylistManager.getStatus(this);
            if(playliststatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if(playliststatus == PlaylistStatus.SAVED)
                startPlaylistLoad(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when the activity is retained across a configuration change, and reset in onPause.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if(pendingTrackInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog only while it is showing. Otherwise the last
        // stored value is saved.
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, 1);
        }
        // bindService's return value is stored, so a failed bind leaves cacheBound false and
        // onStop won't unbind.
        if(!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, 1);
        if(audioServiceReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
        }
        if(ringtoneReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_SET");
            intentfilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentfilter);
        }
        if(playlistReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.Audio223139.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223139.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223139.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223139.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223139.PlaylistManager.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, intentfilter);
        }
        refreshPlayerUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if(playlistExpandable && !Audio223139_PlaylistManager.isSaving(this))
            savePlaylist();
        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if(serviceBound || serviceBinding)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if(audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // View references are dropped, and the setters look them up again on next use.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbar, int text)
    {
        // -1 means no toolbar color, and the control bar keeps its background. text still goes to
        // applyThemeColors, where -1 derives the color from the theme.
        if(toolbar != -1)
        {
            toolbarColor = toolbar;
            LinearLayout linearlayout = (LinearLayout)findViewById(R.id.music_controls);
            if(linearlayout != null)
                linearlayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(text);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
}
