/*
 * Lists audio tracks in a RecyclerView and plays them through a bound AudioService, while a bound
 * AudioCacheService tracks downloaded copies. onCreate builds the playlist from the track resource
 * arrays. When those need expanding, Audio223089_PlaylistManager loads or expands it instead, and
 * PlaylistManagerReceiver installs the result as currentPlaylist. onStart binds both services and
 * registers three local receivers, and onStop undoes both, so service updates reach the screen
 * only in between. Commands go to the service as Intents, and AudioServiceReceiver turns its
 * broadcasts into control updates, while CacheSyncTask reconciles cache states in the background.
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

import java.io.File;
import java.io.IOException;

/**
 * Displays a list of audio tracks and optionally plays them in the background.
 */

public class Audio223089 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Reused instance of {@link AndromoActivity.ParentChecker} shared between all versions of this activity to manage the relationship with a parent activity
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Holds the playlist rows and is assigned in onCreate. Later methods call getAdapter() on it
     * directly, so they assume onCreate has already run. Its adapter is a PlaylistAdapter that
     * updatePlaylistView creates once and afterwards only hands new playlists.
     */
    protected RecyclerView recyclerView;
    /**
     * Layout manager for the card list
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Resource id of the app name. onCreate fills it once, while it is still -1, from
     * AppNames.getAppNameResId. The share actions pass it to AppNames.getAppName to build fallback
     * text when no track text is available.
     */
    int appIndex = -1;
    /**
     * The scroll position of the track info dialog, saved to restore state
     */
    int trackInfoScrollY;
    /**
     * The current track's title while showing the track info dialog, saved to restore state
     */
    String trackInfoTitle;
    /**
     * The current track's album while showing the track info dialog, saved to restore state
     */
    String trackInfoAlbum;
    /**
     * The current track's artist while showing the track info dialog, saved to restore state
     */
    String trackInfoArtist;
    /**
     * The current track's year while showing the track info dialog, saved to restore state
     */
    String trackInfoYear;
    /**
     * Live stream info while showing the track info dialog, saved to restore state
     */
    String trackInfoShoutcast;
    /**
     * The current track's description while showing the track info dialog, saved to restore state
     */
    String trackInfoDescription;
    /**
     * Audio item for which metadata has been requested
     */
    AudioItem pendingItem;
    /**
     * Metadata task currently running, if any
     */
    MetadataTask metadataTask;
    /**
     * Uri of the last stream whose status page gave nothing, compared by isNewHtml.
     * It is saved and restored with the instance state.
     */
    volatile String lastBad7Html;
    /**
     * Playlist shown in the list. It is null until onCreate builds it or PlaylistManagerReceiver
     * delivers it, so most methods test it first. The service may hold this same object or a
     * different playlist, and isPlaylistActive compares the two with matches().
     */
    private Playlist currentPlaylist;
    private CacheStatus cacheStatus;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. updateControls
     * and AudioServiceReceiver compare it with the no_track string to decide whether the title may
     * be overwritten. It is also saved across recreation.
     */
    private String statusText;
    /**
     * Toolbar color last reported to onToolbarSwatchReady, which also paints the music controls'
     * background with it. Reports of -1 leave it unchanged.
     */
    private int toolbarColor;
    /**
     * True from showTrackInfo until the track info dialog's OK button or cancel. onPrepareDialog
     * fills the dialog only while it is set. After recreation, onCreate uses it to ask for a saved
     * playlist with a zero maximum age.
     */
    boolean showingTrackInfo;
    /**
     * Whether the track resource arrays need expanding by the playlist manager. When true, the
     * playlist arrives through load or expand broadcasts, is saved in onStop and is reloaded in
     * onRestart. When false, onCreate builds the playlist directly.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are ready. onCreate clears
     * it. onServiceConnected and updatePlaylistView consume it only after checking autoPlayTrack,
     * which takes precedence.
     */
    private boolean playFirstTrack;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in the next onPause.
     */
    private boolean retainingConfig;
    /**
     * Sound request code (1 ringtone, 2 notification, 3 alarm) and track index, carried across
     * permission dialogs and the settings screen. A value of -1 in either field means no request
     * is pending, and every outcome resets both fields.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * A single Toast reused by showToast, so each new message replaces the text of the same Toast
     * instead of creating another one.
     */
    private Toast toast = null;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills its
     * rows, and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Each receiver field is non-null only while its receiver is registered. onStart creates and
     * registers the receiver, and onStop unregisters it and sets the field back to null, which
     * prevents a second registration.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Broadcast receiver for Intents from the playlist manager service
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background reconciliation of cache states. startCacheSync starts a new task only when this
     * is null or FINISHED, and onStop cancels and clears it.
     */
    private Audio223089.CacheSyncTask cacheSyncTask;
    /**
     * Tints for the controls, replaced by applyThemeColor at the end of onCreate and again from
     * onToolbarSwatchReady. Primary marks the transport controls and an active shuffle or repeat
     * mode. Secondary marks inactive modes.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop. playTrackAt
     * binds again only while it is false.
     */
    private boolean serviceConnected = false;
    /**
     * Set when bindService is called, before the connection arrives, so onStart does not bind
     * twice. onStop unbinds when either this flag or serviceConnected is set.
     */
    private boolean serviceBinding = false;
    /**
     * Feature switches for the context menu. Each one decides whether its entry is added in
     * onCreateContextMenu and whether onContextItemSelected acts on it.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true, the share item stays in the options menu as an always-visible toolbar icon. When
     * false, the item is removed.
     */
    private boolean showShareAction = true;
    /**
     * Refresh item of the options menu, kept only while needRefreshAction is set. Expanding its
     * action view is what shows the refresh animation.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the menu existed. onCreateOptionsMenu starts
     * the animation once refreshMenuItem is found, and the flag is saved across recreation.
     */
    private boolean startRefreshWhenReady;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it for expandable playlists,
     * and it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Cached control views, looked up lazily by the setters. onStop clears seekBar and
     * trackTitleView so they are found again, and updateControls re-reads seekBar on every call.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Visibility the blinker applies on its next tick. Each tick flips it, so the current time
     * view blinks while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, which is the main thread. Runnables
     * posted to it from task callbacks therefore touch views and dialogs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching Intent's AutoPlayTrack extra, or -1 when the extra is absent
     * or already used. It is read only on a fresh start, not after recreation, and the first
     * playback attempt clears it.
     */
    private int autoPlayTrack = -1;
    /**
     * Binding to the playback service. On connection it stores the service, then adopts the
     * service's playlist or hands over its own, and finally runs any pending auto-play request.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder wraps a reference to the service. The steps below test audioService
            // before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceConnected = true;
            // Refresh the controls now that the service's state can be read. Until this point they
            // show the no-track state.
            updateControls();
            // Resume the blinking display if paused
            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // A matching service playlist is adopted, so both sides share one object along with
            // its selection and player state. If the service has no playlist or an empty one, it
            // is given ours. A non-empty service playlist that does not match is left in place.
            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Use the service's playlist if it is the same one
                    if (currentPlaylist.matches(servicePlaylist)) {
                        // Replacing currentPlaylist with the service's object means later changes,
                        // such as shuffling, reach both sides at once.
                        currentPlaylist = servicePlaylist;
                        // Every playlist handover in this class resets errorCount and clears the
                        // resume request.
                        audioService.errorCount = 0;
                        audioService.setResumePending(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // No tracks in service's playlist so use the current playlist
                    audioService.setPlaylist(currentPlaylist);
                    audioService.errorCount = 0;
                    audioService.setResumePending(false);
                }
                // Auto-play a track if one was requested
                if (autoPlayTrack >= 0) {
                    // autoPlayTrack wins over playFirstTrack. Both are cleared here, so the
                    // request plays only once even if the service connects again later.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                }
                // Play the first track automatically if appropriate
                else if (playFirstTrack) {
                    playTrackAt(0);
                    playFirstTrack = false;
                }
            }
            // Indicators are redrawn after connecting, because getShuffleMode and getRepeatMode
            // can fall back to the service when no preference is available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here. audioService keeps its last reference until onDestroy
            // or the next connection.
            serviceConnected = false;
        }
    };
    /**
     * Set from the bindService result in onStart and again when the connection arrives, so onStop
     * unbinds whenever a bind was accepted.
     */
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Same binder pattern as the playback service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            // Merge data from the older cache file
            audioCacheService.mergeAndDeleteFile("Audio223089_cache.dat");
            // A sync needs both the cache service and a playlist. This call and the one in
            // updatePlaylistView cover either of them arriving last, and startCacheSync ignores
            // the call while a sync is still running.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clearing cacheBound means onStop will not unbind a connection that is already gone,
            // and the next onStart binds again.
            cacheBound = false;
            cacheStatus = null;
        }
    };
    /**
     * Bound cache service, set in onServiceConnected. Code that finds it null starts
     * AudioCacheService with an Intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * Local broadcasts stay within this process. All three receivers are registered through this
     * manager.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    /**
     * Toggles the current time view on each tick while playback is paused. Paused states start it,
     * and stopBlinking stops it and leaves the view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * A chain of one-second progress updates. Each run posts itself again only while the service
     * is playing, so a pause or stop ends the chain and updateControls later starts a new one.
     */
    private Runnable progressUpdater = new Runnable() {
        // Updates the SeekBar progress by the current playing position
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 is treated as unknown, and the time text then falls back to
                    // 0:00.
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    // Keep updating only while a track is playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };
    /**
     * The type of player to use
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Returns the "listening to" text for an item: its title with any available album, artist and year in parentheses, followed by its URL where appropriate.
     *
     * @param item The AudioItem being inspected
     * @return The "listening to" text for the item
     */
    private String getNowPlayingText(AudioItem item) {
        // Stays empty when item is null or has neither title nor path; only a non-empty result
        // is formatted through listening_to.
        String text = "";
        // Builds the title first, then any metadata in parentheses, then the path for remote
        // items. An item without a title falls back to its path alone.
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // Display the title with available metadata
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only the fields that are present are joined with commas. For example, title Song
                // with album A and artist B gives Song (A, B), and title Song with only artist B
                // gives Song (B). With none of the three fields, the title stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasYear)
                        title += year;
                    title += ")";
                }
                // Remote items get their uri appended after a space, so the shared text points at
                // the stream or file. Local items contribute only the title.
                if (item.isRemote()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            }
            else {
                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // An empty result is returned unformatted, so callers can detect it by its length and
        // substitute the app-name text.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Initiates setting a sound from the current playlist.
     *
     * @param requestCode 1 for a ringtone, 2 for a notification sound or 3 for an alarm sound
     * @param itemIndex   The index of the item of the track in the current playlist
     */
    private void requestSetSound(int requestCode, final int itemIndex) {
        // The pending fields are set first, because the dialog callbacks and
        // onRequestPermissionsResult run later. Those callbacks rely on these fields to know which
        // sound and which track were requested.
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        // Check whether the permission has been granted
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without WRITE_EXTERNAL_STORAGE, the request goes through the system permission flow. The
        // answer arrives in onRequestPermissionsResult under the same code 1, 2 or 3.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Check whether a rationale for the request should be shown to the user
            boolean shouldExplain = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldExplain) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE: {
                                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                // pendingRequestCode doubles as the permission request code, so
                                // onRequestPermissionsResult can map the answer back to the sound
                                // type.
                                ActivityCompat.requestPermissions(Audio223089.this, permissions, pendingRequestCode);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // Request can be made to the user immediately
                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // Same mapping as above: the sound request code is also the permission request
                // code.
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        } else {
            // Already have permission to write
            switch (requestCode) {
                // Codes map to RingtoneManager types: 1 is a ringtone, 2 a notification sound and
                // 3 an alarm sound. Any other code sets nothing but still clears the pending
                // request below.
                case 1: {
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // Clearing here ends the request, since no asynchronous step follows on this path.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Starts the service {@code Audio223089_PlaylistManager} to load the saved playlist.
     *
     * @param maxAgeMilliseconds The maximum age of a saved playlist that may be loaded
     */
    private void startPlaylistLoad(long maxAgeMilliseconds) {
        // The manager loads the saved JSON playlist and answers with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver handles. A not-loaded answer leads to
        // expandPlaylist. Normal starts pass 86400000 ms, which is 24 hours, as the age limit.
        Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223089.PlaylistManager.action.LOAD",
                null, this, Audio223089_PlaylistManager.class);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME",
                "Audio223089_playlist.json");
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Shows the track information for a single item.
     *
     * @param item The item
     * @param info Stream information about the item, or the empty instance if there is none
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Clearing the task and pending item first marks the lookup as finished. The progress
        // dialog's cancel listener then has nothing left to cancel, and onSaveInstanceState stops
        // saving the item.
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            // The dialog work is posted to handler so it runs on the main thread, whichever thread
            // delivered the result.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Hide the "please wait" dialog
                    removeDialog(3);
                    String shoutcast = "";
                    // Stream status is shown only for a real result. TrackInfo2.empty() is
                    // compared by identity and means there is no stream data.
                    if (info != null && info != TrackInfo2.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // When the stream reports a current song, the title becomes the item
                        // title, a blank line, then the song, for example Radio, blank line, Song.
                        // Without a current song, the title is the item title alone.
                        trackInfoTitle = info.getSongTitle().length() > 0
                                ? item.title + newLine + newLine + info.getSongTitle() : item.title;
                        // Build the Shoutcast info
                        int resId = info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        // A streamStatus of 0 reads as offline and any other value as online. The
                        // status line is followed by listener, peak, maximum and bitrate lines,
                        // joined with the platform line separator.
                        shoutcast = getString(resId) + newLine
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Artist, album and year are reset to empty so onPrepareDialog hides those
                    // rows. The scroll offset is reset to the top for the new item.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 3 is removed before dialog 2 is shown, so the wait indicator
                    // disappears before the info appears.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Updates the shuffle button in the activity to show the current shuffle mode.
     *
     * @param shuffleMode The shuffle mode to be shown
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // The button is looked up on each call, so a missing button turns this method into a
        // no-op.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color = secondaryColor;
            // SHUFFLE keeps the current drawable and takes the primary tint. SEQUENTIAL and any
            // other mode restore the plain shuffle icon with the secondary tint.
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    color = secondaryColor;
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                }
                case SHUFFLE: {
                    color = primaryColor;
                    break;
                }
                default: {
                    color = secondaryColor;
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
            // This final tint is what the button shows, replacing any filter set inside the
            // switch.
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the shuffle mode of the current playlist, the service's playlist (if any), and stores a copy in a preference item, then updates the shuffle button.
     *
     * @param shuffleMode The shuffle mode to be set
     * @param toastMessage The message to show in a Toast when the mode is changed; if null or zero-length no Toast is displayed
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // The local playlist is reordered as soon as shuffle turns on. Turning shuffle off only
        // sets the mode field here.
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled separately only when sameTracks reports that
                // it differs from currentPlaylist.
                boolean sameAsCurrent = currentPlaylist != null && servicePlaylist.sameTracks(currentPlaylist);
                if (!sameAsCurrent) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Update the preference value
        SharedPreferences preferences = this.getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // The mode is stored by its enum name under PLAYLIST_MODE, and getSavedShuffleMode
                // reads it back with valueOf, so the stored text must stay a ShuffleMode constant
                // name. commit() writes synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Updates the repeat button in the activity to show the current repeat mode.
     *
     * @param repeatMode The repeat mode to be shown
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // Like the shuffle button, the indicator is looked up on each call, and a missing view
        // turns this method into a no-op.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color = secondaryColor;
            // OFF and unknown modes use the plain repeat icon with the secondary tint. ALL_TRACKS
            // uses the plain icon with the primary tint, and ONE_TRACK uses the repeat-one icon
            // with the primary tint.
            switch (repeatMode) {
                case OFF: {
                    color = secondaryColor;
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                }
                default: {
                    color = secondaryColor;
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
            // Applied last, so it replaces the filters set in the ALL_TRACKS and default branches.
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode of the service, the current playlist, and stores a copy in a preference item, then updates the repeat button.
     *
     * @param repeatMode The repeat mode to be set
     * @param toastMessage The message to show in a Toast when the mode is changed; if null or zero-length no Toast is displayed
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // The service, the local playlist and the preference all receive the mode. Later calls to
        // getRepeatMode, which read the preference first, therefore agree with the service.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        // Update the preference value
        SharedPreferences preferences = this.getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored by enum name under REPEAT_MODE, to be read back by getSavedRepeatMode
                // with valueOf.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shows a dialog to confirm a request to do something.
     *
     * @param message  The message to be displayed
     * @param listener The event handler for the dialog buttons
     * @param cancelListener  The cancel listener to be notified if the user cancels the dialog
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons report to the same listener, which tells them apart by its which argument
        // (BUTTON_POSITIVE for OK). Cancelling the dialog goes to cancelListener instead.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Shows and hides the Play and Pause buttons depending on whether the service is playing audio.
     *
     * @param isPlaying {@code true} if the service is playing; {@code false} if it isn't playing
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // A playing service counts as playing here only if its playlist is this activity's, so
        // playback of another list still shows the Play button.
        isPlaying = isPlaying && isPlaylistActive();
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
     * Compares a String with the last known value of {@code lastBad7Html}.
     *
     * @param html The String to be compared
     * @return {@code true} if it is different from the last known value, otherwise {@code false} if it matches or is null
     */
    private boolean isNewHtml(String html) {
        // A null path counts as not new, so no lookup is started for it.
        boolean result = true;
        if (html == null || html.equals(lastBad7Html)) {
            result = false;
        }
        return result;
    }

    /**
     * Checks whether a file cached by the audio cache service exists.
     *
     * @param fileName The cached file name
     * @return {@code true} if the file exists
     */
    private boolean isCachedFilePresent(String fileName) {
        // Resolves the name through the cache service's item path and checks the disk. Returns
        // false when the service is unbound or the name is null or empty. CacheSyncTask calls this
        // from its background thread.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Runs a cache sync once both the cache service and the playlist are there, unless one is
     * still running.
     */
    private void startCacheSync() {
        // Both the cache service and a playlist must be present. A task that is still PENDING or
        // RUNNING blocks a new one, so overlapping triggers collapse into the task already
        // started.
        if (audioCacheService != null && currentPlaylist != null && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity's fields directly, so this reference must be set before
            // execute().
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Asks the user to open the system settings in order to grant permission to write settings.
     *
     * @param requestCode 1 for a ringtone, 2 for a notification sound or 3 for an alarm sound
     * @param itemIndex   The index of the item in the playlist, which will be used to get the item when the request is granted
     */
    private void requestWriteSettings(int requestCode, int itemIndex) {
        // The request is stored before the dialog appears, because the answer comes back through
        // onActivityResult with code 50. That method reads these fields to resume requestSetSound.
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the system screen for this package's write-settings permission.
                        // Afterwards the grant is rechecked with canWriteSettings rather than
                        // taken from the result code.
                        intent.setData(Uri.parse("package:com.ZenbeRel.QiroaahMummarLengkap"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Updates a loaded playlist with the current playback state and selection of the service's current playlist, then assigns it as the current service playlist.
     *
     * @param playlist A playlist to be made the service's playlist
     */
    private void syncServicePlaylist(Playlist playlist) {
        // Hands a loaded playlist to the service while keeping what the service is doing, by
        // copying its current track and player state onto the new object. If the service holds a
        // playlist that is neither this activity's current one nor a match for the new one, the
        // method returns and leaves it alone.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                // When the service already holds currentPlaylist itself, the selection step is
                // skipped and only the player state is copied.
                if (!servicePlaylist.isSame(currentPlaylist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    // Restore the selection of the service playlist in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service playlist's index is trusted only if it points at the item the
                    // service reports as current. Otherwise that item is searched for in the new
                    // playlist, first as an item and then by its uri. For example, if the service
                    // plays item X, which sits at index 2 of the new list, the index becomes 2.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                // Try again by matching on the path
                                index = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one beyond the new list, leaves the new playlist's own
                    // selection unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the list shows the same playing, paused or stopped
                // marker after the handover.
                playlist.playerState = audioService.getState();
            }
            // Reached when the service had no playlist, or after the checks above passed.
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Shows a short message using an existing instance of the {@code Toast} class, creating one if necessary.
     *
     * @param msg The message to be displayed
     */
    private void showToast(String msg) {
        // Null or empty messages are ignored.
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
     * Determines the primary and secondary colors of the controls from a color, or from the toolbar theme if the color is -1, and applies them.
     *
     * @param color A color to be used, or -1 for the theme's color
     */
    private void applyThemeColor(int color) {
        // With -1, the primary color becomes the toolbar theme's primary text color. If the theme
        // attribute is absent, primaryColor keeps its previous value.
        if (color == -1) {
            // Get the color from the toolbar theme
            int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, resId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        // Secondary defaults to primary, and is derived from primary through the toolbar theme
        // when one exists.
        secondaryColor = primaryColor;
        int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, resId), primaryColor);
        }
        // Play, pause, prev, next, the title and both time views take the primary color. The
        // shuffle and repeat indicators take the secondary color until their update methods retint
        // them.
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Sets an item from the current playlist as a sound on the device.
     *
     * @param itemIndex The index of the current playlist item to set as a sound
     * @param type      One of the {@code RingtoneManager} values {@code TYPE_RINGTONE}, {@code TYPE_NOTIFICATION}, or {@code TYPE_ALARM}
     */
    private void setItemAsSound(int itemIndex, int type) {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // and telephony for ringtones. The first failure shows a long toast and stops. On success,
        // the item, folder and type go to SetRingtoneService.
        if (isExternalStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem item = null;
                // An invalid index leaves item null, which ends in the could-not-get-item toast.
                if (currentPlaylist.isValidIndex(itemIndex)) {
                    item = currentPlaylist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Can't set a live stream as a sound
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Ringtones can't be set on a device without telephony
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Start the service to set the track as a sound
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The folder is passed along because item paths may be relative to
                    // currentPlaylist.folder, as in the asset lookup in onPrepareDialog.
                    intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_FOLDER",
                            currentPlaylist.folder);
                    intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                // Could not determine track to set as sound
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            // Could not determine playlist to set track as sound
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // No external storage to save the sound to
        String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Updates the total time view in the media controls.
     *
     * @param text The time text to be shown
     */
    private void setTotalTimeText(String text) {
        // The view is looked up once and reused. Nothing happens if the layout has no time_total
        // view.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Plays a track at a specific position in the playlist.
     *
     * @param trackIndex The index of the track to be played
     */
    private void playTrackAt(int trackIndex) {
        // Selects the track locally, and then, if the service is present, gives it this playlist
        // and starts that index with an Intent. Without a service nothing plays, although the
        // selection has already moved.
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(trackIndex);
        }
        // The item is read through the adapter, so playback needs the adapter to return an item
        // for this index.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null) {
            // Tell the service to start playing from the playlist
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.errorCount = 0;
                audioService.setResumePending(false);
                final Intent newIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                newIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", trackIndex);
                startService(newIntent);
                // Dropping the cached title view makes updateControls treat the title as stale and
                // take it from the service.
                trackTitleView = null;
                // An unbound service is bound using the play Intent, and onServiceConnected then
                // refreshes the controls.
                if (!serviceConnected) {
                    // Bind to the service
                    serviceBinding = true;
                    bindService(newIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Updates the current time view in the media controls.
     *
     * @param text The time text to be shown
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns a name for this activity type's analytics events.
     *
     * @return A String containing an event name
     */
    private static String getEventName() {
        // Always returns audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Returns the name of a ringtone type.
     *
     * @param type The {@code TYPE} value from {@code RingtoneManager}
     * @return A String containing the name of the type
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        // Maps the three RingtoneManager types to their display names. Any other value throws
        // IllegalArgumentException, so callers pass only these types.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(resId);
    }

    /**
     * Updates the title above the playback controls.
     *
     * @param title The title to be shown
     */
    private void setTrackTitle(String title) {
        // statusText is updated first, so it records the requested title even when the view is
        // absent.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Starts expanding the playlist from the track resource arrays.
     */
    private void expandPlaylist() {
        // Expansion is asynchronous. First a blank playlist carrying the name, modes and activity
        // class is placed in the manager. The resource array ids then go in the Intent, and the
        // expanded result arrives later as PLAYLIST_EXPANDED.
        Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223089.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio223089_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio223089/playlist_3";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.activityClassName = this.getClass().getName();
        // setLoadedPlaylist is a static hand-off, called before startService so the manager finds
        // the builder's settings when it runs.
        Audio223089_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio223089_track_files);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio223089_track_titles);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio223089_track_descriptions);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio223089_track_types);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME",
                "Audio223089_playlist.json");
        // Asks the manager to save the expanded playlist to the same JSON file that
        // startPlaylistLoad reads.
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // The animation runs until PLAYLIST_EXPANDED, or an ERROR_EXPANDING status, stops it.
        startRefreshAnimation();
    }

    /**
     * Updates the views for the current playlist in a RecyclerView.
     */
    private void updatePlaylistView() {
        // Installs currentPlaylist in the list, restores the scroll position and starts a cache
        // sync. It then runs a pending auto-play request if the service is ready.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio223089));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(currentPlaylist);
                }
            }
            // The saved scroll index is applied each time the playlist is replaced.
            restoreListPosition();
            startCacheSync();
            if (currentPlaylist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isActivePlaylist = currentPlaylist.matches(audioService.getPlaylist());
                    // Plays only when the service is stopped, or when it is paused on a different
                    // playlist. Because && binds tighter than ||, a service paused on this
                    // playlist stays paused: false || (true && false) = false.
                    if (audioService.isStopped() || audioService.isPaused() && !isActivePlaylist) {
                        playTrackAt(autoPlayTrack);
                    }
                    // The request is consumed even when nothing was played.
                    autoPlayTrack = -1;
                } else if (playFirstTrack) {
                    boolean isActivePlaylist = currentPlaylist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !isActivePlaylist) {
                        playTrackAt(0);
                    }
                } else {
                    // With no request pending, there is nothing to clear.
                    return;
                }
                playFirstTrack = false;
            }
        }
    }

    /**
     * Gets the {@code SharedPreferences} object that holds the audio activity's playback modes.
     *
     * @return The {@code SharedPreferences} object
     */
    private SharedPreferences getAppPreferences() {
        // The mode preferences live in a file shared under an audio-activity name, while the list
        // position uses getPreferences, which is specific to this activity class.
        return this.getSharedPreferences("com.ZenbeRel.QiroaahMummarLengkap.AudioActivity", 0);
    }

    /**
     * Returns the current repeat mode. The mode is taken from the saved preference if available, otherwise from the current playlist, then from the service. If none exists the default mode is {@code OFF}.
     *
     * @return The repeat mode for the audio track(s)
     */
    private Playlist.RepeatMode getRepeatMode() {
        // getSavedRepeatMode returns a value whenever preferences exist, defaulting to OFF, so the
        // playlist and service fallbacks apply only when preferences are unavailable.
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
     * Returns the current shuffle mode. The mode is taken from the saved preference if available, otherwise from the current playlist, then from the service. If none exists the default mode is {@code SEQUENTIAL}.
     *
     * @return The shuffle mode for the audio track(s)
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // As in getRepeatMode, the stored value or SEQUENTIAL wins whenever preferences exist.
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

    /**
     * Returns the saved repeat mode.
     *
     * @return The saved repeat mode, or null if the preferences are unavailable
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = this.getAppPreferences();
        if (preferences != null) {
            // valueOf needs the stored text to be a RepeatMode constant name, which is how
            // setRepeatMode writes it.
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Returns the saved shuffle mode.
     *
     * @return The saved shuffle mode, or null if the preferences are unavailable
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = this.getAppPreferences();
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Restores the previous scrolling position of the list of items.
     */
    private void restoreListPosition() {
        // Reads the index saved by saveListPosition, 0 when none is saved, and scrolls to it.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the current scrolling position of the list of items and the playlist state to persistent storage.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // Uses the first fully visible row. NO_POSITION, returned when no row is fully
            // visible, is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            index = index != RecyclerView.NO_POSITION ? index : 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (currentPlaylist != null) {
                        // The player state and current track index are stored alongside, under
                        // playerState and currentTrack.
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Tells whether the current {@code Playlist} is the same one currently in use by the {@code AudioService}.
     *
     * @return {@code true} if the playlist is active, otherwise {@code false}
     */
    private boolean isPlaylistActive() {
        // Requires the service, a local playlist, and a match between the local and service
        // playlists. AudioServiceReceiver ignores every broadcast while this returns false.
        boolean activePlaylist = audioService != null && currentPlaylist != null && currentPlaylist.matches(this.audioService.getPlaylist());
        return activePlaylist;
    }

    /**
     * The canWrite check runs only from API 23 on; on earlier versions this returns true.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android Marshmallow+ requires special permission to write to the system settings
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    /**
     * Tells whether the device has telephony, assuming it does if that can't be determined.
     *
     * @return {@code true} unless the device reports no phone type
     */
    private boolean isPhoneDevice() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone, so ringtone options stay available when
        // the check cannot run.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks whether external storage is mounted.
     *
     * @return {@code true} if external storage is mounted, otherwise {@code false}
     */
    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts, so read-only media returns false.
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return mounted;
    }

    /**
     * Starts the refresh animation of the refresh menu item, or requests it for when the item is ready.
     */
    private void startRefreshAnimation() {
        // Without a menu item yet, the request is stored and then replayed by onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startRefreshWhenReady = false;
        } else {
            startRefreshWhenReady = true;
        }
    }

    /**
     * Stops the refresh animation of the refresh menu item, if any.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The flag is cleared even without a menu item, so a deferred start is cancelled too.
        startRefreshWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. With an
     * active playlist, it enables seeking, copies duration and position when a track is prepared,
     * and restarts the progress chain if playing. Otherwise it resets everything to the no-track
     * state.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar
                            .setMax(audioService.getDuration());
                    // The title is taken from the service only when it is stale: no cached view,
                    // no status text, or the no_track placeholder. A title set by a broadcast is
                    // kept.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    String time = "";
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        time = TimeFormatter.format(currentPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                    int total = audioService.getDuration();
                    time = total != -1 ? TimeFormatter.format(total) : "0:00";
                    setTotalTimeText(time);
                    // Don't start updating if there isn't a track playing
                    if (audioService.isPlaying()) {
                        // Starts the one-second chain in progressUpdater, which keeps itself going
                        // while playback continues.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is installed on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                                       @Override
                                                       public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                                           if (fromUser) {
                                                               if (audioService != null) {
                                                                   boolean activePlaylist = isPlaylistActive();
                                                                   // User drags seek the service only when its playlist
                                                                   // is ours. The time label follows the thumb either
                                                                   // way.
                                                                   if (activePlaylist) {
                                                                       audioService.seekTo(progress);
                                                                   }
                                                                   setCurrentTimeText(TimeFormatter.format(progress));
                                                               }
                                                           }
                                                       }

                                                       @Override
                                                       public final void onStartTrackingTouch(SeekBar seekBar) {
                                                       }

                                                       @Override
                                                       public final void onStopTrackingTouch(SeekBar seekBar) {
                                                       }
                                                   }
                );
                this.updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // The seek bar is disabled and zeroed because the service is missing or is playing
                // another playlist.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // The list is redrawn so its rows reflect the inactive state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager service to save the current playlist.
     */
    private void requestPlaylistSave() {
        // The playlist reaches the manager through the static setLoadedPlaylist, the same slot
        // that expandPlaylist and the load results use. It is written to the JSON file that
        // startPlaylistLoad reads.
        Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223089.PlaylistManager.action.SAVE",
                null, this, Audio223089_PlaylistManager.class);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME",
                "Audio223089_playlist.json");
        Audio223089_PlaylistManager.setLoadedPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Stops the blinking of the current time view and leaves it visible.
     */
    private void stopBlinking() {
        // Does nothing until the time view has been looked up.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        // Builds the long-press menu. The group id names the action and the item id carries the
        // track index, which onContextItemSelected decodes.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(index)) {
            AudioItem fileItem = currentPlaylist.getItem(index);
            if (fileItem != null) {
                menu.setHeaderTitle(fileItem.title);
                // Group 6 is track info. Groups 1, 2 and 3 are the sound types and match
                // requestSetSound's codes, and group 4 is share.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtones can only be set on a device with telephony
            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio223089_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettings. The grant is read
        // from canWriteSettings rather than from resultCode.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Access to system settings has been granted
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    // With the permission granted, the request resumes through requestSetSound,
                    // which may still ask for storage permission.
                    requestSetSound(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Handles the control buttons. Play, pause and stop go to the service as Intents. Prev and
        // next command the service, or, when this playlist is not the active one, only move the
        // local selection.
        if (v != null) {
            Intent intent;
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service first, replacing whatever the
                    // service held.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.errorCount = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Playback starts at the playlist's current index, or at 0 when there is no
                    // playlist.
                    intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX",
                            currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // isPlaylistActive also guarantees that audioService is non-null for the Intent
                // below.
                if (this.isPlaylistActive()) {
                    // Tell the service to skip to the previous track
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (currentPlaylist != null) {
                    // Move the selection to the previous track
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlaylistActive()) {
                    // Tell the service to skip to the next track
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (currentPlaylist != null) {
                    // Move the selection to the next track
                    currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                // toast.
                switch (repeatMode) {
                    case ALL_TRACKS: {
                        // Cycle back to repeat mode OFF
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    }
                    case OFF: {
                        // Cycle to repeat mode ONE_TRACK
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        // Cycle to repeat mode ALL_TRACKS
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        // The item ID holds the index of the track in the playlist
        int index = item.getItemId();
        // NO_POSITION means the menu was built without a track, so those items go to the
        // superclass.
        if (index != RecyclerView.NO_POSITION) {
            int group = item.getGroupId();
            Intent intent = null;
            // Groups 6 and 1 to 4 come from onCreateContextMenu. Groups 11 to 19 download, play,
            // pause, stop, reset or delete one track, and any other group goes to the superclass.
            switch (group) {
                case 6: {
                    // Show track information
                    if (currentPlaylist != null) {
                        AudioItem fileItem = currentPlaylist.getItem(index);
                        if (fileItem != null) {
                            // Save a reference to the item so it can be loaded when the dialog shows
                            pendingItem = fileItem;
                            // The lookup starts in onPrepareDialog for dialog 3, which reads
                            // pendingItem.
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 1: {
                    // Setting a sound requires permission to write to Android's settings
                    if (ringtoneEnabled) {
                        // Without the write-settings grant, the settings screen is shown first,
                        // and onActivityResult resumes the request.
                        if (canWriteSettings()) {
                            requestSetSound(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareEnabled) {
                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(index);
                            if (audioItem != null) {
                                String body = getNowPlayingText(audioItem);
                                // A track with neither title nor path produces empty text, which
                                // is replaced by the app-name sentence.
                                if (body.length() == 0) {
                                    body = getString(R.string.listening_to, AppNames.getAppName(this, appIndex));
                                }
                                // Share the statement using another application
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, body);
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
                }
                case 11: {
                    // Download a track, then play it
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        // Only cacheable, non-live items can be downloaded.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // The two PendingIntents get different request codes from
                            // RequestCodes.next, so the system keeps them distinct.
                            int requestCode = RequestCodes.next();
                            Playlist playlist = currentPlaylist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio223089_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TITLE", title);
                            }
                            // The play Intent carries a PendingIntent that reloads this activity's
                            // saved playlist, along with the playlist id and manager prefix. The
                            // service can then rebuild the playlist when returnIntent fires.
                            Intent loadIntent = Audio223089_PlaylistManager.createLoadIntent(this, "Audio223089_playlist.json");
                            playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent returnIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (returnIntent != null) {
                                // A bound cache service is called directly. Otherwise the same
                                // request is sent as a DOWNLOAD Intent with AUTOPLAY set and
                                // returnIntent attached.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(audioItem.uri, false, true, returnIntent);
                                } else {
                                    intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY", true);
                                    intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY_INTENT", returnIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    // Queue a download of the track
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Queues the download without autoplay, using an Intent when the cache
                            // service is not bound.
                            if (audioCacheService == null) {
                                intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancel a download
                    if (currentPlaylist != null && audioCacheService != null) {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            // Cancelling needs the bound service, and this group has no Intent
                            // fallback.
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15: {
                    // Groups 14 and 15 both start the chosen track.
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // Pause the selected track if it is the current one
                    if (audioService != null && currentPlaylist != null
                            && currentPlaylist.matches(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(index)) {
                        // Pause and stop act only on the track the service is currently playing
                        // from this playlist. Other rows are ignored.
                        audioService.errorCount = 0;
                        audioService.setResumePending(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17: {
                    // Stop the selected track if it is the current one
                    if (audioService != null && currentPlaylist != null
                            && currentPlaylist.matches(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(index)) {
                        audioService.errorCount = 0;
                        audioService.setResumePending(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 18: {
                    // Reset the playback progress of the selected track
                    if (audioService != null && currentPlaylist != null) {
                        boolean changed = false;
                        // For the playing track, the service also seeks to 0. For any other row,
                        // only the stored progress is reset, and only when the cache service is
                        // bound.
                        if (currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index)) {
                            audioService.errorCount = 0;
                            audioService.setResumePending(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(currentPlaylist.getItemUri(index), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(currentPlaylist.getItemUri(index), 0);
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
                }
                case 19: {
                    // Delete the downloaded file of the track
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            // Deletion falls back to a DELETE Intent when the cache service is not
                            // bound.
                            if (audioCacheService == null) {
                                intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                default: {
                    result = super.onContextItemSelected(item);
                    break;
                }
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager and controls are set up before state is restored, and the list's
        // layout manager is set before any playlist is installed.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Set the title in the custom toolbar if one is being used
        setToolbarTitle(R.string.Audio223089_activity_title);
        // Inflate the music controls
        ViewStub layoutStub = (ViewStub) findViewById(R.id.music_controls);
        if (layoutStub != null) {
            layoutStub.setLayoutResource(R.layout.music_controls);
            // -1 leaves the inflated view with whatever id its own layout gives it.
            layoutStub.setInflatedId(-1);
            View controlsView = layoutStub.inflate();
            if (controlsView == null) {
                layoutStub.setVisibility(View.GONE);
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
        // Initialize the list of items
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Improves performance if contents do not change list size
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // appIndex is set only once per instance.
        if (appIndex == -1) {
            appIndex = AppNames.getAppNameResId(this);
        }
        // Restore state if appropriate
        boolean progressRefreshDisabled = false;
        // Restored state brings back the track info dialog contents, a pending lookup, the title
        // and the refresh flags.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup still in progress at recreation switches the playlist load to a zero
            // maximum age, just as an open info dialog does.
            progressRefreshDisabled = pendingItem != null;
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
            startRefreshWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Launch extras apply only to a fresh start, so a recreated activity does not auto-play
        // again.
        if (intent != null && savedInstanceState == null) {
            // Get track playback options if present
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-playing the first track is disabled, so only an AutoPlayTrack extra starts
        // playback.
        playFirstTrack = false;
        // Build the playlist for display in the list
        if (!Audio223089_PlaylistManager.isLoading(this)) {
            // When no load is running, this instance starts one. Expandable playlists come from
            // the manager, and others are built here immediately.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio223089_track_types, R.array.Audio223089_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Accept a saved playlist of any age while restoring track info
                long maxAge = (showingTrackInfo || progressRefreshDisabled) ? 0L : 86400000L;
                // Normal starts accept a saved playlist up to 86400000 ms, or 24 hours, old.
                startPlaylistLoad(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the stored modes, and is shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio223089/playlist_3";
                builder = builder.fromResources(this, R.array.Audio223089_track_files, R.array.Audio223089_track_titles,
                        R.array.Audio223089_track_descriptions,
                        R.array.Audio223089_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.activityClassName = this.getClass().getName();
                currentPlaylist = builder.build();
                updatePlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // A load already running was started earlier. Only a fresh start recomputes the
                // expandable flag, and the refresh animation resumes while expansion is still in
                // progress.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio223089_track_types, R.array.Audio223089_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio223089_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Keep the volume keys mapped to the media stream while this activity is showing
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads the content ad into contentAdLayout, and onDelayedAdLoad repeats this later.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Determine the current rotation of the display
        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks for theme colors until onToolbarSwatchReady supplies the toolbar's colors.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        final ProgressDialog progressDialog;
        switch (id) {
            // Dialog 2 is the track info dialog, and its view is kept in trackInfoView for
            // onPrepareDialog to fill.
            case 2: {
                // Track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear showingTrackInfo, so the dialog is not
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }
            case 3: {
                // Progress dialog shown while track info is loading
                progressDialog = new ProgressDialog(this);
                // Cancelling stops the lookup and forgets the pending item and the dialog, but
                // only when a task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the task and clear the saved reference
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        boolean result = true;
        // Set up the sharing action button if it is available
        if (showShareAction) {
            // The share item is pinned to the toolbar with its share icon.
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
        // refreshMenuItem is set only here, so a deferred refresh animation can start now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Start the progress animation if requested
            if (startRefreshWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Release references to objects that are not automatically cleaned up
        if (metadataTask != null) {
            // The running metadata task is cancelled so it does not report into a destroyed
            // activity.
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        // Dropping the service reference ends this activity's use of it, since the binding itself
        // was released in onStop.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expanding, so updatePlaylistView can restore
                // it when the new list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                // Repeat items act only when there is a playlist. Without one, they fall through
                // to the superclass.
                if (currentPlaylist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (currentPlaylist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (currentPlaylist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                String body = "";
                // With a prepared track, the text comes from the service: its now-playing text
                // unless that is the no_track placeholder, then the uri of a remote item after a
                // space. Otherwise, the playlist's current item is formatted by getNowPlayingText.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        body = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (body.length() > 0) {
                            body += " ";
                        }
                        body += currentItem.uri;
                    }
                } else {
                    if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                        AudioItem currentItem = currentPlaylist.getCurrentItem();
                        body = getNowPlayingText(currentItem);
                    }
                }
                // Falls back to a sentence naming the app.
                if (body.length() == 0) {
                    body = getString(R.string.listening_to, AppNames.getAppName(this, appIndex));
                }
                // Share the statement using another application
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, body);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                // These shuffle items report unhandled, so the superclass also receives them.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            default: {
                break;
            }
        }
        // Unhandled items go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving the list position on every pause lets restoreListPosition reapply it after a
        // reload.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs each time a managed dialog is shown. Dialog 2 is filled from the trackInfo fields,
        // and dialog 3 starts the metadata lookup for pendingItem.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView;
                    ScrollView scrollView;
                    // Display the title
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title shows the track_has_no_title text instead.
                        String message = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(message);
                    }
                    // Display the artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section, with its heading, divider and text, is shown only
                    // when its value is non-empty and hidden otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                    // Display the album name
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                    // Display the year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                    // Display the Shoutcast info, if any
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    // Stream status text comes only from showTrackInfo, for live streams that
                    // returned data.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                    // Display the track description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Position the scroll view to the last-known position
                            scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView finalScrollView = scrollView;
                                // The scroll is posted so it is applied after the text is laid
                                // out, letting trackInfoScrollY reach past the first screen.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        finalScrollView.scrollTo(0, trackInfoScrollY);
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
            }
        } else if (id == 3) {
            // Without a pending item, the unable-to-load task is posted instead.
            if (pendingItem != null) {
                final AudioItem item = pendingItem;
                // If the item is for a live stream use Shoutcast metrics
                if (item.type.isLiveStream()) {
                    // A lookup starts only for a stream path not held in lastBad7Html.
                    if (isNewHtml(item.uri)) {
                        // Load the data in a background thread
                        MetadataTask2 task = new MetadataTask2(new Audio223089MetadataListener(this, item));
                        // The task is kept in metadataTask so that a cancel and onDestroy can stop
                        // it.
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                        // Returning here leaves the progress dialog up until the result arrives.
                        return;
                    }
                    // Show the dialog without Shoutcast data
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                // Items that are not live streams get a track info callback, and are read either
                // as assets or as files.
                final TrackInfoCallback listener = new Audio223089TrackInfoCallback(this, item);
                // If the item is for an asset, load it from the asset manager
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    metadataTask = task;
                    try {
                        String path = item.uri;
                        // Asset paths are relative to the playlist folder when one is set: folder
                        // sounds and uri a.mp3 give sounds/a.mp3.
                        String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                        if (folder != null && !"".equals(folder))
                            path = folder + "/" + path;
                        // openFd throws IOException for a missing asset and for an asset stored
                        // compressed in the APK. Both cases end in the catch below, which shows the
                        // dialog with the item's own title and description.
                        task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio223089ShowTrackInfoTask(this, item));
                        }
                        return;
                    }
                }
                // Otherwise the data is coming from a file
                FileMetadataTask task = new FileMetadataTask(listener);
                // Any other item is read as a file by its uri.
                metadataTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Audio223089UnableTrackInfoTask(this));
            }
        }
    }

    /**
     * Checks the menu items of the current shuffle and repeat modes.
     *
     * @param menu The options menu as last shown or first initialized by onCreateOptionsMenu().
     * @return True if the menu should be shown, otherwise false
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio items that match the current modes each time the menu opens.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem child = submenu.findItem(itemId);
                if (child != null) {
                    child.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the default, so unknown modes check repeat_mode_off.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem child = submenu.findItem(itemId);
                if (child != null) {
                    child.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 come from requestSetSound and map back to ringtone,
        // notification and alarm. A denial does nothing beyond clearing the request.
        switch (requestCode) {
            case 3: {
                // If the request was cancelled then the result arrays are empty
                boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            case 1: {
                boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared for every code, whether granted or not.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed on return to the activity.
        super.onRestart();
        // Reload the playlist if the user is returning to the activity
        if (playlistExpandable) {
            AdHelper.reset();
            // EXPANDED reruns the expansion and SAVED reloads with the 24-hour limit. Any other
            // status leaves the playlist as it is.
            PlaylistStatus status = Audio223089_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the title, the track info dialog state and the refresh flags. The list position
        // goes to preferences in onPause instead.
        super.onSaveInstanceState(outState);
        // Save the item being loaded if the progress indicator was active
        if (pendingItem != null) {
            // A lookup in progress is saved so that onCreate can restore pendingItem.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        // Save track info dialog information so it can be shown after a configuration change
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is open. Otherwise no
        // offset is saved, and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Save the last-known scroll view position if possible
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
        outState.putBoolean("StartProgressWhenActionReady", startRefreshWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-reads the player type, binds the playback and cache services if needed, registers the
        // receivers and redraws the controls. onStop reverses each of these steps.
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind the service if it is not already bound
        if (!serviceConnected && !serviceBinding) {
            // serviceBinding blocks a second bind while this one is pending.
            serviceBinding = true;
            Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
            this.bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns false when the service cannot be bound. cacheBound then stays
            // false, and the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Create and register a broadcast receiver to handle Intents from the audio service
        if (audioReceiver == null) {
            // Playback broadcasts: state, now-playing text, position, track changes and errors.
            IntentFilter filter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        // Create and register a broadcast receiver to handle Intents from the ringtone service
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Create and register a broadcast receiver to handle Intents from the playlist manager service
        if (playlistReceiver == null) {
            // Manager broadcasts: loaded, not loaded, saved, expanded and error.
            IntentFilter filter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.Audio223089.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223089.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223089.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223089.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Update the UI
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Save the playlist if necessary
        if (playlistExpandable && !Audio223089_PlaylistManager.isSaving(this)) {
            // Expandable playlists are saved unless a save is already in progress.
            requestPlaylistSave();
        }
        if (cacheSyncTask != null) {
            // After cancel(true), onPostExecute is not called, so a late result does not touch the
            // stopped activity.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceConnected || serviceBinding) {
            // Unbinding here also covers a bind that is still pending.
            unbindService(playbackConnection);
            serviceConnected = false;
            serviceBinding = false;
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
        // Clear cached references
        trackTitleView = null;
        // Cached views are dropped so the next onStart looks them up again.
        seekBar = null;
        // Stopping the animation also clears startRefreshWhenReady.
        stopRefreshAnimation();
    }

    /**
     * Called when a toolbar color is available; tints the music controls and applies the text color.
     *
     * @param color The toolbar color, or -1 if none is available
     * @param textColor The color to use for the controls
     */
    @Override
    protected void onToolbarSwatchReady(final int color, final int textColor) {
        // A color of -1 means there is no toolbar color. The background is left as it is, but the
        // text color is still applied.
        if (color != -1) {
            // Tint the background of the controls
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        // textColor becomes primaryColor, unless it is -1, in which case the theme color is used.
        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Show the layout that lists audio items
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives Intents from {@code SetRingtoneService} with the results of setting a sound.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives Intents from {@code Audio223089_PlaylistManager} regarding updates to the current {@code Playlist}.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Loaded and expanded playlists are installed the same way and keep the current modes.
            // A failed load falls back to expanding the resources.
            if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223089.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Give the service the new playlist if it has none or the same one
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist));
                // Preserve settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Use the new loaded playlist
                Playlist newPlaylist = Audio223089_PlaylistManager.getLoadedPlaylist();
                // updateService was computed against the old currentPlaylist before the swap
                // below. It records whether the service held no playlist or this activity's list.
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the service's current track and state into the
                    // new object before it is shown.
                    syncServicePlaylist(currentPlaylist);
                    updatePlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded playlist is saved back straight away.
                    requestPlaylistSave();
                    // The service gets the new object only if it had no playlist or held the old
                    // list.
                    if (updateService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.errorCount = 0;
                    }
                    updateControls();
                    // Resume the blinking display if paused
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                return;
            }
            if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist, the tracks are expanded from the resources.
                expandPlaylist();
                return;
            }
            if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223089.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist));
                // Preserve settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Use the new expanded playlist
                Playlist newPlaylist = Audio223089_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    updatePlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.errorCount = 0;
                    }
                }
                // Stop the progress indicator animation
                stopRefreshAnimation();
                // Expansion results are not saved here, because expandPlaylist already asked for
                // SAVE_AFTER_EXPANDING.
                return;
            }
            // Only ERROR broadcasts reach the status check, and PLAYLIST_SAVED needs no action.
            if (!"com.ZenbeRel.QiroaahMummarLengkap.Audio223089.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ZenbeRel.QiroaahMummarLengkap.Audio223089.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra must be a PlaylistStatus name. Only ERROR_EXPANDING has an
                    // effect, which is to stop the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives Intents from {@code AudioCacheService}.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives information including track status change Intents from {@code AudioService}.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts about another activity's playlist are ignored, so this list's controls
            // follow only its own playback.
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                // Ignore the Intent because it doesn't apply to the playlist being managed
                return;
            }

            if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED".equals(action)) {
                String name = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.STATE");
                intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
                // The STATE extra holds a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(name)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing shows Pause and a zero position at once, before any position
                        // is known.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        // Playing rereads everything from the service, which also restarts the
                        // progress chain.
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        // Paused keeps the last position on screen and makes it blink.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On Stopped, the title is blanked unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Rows are redrawn on every state change, so the list markers follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position broadcasts update the label even while the progress chain is idle.
                    int position = intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. Text that arrives while stopped
                // blanks a real title instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if (!"com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the service's message.
                String message = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist's items in line with the cached files and the playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute. All playlist and service access goes through this
         * reference.
         */
        Audio223089 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // The fields are read once, so a playlist swapped mid-run is not seen until the next
            // sync.
            Playlist playlist = activity.currentPlaylist;
            AudioService audioService = activity.audioService;
            boolean hasChanges = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Both policy flags are read once per run.
                boolean cachingEnabled = CachePolicy.isCachingEnabled();
                boolean queueEnabled = CachePolicy.isAutoDownloadEnabled();
                if (audioService != null) {
                    // Check whether the service is playing the current playlist
                    boolean useServiceData = playlist.matches(audioService.getPlaylist());
                    // Service data counts only when the service plays this playlist. Otherwise
                    // currentItem is AudioItem.empty(), and isCurrentItem is only acted on
                    // together with useServiceData.
                    AudioItem currentItem = useServiceData ? audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = playlist.size();
                    // The loop checks isCancelled on every item, so onStop's cancel ends it early.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            // Items the cache service has no record for skip the repairs, but
                            // still reach the current-item step below.
                            if (activity.audioCacheService.isItemAvailable(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                // The downloaded flag is cleared when caching is disabled or the
                                // file is missing from disk.
                                if (cacheItem.downloaded) {
                                    // Clear the flag if the downloaded file is gone
                                    if (!(cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(path, false);
                                        hasChanges = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED status without the flag is repaired. The flag
                                    // is set when the file exists, and otherwise the status drops
                                    // to NONE.
                                    if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    hasChanges = true;
                                }
                                CacheItem.CacheState state = cacheItem.status;
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    // Start a queued download
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!useServiceData || !isCurrentItem)) {
                                    // A PLAYING or STREAMING marker on any row the service is not
                                    // playing is reset to STOPPED.
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    hasChanges = true;
                                }
                            }
                            // Mirror the playback state of the current item
                            if (useServiceData && isCurrentItem) {
                                CacheItem.CacheState newState;
                                // The current item mirrors the service: STREAMING or PLAYING while
                                // playing, and PAUSED while paused. In any other state it is left
                                // unchanged.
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
                                activity.audioCacheService.setItemStatus(path, newState);
                                hasChanges = true;
                            }
                        }
                    }
                }
                else {
                    // Without the service, only the downloaded flags and DOWNLOADED statuses are
                    // reconciled, and playback markers are left untouched.
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (activity.audioCacheService.isItemAvailable(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                if (cacheItem.downloaded) {
                                    // A file that is present while caching is enabled needs no
                                    // change, so the item is skipped.
                                    if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(path, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                hasChanges = true;
                            }
                        }
                    }
                }
            }
            else if (activity.currentPlaylist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The Boolean tells onPostExecute whether the list needs redrawing.
            return hasChanges;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean hasChanges = (Boolean) result;
            // Runs on the main thread. Cancelled runs and runs without changes leave the list
            // alone.
            if (!isCancelled() && hasChanges && activity.recyclerView != null) {
                // Let the recycler view know data behind the views has changed
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
