/*
 * Shows one fixed playlist of audio tracks with play, pause, previous, next, shuffle and repeat
 * controls, and plays it through a bound AudioService while a bound AudioCacheService keeps track
 * of downloaded copies. onCreate builds the playlist straight from string-array resources, or,
 * when those resources are expandable, asks Audio223153_PlaylistManager to load or expand it;
 * PlaylistManagerReceiver then takes the result, merges it into the service and refreshes the
 * list. onStart binds both services and registers three local broadcast receivers, and onStop
 * undoes each of these, so the two must stay paired. Service broadcasts update the seek bar, the
 * times, the title and the blinking pause display, but only while the service holds this
 * activity's playlist. Context-menu actions set a track as ringtone, notification or alarm sound
 * after the storage and write-settings permission steps; they can also share a track, show its
 * metadata in a dialog, or change its cache entry.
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

import com.ZenbeRel.QiroaahMummarLengkap.AndromoActivity.ParentChecker;
import com.ZenbeRel.QiroaahMummarLengkap.AudioService.PlaybackState;
import com.ZenbeRel.QiroaahMummarLengkap.CacheItem.CacheState;
import com.ZenbeRel.QiroaahMummarLengkap.Playlist.AdvanceReason;
import com.ZenbeRel.QiroaahMummarLengkap.Playlist.PlaylistBuilder;
import com.ZenbeRel.QiroaahMummarLengkap.Playlist.PlaylistSource;
import com.ZenbeRel.QiroaahMummarLengkap.Playlist.RepeatMode;
import com.ZenbeRel.QiroaahMummarLengkap.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for the control buttons, and it is also the item-click and
 * context-menu listener for the list, so PlaylistAdapter calls onItemClick and onCreateContextMenu
 * with a row position.
 */
public class Audio223153 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static final String AUDIO_TYPE = "Audio";
    /**
     * Request codes for the storage permission, also kept in pendingRequestCode; setWithPermission
     * and onRequestPermissionsResult map 1, 2 and 3 to the ringtone, notification and alarm types.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    /**
     * Kept apart from the permission codes so onActivityResult can tell when the system
     * write-settings screen returns.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. TRACK_INFO shows the gathered
     * fields, and GET_TRACK_INFO is the progress dialog shown while metadata is read.
     */
    private static final int TRACK_INFO = 2;
    private static final int GET_TRACK_INFO = 3;

    /**
     * Group ids select the action in onContextItemSelected, while the item id of each entry
     * carries the row position. onCreateContextMenu adds only groups 1 to 4 and 6 here, but
     * onContextItemSelected still handles the other groups.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_REMOVE_FROM_QUEUE = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_POSITION = 18;
    private static final int MENU_GROUP_REMOVE_FROM_CACHE = 19;

    private static boolean initialized = true;
    /**
     * Shared by all instances; isParentReachable asks it with the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so the track-info
     * dialog, its scroll offset, the title text and the refresh-menu flags survive recreation.
     * IS_FROM_NOTIFICATION is read from the launching intent instead.
     */
    private static final String IS_FROM_NOTIFICATION = "fromNotification";
    private static final String STATUS_TEXT = "StatusText";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String IS_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

    /**
     * The load, save and expand requests to the playlist manager all pass this one file name, so
     * all three act on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio223153_playlist.json";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. It is passed as the maximum age when the saved playlist
     * file is loaded.
     */
    private static final long DAY_IN_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Resource id for the app name, filled once in onCreate and used to build the fallback share
     * text when an item gives no description.
     */
    int appIndex = -1;
    /**
     * A ringtone request remembered across the permission dialogs and the write-settings screen.
     * -1 in both means nothing is pending, and each path that finishes or drops a request sets
     * both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemPosition = -1;

    /**
     * PLAYLIST_MODE and REPEAT_MODE live in the shared app preferences from getAppPrefs.
     * LIST_INDEX, CURRENT_TRACK and PLAYER_STATE live in this activity's own preferences from
     * getPreferences.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String LIST_INDEX = "listIndex";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String PLAYER_STATE = "playerState";

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast; quick repeated toggles update its text instead of creating a
     * new toast each time.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Both colors start as mostly opaque white and are replaced in applyToolbarColor. Accent tints
     * the active controls, and secondary tints shuffle and repeat when they are off.
     */
    private int accentColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * serviceBound is set in the connection callback. bindRequested is set as soon as bindService
     * is called, so onStart does not bind twice and onStop still unbinds a bind whose connection
     * never arrived.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * First holds the return value of bindService from onStart. It is set again on connect and
     * cleared on disconnect.
     */
    private boolean cacheBound;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Gates for the context-menu entries. Each gate is checked when the menu is built and again
     * when an entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareItem = true;

    /**
     * Flipped on every blinker tick, so the current time alternates between shown and hidden while
     * playback is paused.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is used by whichever
     * of refreshList or the playback connection first finds both the playlist and the service
     * ready.
     */
    private int autoPlayTrack = -1;
    /**
     * At most one sync runs at a time: startCacheSync checks its status before starting another,
     * and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private AudioService audioService;
    /**
     * Last text given to setTrackTitle. updateControls compares it with no_track to decide whether
     * a real title is already shown, and it is saved across recreation.
     */
    private String statusText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Each tick shows or hides the current-time view. resetBlink stops the blinker and leaves the
     * view visible.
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
     * Whether the options menu keeps the refresh item. It is set when the track resources are
     * expandable and saved across recreation.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the menu existed, so onCreateOptionsMenu can
     * start it once the menu item is found.
     */
    private boolean progressWhenReady;
    private View trackInfoView;
    /**
     * Text for the track-info dialog, filled by setTrackInfo and saved in the instance state.
     * setTrackInfo sets album, artist and year to empty, so onPrepareDialog hides those rows after
     * it runs.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being read. It is non-null while the GET_TRACK_INFO lookup is under
     * way, and it is saved so onCreate can tell that a lookup was running.
     */
    AudioItem pendingTrackItem;
    /**
     * The lookup in progress, kept so that the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    MetadataTask metadataTask;
    /**
     * isNewHtml compares an item's uri with this value to decide whether a live stream needs a
     * fresh lookup. It is saved and restored with the instance state.
     */
    volatile String trackInfoHtml;
    /**
     * Polls the service once a second and reschedules itself only while the service reports
     * playing; once playback stops the loop ends, and updateControls posts it again later. A
     * position of -1 means the service has none: the bar is given -1 and the clock shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            AudioService _audioService = audioService;
            SeekBar _seekBar = seekBar;
            if (_audioService != null && _seekBar != null) {
                int progress = _audioService.getCurrentPosition();
                if (progress != -1) {
                    _seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                } else {
                    _seekBar.setProgress(progress);
                    setCurrentTime("0:00");
                }
                if (_audioService.isPlaying()) {
                    _seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;

    /**
     * On connect the activity takes the service instance, refreshes the controls, and restarts the
     * blink if this playlist is paused. It then reconciles the playlists: if the service's list is
     * non-empty and matches ours, the activity adopts the service's object so both share one
     * state; if the service has no list or an empty one, ours is handed over. A non-matching
     * service list is left alone. Last, any pending auto-play starts, with a requested track
     * taking priority over track 0.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateControls();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == PlaybackState.Paused) {
                    if (blinker != null)
                        blinker.start();
                }
            }

            Playlist servicePlaylist = null;
            if (playlist != null && audioService != null) {
                servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The error count and the resume flag are reset together each time the
                        // service's playlist is adopted or replaced here.
                        audioService.errorCount = 0;
                        audioService.setResumePending(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setResumePending(false);
                }
            }
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            // The icons follow the effective modes, where saved preferences come before the
            // playlist's own values.
            updateShuffleIcon(getEffectiveShuffleMode());
            updateRepeatIcon(getEffectiveRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private AudioCacheService audioCacheService;
    private CacheStatus cacheStatus;
    /**
     * On connect the cache service is pointed at audio_cache.dat and merges in this screen's own
     * Audio223153_cache.dat, then a sync starts. The sync also needs the playlist, so it may
     * instead start later from refreshList.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audio223153_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheStatus = null;
        }
    };

    /**
     * Builds the share text, for example title "A", artist "B", year "C" give "A (B, C)",
     * and a shareable url is appended after a space. Without a title only the url is used. An
     * empty result is returned as "", without the listening_to text.
     */
    private String describeItem(AudioItem item) {
        String itemDescription = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    name += " (";

                    if (haveArtist) {
                        name += artist;
                        if (haveAlbum) {
                            name += ", " + album;
                        }

                        if (haveYear) {
                            name += ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            name += album;
                            if (haveYear) {
                                name += ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                name += year;
                            }
                        }
                    }

                    name += ")";
                }
                // Only remote items get their uri appended; for a local item the share text holds
                // just the title part.
                if (item.isRemote()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += item.uri;
                }
                itemDescription = name;
            } else {
                // With no title the uri alone is used. An item with neither a title nor a uri
                // gives the empty result.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    itemDescription = item.uri;
                }
            }
        }
        return itemDescription.length() > 0 ? getString(R.string.listening_to, itemDescription) : "";
    }

    /**
     * Stores the request first so the permission callback knows which item and which type to
     * apply. Without storage permission it either explains and then asks, or asks directly. With
     * permission it applies the type at once and clears the pending request. Example:
     * REQUEST_ALARM for row 4 with permission already granted calls setRingtoneFromItem(4,
     * TYPE_ALARM).
     */
    private void setWithPermission(int requestCode, int itemPosition) {
        pendingRequestCode = requestCode;
        pendingItemPosition = itemPosition;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // This branch runs when the system says a rationale should be shown. The request is
            // sent only on OK; the negative button and cancel both drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio223153.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemPosition = -1;
                    }
                });
            } else {
                // The answer arrives in onRequestPermissionsResult, which reads the row from
                // pendingItemPosition because this call does not carry it.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_RINGTONE: {
                    setRingtoneFromItem(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_NOTIFICATION: {
                    setRingtoneFromItem(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_ALARM: {
                    setRingtoneFromItem(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingItemPosition = -1;
        }
    }


    /**
     * Asks the playlist manager service to load the saved playlist file, passing the file name and
     * the maximum age. The result comes back to PlaylistManagerReceiver as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent playlistLoadIntent =
                new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223153.PlaylistManager.action.LOAD",
                        null, this, Audio223153_PlaylistManager.class);
        playlistLoadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        playlistLoadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(playlistLoadIntent);
    }

    /**
     * Without stream info the dialog gets only the item's title and description. With stream info,
     * the current song is added to the title after a blank line, and the stream block lists
     * status, listeners, peak, maximum and bitrate, one per line. Example: title "Radio" and song
     * "Tune" give "Radio", two line separators, then "Tune".
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        String separator;
        // The check compares by identity, so only the exact instance returned by
        // TrackInfo2.empty() counts as empty here.
        if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
            separator = "";
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            StringBuilder builder = new StringBuilder();
            separator = System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + trackInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // A nonzero streamStatus reads as online and zero reads as offline.
            int statusStringId = (trackInfo.streamStatus != 0) ?
                    R.string.metadata_status_online : R.string.metadata_status_offline;
            builder.append(getString(statusStringId));

            builder
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
                            trackInfo.uniqueListeners));

            builder
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners));

            builder
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners));

            builder
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, trackInfo.bitrate));

            trackInfoShoutcast = builder.toString();
        }
        trackInfoAlbum = "";
        trackInfoArtist = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when a metadata lookup ends. It clears the lookup state at once, then posts the
     * dialog switch to the activity's handler: the progress dialog is removed, the fields are
     * filled, the scroll is reset, and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GET_TRACK_INFO);
                    setTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * For SHUFFLE only the tint changes; the other cases also reset the drawable to the shuffle
     * icon. If the view is not there yet, nothing happens.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton shuffleIndicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, and reshuffles
     * when shuffle is turned on. It then updates the icon, stores the mode name in app
     * preferences, and shows the toast if one is given. The service's list is reshuffled only when
     * sameTracks does not match it with ours.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                boolean shuffleNeeded = true;
                if (playlist != null) {
                    if (servicePlaylist.sameTracks(playlist)) {
                        shuffleNeeded = false;
                    }
                }
                if (shuffleNeeded) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes before returning, so getSavedShuffleMode reads the new value on
                // the next call.
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF uses the plain repeat icon in the secondary tint. ONE_TRACK switches to the repeat-one
     * icon and ALL_TRACKS uses the plain icon, both in the accent tint.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView repeatIndicator =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Unlike shuffle, the repeat mode is passed to the service through setRepeatMode instead of
     * being set on the service's playlist. It is then stored on our playlist and in preferences.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * One click listener serves both buttons, so callers switch on BUTTON_POSITIVE and
     * BUTTON_NEGATIVE. Back or an outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onOkListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onOkListener)
                .setNegativeButton(android.R.string.cancel, onOkListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause in place of play only when the service is playing this activity's playlist;
     * while another playlist plays, the play button stays visible. Buttons not found yet are
     * looked up again on each call.
     */
    private void updatePlayControls(boolean isPlaying) {
        boolean updatePlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (updatePlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (updatePlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound and a file exists at the path it gives for the
     * name. A null or empty name counts as not cached. CacheSyncTask also calls this from its
     * background thread.
     */
    private boolean isFileCached(String cacheFilename) {
        if (audioCacheService != null && cacheFilename != null && cacheFilename.length() > 0) {
            File cacheFile = new File(audioCacheService.getItemPath(cacheFilename));
            return cacheFile.exists();
        }
        return false;
    }

    /**
     * Runs a cache sync once both the cache service and the playlist are there, unless one is
     * still running.
     */
    private void startCacheSync() {
        if (audioCacheService != null && playlist != null && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }
    }

    /**
     * Any non-null value that differs from trackInfoHtml counts as new, and null never does.
     * Example: while trackInfoHtml is null, every uri counts as new.
     */
    private boolean isNewHtml(String newHtml) {
        if (newHtml != null && !newHtml.equals(trackInfoHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Lowercases the type name, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Used when the app may not write system settings. OK opens this package's
     * manage-write-settings page, and onActivityResult resumes with the stored request; the
     * negative button or cancel drops it.
     */
    private void requestWriteSettings(int requestCode, int itemPosition) {
        pendingRequestCode = requestCode;
        pendingItemPosition = itemPosition;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ZenbeRel.QiroaahMummarLengkap"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingItemPosition = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemPosition = -1;
            }
        });
    }

    /**
     * Gives a newly loaded playlist to the service while keeping its current track. If the service
     * has no list, the new one is set directly. If isSame reports the service's list as ours,
     * nothing is remapped. Otherwise the method ends unchanged when the service's list does not
     * match the new one. When it does match, the current index comes from the service's list if
     * that item is what the service plays; if not, the new list is searched for the item, then for
     * its uri. The playback state is copied over before the list is set.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int newCurrentItem = -1;
                    int servicePlaylistCurrentIndex = servicePlaylist.getCurrentIndex();
                    boolean currentItemsMatch = false;
                    if (servicePlaylistCurrentIndex != -1) {
                        AudioItem servicePlaylistItem = servicePlaylist.getItem(servicePlaylistCurrentIndex);
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (AudioItem.areSame(servicePlaylistItem, currentItem)) {
                            currentItemsMatch = true;
                            newCurrentItem = servicePlaylistCurrentIndex;
                        }
                    }
                    if (!currentItemsMatch) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newCurrentItem = newPlaylist.indexOf(currentItem);
                            if (newCurrentItem == -1) {
                                String url = currentItem.uri;
                                newCurrentItem = newPlaylist.indexOfUri(url);
                            }
                        }
                    }
                    // A failed lookup leaves -1, which isValidIndex rejects, so the new list keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(newCurrentItem)) {
                        newPlaylist.setCurrentIndex(newCurrentItem);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Creates the toast on first use, then replaces its text. Null or empty messages show nothing.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * -1 means no toolbar swatch yet; the accent then comes from the primary text color of the
     * toolbar theme, or stays as it was if that theme attribute is missing. The secondary color is
     * derived from the accent through the theme when there is one, and otherwise equals the
     * accent. Every control is then retinted: accent on play, pause, previous, next, the title and
     * both times, and secondary on shuffle and repeat.
     */
    private void applyToolbarColor(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                toolbarColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
                accentColor = toolbarColor;
            }
        } else {
            accentColor = toolbarColor;
        }
        secondaryColor = accentColor;
        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), accentColor);
        }
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(accentColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(accentColor);
        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(accentColor);
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the row has
     * an item, that it is not a live stream, and, for the ringtone type, that the device has a
     * phone radio. Each failure shows its own toast. On success, SetRingtoneService gets the item,
     * the playlist folder and the type; its RINGTONE_SET and ERROR actions are the ones
     * SetRingtoneReceiver listens for.
     */
    private void setRingtoneFromItem(int itemPosition, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(itemPosition)) {
                    selectedItem = playlist.getItem(itemPosition);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra(
                                "com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_ITEM",
                                selectedItem);
                        setRingtoneIntent.putExtra(
                                "com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        setRingtoneIntent.putExtra(
                                "com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * Moves the activity's current index. Then, if the adapter has an item at that row and the
     * service is bound, it hands over the playlist and starts the service's play action with the
     * index. With no service the index still moves but nothing plays.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setResumePending(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropped so the next title update looks the view up again. If the connection has not
            // arrived yet, the same intent is used to bind; otherwise the controls refresh at
            // once.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    private void setCurrentTime(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Any type other than the three RingtoneManager ones throws, so callers pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                stringId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                stringId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                stringId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(stringId);
    }

    /**
     * Records the text in statusText even when the view is missing, so the text is still saved and
     * compared later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Gives the manager a playlist that carries the current modes and this activity's class name,
     * with no tracks added here. It then asks the manager to expand the four track arrays into
     * that playlist and save the result. The answer arrives as PLAYLIST_EXPANDED, or as ERROR with
     * ERROR_EXPANDING, and both stop the refresh animation started at the end.
     */
    private void expandPlaylist() {
        Intent expandIntent =
                new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223153.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Audio223153_PlaylistManager.class);
        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.name = "Audio223153/playlist_28";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio223153_PlaylistManager.setLoadedPlaylist(builder.build());
        expandIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio223153_track_files);
        expandIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio223153_track_titles);
        expandIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio223153_track_descriptions);
        expandIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio223153_track_types);
        expandIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        expandIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
     * the saved scroll position and starts a cache sync. Auto-play starts only if the service is
     * stopped, or paused on a different playlist, so a paused list that matches ours is not
     * restarted. A requested track takes priority over track 0, and the request is used up even
     * when playback does not start.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio223153);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        startCacheSync();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.matches(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && (!samePlaylist))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.matches(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && (!samePlaylist))) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;

        }
    }

    /**
     * Uses a fixed preferences name instead of the per-activity one, so any code that opens this
     * name sees the same shuffle and repeat choices.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.ZenbeRel.QiroaahMummarLengkap.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The playlist and service fallbacks run only when getSavedRepeatMode returns null, and it
     * returns null only without a preferences object; a missing key already gives OFF there.
     */
    private RepeatMode getEffectiveRepeatMode() {
        RepeatMode effectiveRepeatMode = getSavedRepeatMode();
        if (effectiveRepeatMode == null) {
            if (playlist != null) {
                effectiveRepeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    effectiveRepeatMode = audioService.getRepeatMode();
                } else {
                    effectiveRepeatMode = RepeatMode.OFF;
                }
            }
        }
        return effectiveRepeatMode;
    }

    private ShuffleMode getEffectiveShuffleMode() {
        ShuffleMode effectiveShuffleMode = getSavedShuffleMode();
        if (effectiveShuffleMode == null) {
            if (playlist != null) {
                effectiveShuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    effectiveShuffleMode = audioService.getShuffleMode();
                } else {
                    effectiveShuffleMode = ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return effectiveShuffleMode;
    }

    /**
     * The stored string must name a RepeatMode constant; setRepeatMode writes it with name().
     */
    private RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getAppPrefs();
        RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(
                    prefs.getString(REPEAT_MODE, RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getAppPrefs();
        ShuffleMode shuffleMode = null;
        if (prefs != null) {
            shuffleMode = ShuffleMode.valueOf(
                    prefs.getString(PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Reads the row stored by saveListPosition from this activity's own preferences, and scrolls
     * to the top if none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's player state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == -1) {
                firstVisibleIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt(LIST_INDEX, firstVisibleIndex);
                    if (playlist != null) {
                        ed.putString(PLAYER_STATE, playlist.playerState.name());
                        ed.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * True when the bound service holds a playlist that matches ours; it does not tell whether
     * sound is playing. Every service broadcast in AudioServiceReceiver is filtered through it.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null) {
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (playlist.matches(servicePlaylist)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Before API 23 there is no runtime grant for writing settings, so it reports true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing telephony service counts as having a phone. Only PHONE_TYPE_NONE, as on a
     * Wi-Fi-only tablet, reports false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * progressWhenReady is cleared once the animation really starts, so onCreateOptionsMenu starts
     * it no more than once.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            // The menu is not ready yet; start once it is created
            progressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Rebuilds the player strip from the service. If the service holds this playlist and its track
     * is prepared, the bar's maximum becomes the duration and both times are filled in. The title
     * is taken from the service only when none is shown or it reads no_track, and polling starts
     * if playing. An unprepared track shows progress 0. For any other playlist, or none,
     * everything resets: 0:00 times, the no_track title, a stopped blink, and a list redraw.
     */
    private void updateControls() {
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                int total = 0;
                int currentPosition = 0;
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    boolean trackChanged = false;
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        trackChanged = true;
                    }
                    if (trackChanged) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTime(TimeFormatter.format(total));
                    } else {
                        setTotalTime("0:00");
                    }
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Reacts only to user drags; setProgress calls from code pass fromUser as false.
                // The time label follows the drag even when the service holds another playlist,
                // but only a matching one seeks.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                String time = TimeFormatter.format(progress);
                                setCurrentTime(time);
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                boolean isPlaying = audioService.isPlaying();
                updatePlayControls(isPlaying);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayControls(false);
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
     * Puts the current playlist object into the manager's static slot before sending the save
     * intent with PLAYLIST_FILENAME.
     */
    private void savePlaylistState() {
        Intent playlistSaveIntent =
                new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223153.PlaylistManager.action.SAVE",
                        null, this, Audio223153_PlaylistManager.class);
        playlistSaveIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Audio223153_PlaylistManager.setLoadedPlaylist(playlist);
        startService(playlistSaveIntent);
    }

    /**
     * Does nothing until the time view has been looked up, since the blinker toggles only that
     * view.
     */
    private void resetBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION for a row that is no longer bound,
     * are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the row position as its item id and the action as its group id, and
     * onContextItemSelected decodes both. The ringtone entry also needs a phone radio. If the row
     * has no item, the header falls back to a generic title.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) return;
        AudioItem clickedItem = playlist.getItem(position);
        if (clickedItem != null) {
            menu.setHeaderTitle(clickedItem.title);
            menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio223153_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return AUDIO_TYPE;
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

    /**
     * Back from the system write-settings page: if the grant was given and a request is pending,
     * the flow continues into the storage permission step; without the grant the pending request
     * is dropped. Every result code is also passed to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemPosition != -1) {
                        setWithPermission(pendingRequestCode, pendingItemPosition);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemPosition = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play restarts the service on the activity's current index. Previous and next go through the
     * service only while it holds this playlist; otherwise they just move our current index and
     * redraw the list. Shuffle switches between two modes, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {

                case R.id.play: {
                    if (audioService != null) {
                        // The playlist is handed over before each play, so the service plays this
                        // screen's tracks even if it held another list.
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                        Intent intent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // When the service holds a different list, previous moves only the highlight in
                // our list, without starting playback.
                case R.id.prev: {
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.next: {
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                // Reads the effective mode, so a saved preference decides which way the toggle
                // goes.
                case R.id.indicator_shuffle: {
                    ShuffleMode shuffleMode = getEffectiveShuffleMode();
                    if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                // Each tap moves to the next repeat mode and shows a toast naming it.
                case R.id.indicator_repeat: {
                    RepeatMode repeatMode = getEffectiveRepeatMode();
                    switch (repeatMode) {
                        case OFF: {
                            setRepeatMode(RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            setRepeatMode(RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * The item id is the row position and the group id is the action. An id of -1, or an unknown
     * group, goes to the superclass. Every handled group returns true, even when its checks fail
     * and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int clickedId = item.getItemId();
        if (clickedId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // showDialog creates the progress dialog, and onPrepareDialog then starts the lookup
            // for pendingTrackItem.
            case MENU_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(clickedId);
                    if (selectedItem != null) {
                        pendingTrackItem = selectedItem;
                        showDialog(GET_TRACK_INFO);
                    }
                }
                break;
            }
            // Write-settings access comes first, then storage permission inside setWithPermission;
            // the type and the row travel through pendingRequestCode and pendingItemPosition.
            case MENU_GROUP_RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setWithPermission(REQUEST_RINGTONE, clickedId);
                    } else {
                        requestWriteSettings(REQUEST_RINGTONE, clickedId);
                    }
                }
                break;
            }
            case MENU_GROUP_NOTIFICATION: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setWithPermission(REQUEST_NOTIFICATION, clickedId);
                    } else {
                        requestWriteSettings(REQUEST_NOTIFICATION, clickedId);
                    }
                }
                break;
            }
            case MENU_GROUP_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setWithPermission(REQUEST_ALARM, clickedId);
                    } else {
                        requestWriteSettings(REQUEST_ALARM, clickedId);
                    }
                }
                break;
            }
            case MENU_GROUP_SHARE: {
                if (!shareEnabled) {
                    break;
                }
                String messageToShare = "";
                Intent intent = null;
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(clickedId);
                    if (selectedItem != null) {
                        // If the item has neither a title nor a uri, the description is empty and
                        // is replaced by a listening_to line with the app name.
                        messageToShare = describeItem(selectedItem);

                        if (messageToShare.length() == 0) {
                            String appName = AppNames.getAppName(this, appIndex);
                            messageToShare = getString(R.string.listening_to, appName);
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, messageToShare);
                    } else {
                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;
            }
            case MENU_GROUP_DOWNLOAD_AND_PLAY: {
                // Download the track and start playing it once the download is done
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(clickedId);
                    if (selectedItem != null) {
                        if (selectedItem.isRemote() && (!selectedItem.type.isLiveStream())) {
                            // Two pending intents are built. One plays this row in the service
                            // once the download is done; the other reloads the saved playlist and
                            // travels inside the first. Each gets a fresh request code, so neither
                            // matches an existing PendingIntent.
                            int pendingIntentRequestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String title = selectedItem.title;
                            Intent playTrackIntent =
                                    new Intent("com.ZenbeRel.QiroaahMummarLengkap.audio.action.PLAY",
                                            null, this, AudioService.class);
                            playTrackIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX",
                                    clickedId);
                            playTrackIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE",
                                    0);
                            if (playlist != null) {
                                playTrackIntent.putExtra(
                                        "com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            playTrackIntent.putExtra(
                                    "com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio223153_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playTrackIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TITLE",
                                        title);
                            }
                            Intent playlistLoadIntent = Audio223153_PlaylistManager.createLoadIntent(this,
                                    PLAYLIST_FILENAME);
                            int playlistLoadRequestCode = RequestCodes.next();
                            PendingIntent playlistLoadPendingIntent =
                                    PendingIntent.getService(this, playlistLoadRequestCode, playlistLoadIntent, 0);
                            playTrackIntent.putExtra(
                                    "com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_LOAD_INTENT",
                                    playlistLoadPendingIntent);
                            PendingIntent playTrackPendingIntent =
                                    PendingIntent.getService(this, pendingIntentRequestCode, playTrackIntent, 0);
                            // If the cache service is not bound, it is started with a DOWNLOAD
                            // action carrying the same uri, an autoplay flag and the play intent.
                            if (playTrackPendingIntent != null) {
                                AudioCacheService cacheService = audioCacheService;
                                if (cacheService != null) {
                                    cacheService.downloadItem(selectedItem.uri, false,
                                            true, playTrackPendingIntent);
                                } else {
                                    Intent cacheServiceStartIntent = new Intent(
                                            "com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheServiceStartIntent.putExtra(
                                            "com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI",
                                            selectedItem.uri);
                                    cacheServiceStartIntent.putExtra(
                                            "com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY",
                                            true);
                                    cacheServiceStartIntent.putExtra(
                                            "com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY_INTENT",
                                            playTrackPendingIntent);
                                    startService(cacheServiceStartIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }
            // Local items and live streams are skipped here; without a bound cache service the
            // download goes out as a DOWNLOAD intent with autoplay off.
            case MENU_GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(clickedId);
                    if (selectedItem != null && selectedItem.isRemote() && (!selectedItem.type.isLiveStream())) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent(
                                    "com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI",
                                    selectedItem.uri);
                            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(selectedItem.uri);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it this entry does nothing.
            case MENU_GROUP_REMOVE_FROM_QUEUE: {
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(clickedId);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_PLAY:
            case MENU_GROUP_RESUME: {
                playTrack(clickedId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the row is the service's current track within this
            // playlist; other rows are ignored.
            case MENU_GROUP_PAUSE: {
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(clickedId)) {
                                audioService.errorCount = 0;
                                audioService.setResumePending(false);
                                Intent intent = new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_STOP: {
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(clickedId)) {
                                audioService.errorCount = 0;
                                audioService.setResumePending(false);
                                Intent intent = new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            }
            // For the row now playing, the service seeks to 0 and the saved progress in the cache
            // is cleared. For any other row only the saved progress is cleared, which needs the
            // cache service. The list redraws only when something changed.
            case MENU_GROUP_RESET_POSITION: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(clickedId)) {
                        audioService.errorCount = 0;
                        audioService.setResumePending(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(clickedId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(clickedId), 0);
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
            // Uses the bound cache service directly, or starts it with a DELETE action for the uri
            // when it is not bound.
            case MENU_GROUP_REMOVE_FROM_CACHE: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(clickedId);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(selectedItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI",
                                    selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Inflates the controls stub, wires the buttons and the list, and restores the dialog and menu
     * state from the bundle, then gets the playlist. If the manager is busy, its broadcast will
     * deliver the playlist. If the resources are expandable, the saved file is loaded. Otherwise
     * the playlist is built from the four string arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio223153_activity_title);
        boolean showingInfo = false;
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View configuredView = stub.inflate();

            if (configuredView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton control = (ImageButton) findViewById(R.id.prev);
        if (control != null) control.setOnClickListener(this);
        control = (ImageButton) findViewById(R.id.next);
        if (control != null) control.setOnClickListener(this);
        control = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (control != null) control.setOnClickListener(this);
        control = (ImageButton) findViewById(R.id.indicator_repeat);
        if (control != null) control.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appIndex == -1) {
            appIndex = AppNames.getAppNameResId(this);
        }
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = showingInfo;
            trackInfoHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A lookup found in the bundle counts as showing info, which later drops the one-day
            // age limit for the playlist file.
            if (pendingTrackItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(IS_PLAYLIST_EXPANDABLE);
        }
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreating the activity does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra(IS_FROM_NOTIFICATION, false);
        }
        autoPlayPending = false;
        if (!Audio223153_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio223153_track_types,
                    R.array.Audio223153_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A day is passed only when neither the info dialog nor a lookup is being
                // restored; otherwise 0 is passed.
                boolean checkForNewerFile = !showingInfo;
                boolean haveOlderFile = !showingTrackInfo;
                long maxAgeMillisecs = 0;
                if (checkForNewerFile && haveOlderFile) {
                    maxAgeMillisecs = DAY_IN_MILLISECS;
                }
                loadPlaylistFile(maxAgeMillisecs);
            } else {
                PlaylistBuilder builder = new PlaylistBuilder(this);
                builder.name = "Audio223153/playlist_28";
                PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Audio223153_track_files,
                        R.array.Audio223153_track_titles,
                        R.array.Audio223153_track_descriptions,
                        R.array.Audio223153_track_types);
                tracksBuilder.source = PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getEffectiveShuffleMode();
                tracksBuilder.repeatMode = getEffectiveRepeatMode();
                tracksBuilder.activityClassName = getClass().getName();
                playlist = tracksBuilder.build();

                refreshList();
            }
        } else {
            // While the manager is busy, the playlist arrives by broadcast. On a fresh start the
            // expandable flags are worked out here; after a restore they come from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio223153_track_types, R.array.Audio223153_track_files);
            }
            if (Audio223153_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 applies theme-derived colors until onToolbarSwatchReady supplies a swatch.
        applyToolbarColor(-1);
    }

    /**
     * GET_TRACK_INFO is an indeterminate progress dialog whose cancel stops a running lookup.
     * TRACK_INFO inflates the info layout and keeps trackInfoView for onPrepareDialog and
     * onSaveInstanceState. Both ways of closing the info dialog clear showingTrackInfo, so it is
     * not restored.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(GET_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            case TRACK_INFO: {
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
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
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * The share item is forced into the action bar with its icon, or removed. The refresh item
     * stays only when needRefreshAction is set, and an animation requested before the menu existed
     * starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareMenuItem = null;
        if (showShareItem) {
            shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * The repeat items act only when a playlist exists. The shuffle items call setShuffleMode but
     * leave consumed false, so the superclass also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first because the list is replaced when the
                // expanded playlist arrives, and refreshList then restores it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            }
            // With a prepared track, the share text uses the service's now-playing text plus the
            // uri for remote items. Otherwise the playlist's current item is described. An empty
            // result falls back to the app name.
            case R.id.share: {
                String messageToShare = "";
                if (audioService != null && audioService.isPrepared()) {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0 &&
                            (!(track.equals(getString(R.string.no_track))))) {
                        messageToShare = getString(R.string.listening_to, track);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (messageToShare.length() > 0) {
                                messageToShare += " ";
                            }
                            messageToShare += currentItem.uri;
                        }
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            messageToShare = describeItem(currentItem);
                        }
                    }
                }
                if (messageToShare.length() == 0) {
                    String appName = AppNames.getAppName(this, appIndex);
                    messageToShare = getString(R.string.listening_to, appName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, messageToShare);
                startActivity(intent);
                consumed = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and the track on every pause, so a later restoreListPosition can
     * return to them.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Runs before each show. The title falls back to track_has_no_title. Each of the artist,
     * album, year, stream and description rows shows its heading, divider and text only when its
     * field is non-empty. The scroll offset is applied by posting to the scroll view, so it runs
     * after layout.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO: {
                if (!showingTrackInfo) {
                    break;
                }
                if (trackInfoView == null) {
                    break;
                }
                View view;
                view = trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    String title = trackInfoTitle;
                    if (title == null || title.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    ((TextView) view).setText(title);
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                view = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (view != null) {
                        ((TextView) view).setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                view = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (view != null) {
                        ((TextView) view).setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                view = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (view != null) {
                        ((TextView) view).setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                view = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (view != null) {
                        ((TextView) view).setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                view = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (view != null) {
                        ((TextView) view).setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                        }
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }
                break;
            }
            // Chooses the lookup by item kind. A live stream uses MetadataTask2, unless isNewHtml
            // finds the uri unchanged, in which case empty info is shown at once. An asset opens a
            // descriptor inside the playlist folder for AssetInfoTask. Anything else goes to
            // FileMetadataTask with its uri. With no pending item, Audio223153UnableTrackInfoTask
            // is posted instead.
            case GET_TRACK_INFO: {
                if (pendingTrackItem == null) {
                    if (handler != null) {
                        handler.post(new Audio223153UnableTrackInfoTask(this));
                    }
                    break;
                }
                final AudioItem item = pendingTrackItem;
                if (item.type.isLiveStream()) {
                    boolean getNewTrackInfo = isNewHtml(item.uri);
                    if (!getNewTrackInfo) {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                    if (getNewTrackInfo) {
                        pendingTrackItem = item;
                        final MetadataTask.OnTrackInfoListener listener = new Audio223153MetadataListener(this, item);
                        MetadataTask2 streamInfoTask = new MetadataTask2(listener);
                        metadataTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    }
                } else {
                    this.pendingTrackItem = item;
                    final TrackInfoCallback listener = new Audio223153TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask audioInfoTask = new AssetInfoTask(listener);
                        metadataTask = audioInfoTask;
                        try {
                            String path = item.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            // A null or empty folder leaves the uri as the asset path. Example:
                            // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            if (!(audioFolder == null || "".equals(audioFolder))) {
                                path = audioFolder + "/" + path;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(path);
                            audioInfoTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio223153ShowTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        FileMetadataTask fileMetadataTask = new FileMetadataTask(listener);
                        metadataTask = fileMetadataTask;
                        fileMetadataTask.execute(new String[]{item.uri});
                    }
                }
                break;
            }
        }
    }

    /**
     * Each time the menu opens, the submenu entries matching the effective shuffle and repeat
     * modes are checked. The repeat id starts at off in case the switch matches nothing.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                ShuffleMode shuffleMode = getEffectiveShuffleMode();
                int shuffleItemId;
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    shuffleItemId = R.id.shuffle_mode_off;
                } else {
                    shuffleItemId = R.id.shuffle_mode_on;
                }

                MenuItem shuffleSubItem = subMenu.findItem(shuffleItemId);
                if (shuffleSubItem != null) {
                    shuffleSubItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getEffectiveRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: {
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem repeatSubItem = subMenu.findItem(repeatItemId);
                if (repeatSubItem != null) {
                    repeatSubItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The row comes from pendingItemPosition, set before the request. A denied or empty result
     * applies nothing, and the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingItemPosition = -1;
    }

    /**
     * On return to a stopped activity with expandable resources, an EXPANDED status runs the
     * expansion again and a SAVED status reloads the file with the one-day age. Other statuses
     * leave the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio223153_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(DAY_IN_MILLISECS);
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
     * Set true here and cleared in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog fields and the info scroll offset so that onCreate can rebuild the dialog.
     * The offset is read from the live view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }
        savedInstanceState.putString(LAST_BAD7_HTML, trackInfoHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY, progressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(IS_PLAYLIST_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds the playback service with a START intent, binds the cache service, registers the three
     * local receivers, then refreshes the controls. Each step is guarded, so a second onStart
     * without an onStop does not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes the return value of bindService, so a failed bind is tried again on
            // the next onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(
                            "com.ZenbeRel.QiroaahMummarLengkap.Audio223153.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.ZenbeRel.QiroaahMummarLengkap.Audio223153.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.ZenbeRel.QiroaahMummarLengkap.Audio223153.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.ZenbeRel.QiroaahMummarLengkap.Audio223153.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.ZenbeRel.QiroaahMummarLengkap.Audio223153.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateControls();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds both services and unregisters all three receivers. Clearing titleView and seekBar
     * makes the next update look them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio223153_PlaylistManager.isSaving(this)) {
                savePlaylistState();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindRequested is included so that a bind still waiting for its connection is released as
        // well.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A real swatch, any value other than -1, also colors the background of the control strip. The
     * title text color then becomes the accent through applyToolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControlOverlay =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlOverlay != null) {
                musicControlOverlay.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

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
     * Handles the manager's results. LOADED and EXPANDED both take the manager's static playlist,
     * reapply the saved modes, merge it into the service and redraw. LOADED also saves the
     * playlist and refreshes the player controls, while EXPANDED stops the animation. NOT_LOADED
     * falls through to an expansion, and ERROR with ERROR_EXPANDING stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223153.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                boolean canMergePlaylists = true;
                // canMergePlaylists must be worked out before playlist is replaced below.
                // Afterwards matches would compare the service's list against the newly loaded
                // one and give a different answer.
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist))) {
                    canMergePlaylists = false;
                }

                // Read before the playlist is swapped; when no preference is found, the modes come
                // from the old playlist.
                RepeatMode savedRepeatMode = getEffectiveRepeatMode();
                ShuffleMode savedShuffleMode = getEffectiveShuffleMode();
                Playlist expandedPlaylist = Audio223153_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    mergePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());
                    savePlaylistState();
                    // Runs after mergePlaylist, so the service ends up with this object whenever
                    // its list matched the old one.
                    if (canMergePlaylists) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updateControls();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223153.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no usable saved file, the playlist is built by expanding the resources.
                expandPlaylist();
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223153.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean canMergePlaylists = true;
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist))) {
                    canMergePlaylists = false;
                }
                RepeatMode savedRepeatMode = getEffectiveRepeatMode();
                ShuffleMode savedShuffleMode = getEffectiveShuffleMode();
                Playlist expandedPlaylist = Audio223153_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    mergePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());
                    if (canMergePlaylists) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223153.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223153.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent
                        .getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status string must name a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
     * Ignores every broadcast while the service holds another playlist. On STATE_CHANGED: Stopped
     * zeroes the bar and blanks a real title; Preparing shows the pause button before playback
     * begins; Playing rebuilds the controls; Paused starts blinking. The list redraws after every
     * state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateName =
                        intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.STATE");
                intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
                PlaybackState playbackState = PlaybackState.valueOf(playbackStateName);
                switch (playbackState) {
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayControls(false);
                        resetBlink();
                        // The title is blanked only when it does not already read no_track.
                        if (statusText != null) {
                            boolean statusIsNotNoTrack =
                                    (!statusText.equals(getString(R.string.no_track)));
                            String newText = "";
                            if (statusIsNotNoTrack) {
                                setTrackTitle(newText);
                            }
                        }
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing: {
                        updateControls();
                        updatePlayControls(true);
                        resetBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayControls(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.ZenbeRel.QiroaahMummarLengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String time = TimeFormatter.format(seekPosition);
                    setCurrentTime(time);
                }
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Real text that arrives while the service is stopped
                // is blanked if a title other than no_track is showing.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!(statusText.equals(getString(R.string.no_track)))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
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
     * A background pass over the playlist that brings the cache flags in line with the files and
     * marks the item being played. With the playback service bound it also starts queued
     * auto-downloads and updates play states; without it only the file checks run. It returns
     * whether anything changed, and onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio223153 activity = Audio223153.this;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            boolean cachingEnabled = false;
            boolean autoDownloadEnabled = false;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            if (playlist != null && activity.audioCacheService != null) {
                cachingEnabled = CachePolicy.isCachingEnabled();
                autoDownloadEnabled = CachePolicy.isAutoDownloadEnabled();
                AudioItem nowPlayingItem = null;
                if (audioService != null) {
                    boolean isPlayingThisPlaylist =
                            playlist.matches(audioService.getPlaylist());
                    if (isPlayingThisPlaylist) {
                        nowPlayingItem = audioService.getCurrentItem();
                    } else {
                        nowPlayingItem = AudioItem.empty();
                    }
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isNowPlayingItem = item.matches(nowPlayingItem);
                            if (activity.audioCacheService.isItemAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // An item stays marked cached only while the cache storage is there and
                                // its file still exists. For example, unmounted storage or a
                                // deleted file clears the flag. A DOWNLOADED item with its file
                                // becomes cached, and one without it falls back to NONE.
                                if (cacheItem.downloaded) {
                                    boolean cached = cachingEnabled &&
                                            activity.isFileCached(cacheItem.fileName);
                                    if (!cached) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheState.DOWNLOADED) {
                                    boolean cached = cachingEnabled &&
                                            activity.isFileCached(cacheItem.fileName);
                                    if (cached) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheState cacheState = cacheItem.status;
                                // Queued items download only when auto-download is on, and only
                                // when they are remote and not live streams. A row still marked
                                // PLAYING or STREAMING that is not the service's current item of
                                // this playlist becomes STOPPED.
                                if (autoDownloadEnabled && cacheState == CacheState.QUEUED) {
                                    if (item.isRemote()) {
                                        if (!(item.type.isLiveStream())) {
                                            activity.audioCacheService.download(item.uri);
                                        }
                                    }
                                } else if ((cacheState == CacheState.PLAYING) ||
                                        (cacheState == CacheState.STREAMING)) {
                                    if (!isPlayingThisPlaylist || !isNowPlayingItem) {
                                        activity.audioCacheService.setItemStatus(uri, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item of this playlist is then marked STREAMING or
                            // PLAYING while sound plays, or PAUSED. Either way the pass counts as
                            // changed, so the list redraws on every sync while something plays.
                            if (isPlayingThisPlaylist && isNowPlayingItem) {
                                if (audioService.isPlaying()) {
                                    CacheState state;
                                    if (audioService.isStreaming()) {
                                        state = CacheState.STREAMING;
                                    } else {
                                        state = CacheState.PLAYING;
                                    }
                                    activity.audioCacheService.setItemStatus(uri, state);
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isItemAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean cached = cachingEnabled &&
                                            activity.isFileCached(cacheItem.fileName);
                                    if (!cached) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheState.DOWNLOADED) {
                                    boolean cached = cachingEnabled &&
                                            activity.isFileCached(cacheItem.fileName);
                                    if (cached) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheState.NONE);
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
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean, so the cast holds. A cancelled task skips the
            // redraw.
            boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
