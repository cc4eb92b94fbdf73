/*
 * Shows a list of audio tracks and drives playback through a bound AudioService, while a bound
 * AudioCacheService tracks downloads and a background CacheSyncTask reconciles cache state with
 * files on disk and with playback. The playlist is either built at once from resource arrays in
 * onCreate or loaded, expanded and saved through the playlist manager service, whose broadcasts
 * swap in the new list and pass it on to the audio service. onStart binds both services and
 * registers three local receivers, and onStop undoes all of it. Shuffle and repeat modes persist
 * in shared preferences, and the context menu offers track info, sharing and setting a track as a
 * system sound.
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
 * The activity is its own click, item-click and context-menu listener, so button taps and adapter
 * callbacks all arrive at onClick, onItemClick and onCreateContextMenu below.
 */
public class Audio223272 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Playlist file name that goes into every LOAD, EXPAND and SAVE intent sent to the playlist
     * manager, and into the load intent built for cached playback, so all of them refer to one
     * file.
     */
    private static final String RSS_FILE_NAME = "Audio223272_playlist.json";
    /**
     * Named preferences file shared by getPrefs; it holds only the shuffle and repeat modes. The
     * list scroll position lives in the activity-private preferences instead.
     */
    private static final String SHARED_PREF_NAME = "com.ZenbeRel.QiroaahMummarLengkap.AudioActivity";
    /**
     * Both mode keys store the enum's name(), which is read back with valueOf, so a stored string
     * has to match an existing constant name exactly.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    private static boolean initialized = true;
    /**
     * One checker is shared by every instance of this screen; isParentReachable asks it with the
     * "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set only when onToolbarSwatchReady gets a background other than -1, and then painted behind
     * the music controls.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance state and compared with the no_track string to decide whether later updates may
     * overwrite the title.
     */
    private String statusText;
    /**
     * Null until the service connection delivers it, and set back to null in onDestroy; almost
     * every method that uses it checks for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Becomes true as soon as bindService reports success in onStart, before the connection
     * callback arrives, so onStop unbinds even a connection still in progress.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync runs at a time: startCacheSync replaces the task only once it has finished,
     * and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once when dialog 2 is created; onPrepareDialog fills its text views and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view, saved across recreation and applied again
     * after the dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are the dialog's sections; an empty or null string hides that
     * section's heading, line and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. A non-null value when dialog 3 is prepared starts a fetch
     * for it, and it is saved as a parcelable so a fetch cut short by recreation starts again.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info fetch, kept so the progress dialog's cancel and onDestroy can cancel it with
     * interruption.
     */
    MetadataTask trackInfoTask;
    /**
     * A live stream whose uri equals this value skips the metadata fetch and shows the dialog
     * without stream data; it is kept across recreation in the instance state.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays mark the playlist as expandable; then the playlist goes
     * through the manager's load, expand and save cycle, onStop saves it and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is started once both the service and the playlist are present; every path
     * that acts on it clears it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Set in onCreate and assumed non-null afterwards: several methods call getAdapter on it
     * without a check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the menu keeps the refresh action; its action view is expanded to show
     * refresh progress and collapsed to end it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh request made before the options menu existed, so onCreateOptionsMenu can
     * start the progress once the item is there.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu or is removed.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog should be visible; cleared by its OK button or by cancelling it,
     * and saved so a recreated activity knows a dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist; on service connection it can be replaced by the service's
     * instance when the two match, so both then share one object.
     */
    private Playlist playlist;
    private CacheStatus cacheStatus;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the app name, resolved in onCreate when still -1 and used in the fallback
     * share text.
     */
    int appIndex = -1;
    /**
     * Remembers which sound type (1 ringtone, 2 notification, 3 alarm) and which list position a
     * permission step was started for; -1 means no request is waiting. Every outcome of a
     * permission dialog resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingItemPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new mode message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * Starting colors until applyColors runs in onCreate. Primary tints the play, pause, prev and
     * next buttons and the texts; accent tints the shuffle and repeat icons in their off state.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound is set by the connection callback, bindPending by a bind request still waiting;
     * onStart and playTrack check them to avoid binding twice, and onStop unbinds when either is
     * set.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * These flags gate both the context-menu entries and their handlers; they start true and
     * nothing in this class changes them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Visibility the blink runnable applies on its next tick, flipped after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from fetch
     * callbacks run dialog work on that thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra on a fresh start; -1
     * means none. The service connection or refreshList plays it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it publishes the service, redraws the controls and
     * reconciles the two playlists; on disconnect it only clears serviceBound and keeps the old
     * reference.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Casts the binder to ServiceBinder and takes the service from its serviceRef; the
            // null checks further down cover a null result.
            Audio223272.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio223272.this.serviceBound = true;
            Audio223272.this.updatePlaybackUi();
            // A service already paused on this screen's playlist makes the time label blink at
            // once, as a Paused broadcast would.
            if (Audio223272.this.audioService != null && Audio223272.this.isPlaylistActive() && Audio223272.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio223272.this.startBlinking();
            }
            // Reconciliation needs both a playlist and a service; without a playlist yet, the
            // manager receiver or refreshList does this work later.
            if (Audio223272.this.playlist != null && Audio223272.this.audioService != null) {
                Playlist servicePlaylist = Audio223272.this.audioService.getPlaylist();
                // A non-empty service playlist that matches ours is adopted, so the current index
                // and state come from the service and the adapter shows that same object. A
                // non-empty one that does not match is left in the service untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio223272.this.playlist.matches(servicePlaylist)) {
                        Audio223272.this.playlist = servicePlaylist;
                        Audio223272.this.audioService.errorCount = 0;
                        Audio223272.this.audioService.setResumePending(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio223272.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or absent service playlist receives ours, with the error count
                    // cleared and no resume pending.
                    Audio223272.this.audioService.setPlaylist(Audio223272.this.playlist);
                    Audio223272.this.audioService.errorCount = 0;
                    Audio223272.this.audioService.setResumePending(false);
                }
                // A track requested by the launching intent wins over autoPlayPending; both are
                // cleared afterwards so a later reconnect does not start playback again.
                if (Audio223272.this.autoPlayTrack >= 0) {
                    Audio223272.this.playTrack(Audio223272.this.autoPlayTrack);
                    Audio223272.this.autoPlayTrack = -1;
                    Audio223272.this.autoPlayPending = false;
                } else if (Audio223272.this.autoPlayPending) {
                    Audio223272.this.playTrack(0);
                    Audio223272.this.autoPlayPending = false;
                }
            }
            // Repaints shuffle and repeat icons now that the service is known.
            Audio223272.this.refreshIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Audio223272.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cache service comes from the same kind of binder as the audio service.
            Audio223272.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio223272.this.cacheBound = true;
            // The cache service's file names are set before the first sync starts; startCacheSync
            // needs the service to be present, so it runs last.
            Audio223272.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audio223272.this.audioCacheService.mergeAndDeleteFile("Audio223272_cache.dat");
            Audio223272.this.startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound lets the next onStart bind again.
            Audio223272.this.cacheBound = false;
            Audio223272.this.cacheStatus = null;
        }
    };

    // Toggles the current time label while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each timer tick alternates the time label between VISIBLE (0) and INVISIBLE (4);
            // stopBlinking stops the timer and leaves the label visible.
            if (Audio223272.this.currentTimeView != null) {
                Audio223272.this.currentTimeView.setVisibility(Audio223272.this.blinkVisible ? 0 : 4);
                Audio223272.this.blinkVisible = !Audio223272.this.blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and current time once a second. It reposts itself only while the
     * service reports playing, so the loop ends by itself after a pause or stop, and
     * updatePlaybackUi or a Playing broadcast starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (Audio223272.this.audioService != null) {
                if (Audio223272.this.seekBar != null) {
                    int pos = Audio223272.this.audioService.getCurrentPosition();
                    // A position of -1 means the service has none to report; the label then reads
                    // 0:00.
                    if (pos != -1) {
                        Audio223272.this.seekBar.setProgress(pos);
                        Audio223272.this.setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        Audio223272.this.seekBar.setProgress(pos);
                        Audio223272.this.setCurrentTimeText("0:00");
                    }
                    if (Audio223272.this.audioService.isPlaying()) {
                        Audio223272.this.seekBar.postDelayed(Audio223272.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share and "listening to" text. For example, title "T", album "A" and year "Y"
     * give "T (A, Y)". A shareable item appends " " plus its url. An item with no title falls back
     * to its url, and with neither the text is empty.
     */
    private String getNowPlayingText(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String albumText = item.album;
                String artistText = item.artist;
                String yearText = item.year;
                boolean shouldShowAlbum = albumText != null && albumText.length() > 0;
                boolean shouldShowArtist = artistText != null && artistText.length() > 0;
                boolean shouldShowYear = yearText != null && yearText.length() > 0;
                // Only the parts that are present join, comma-separated, in album, artist, year
                // order; for example artist "B" and year "Y" with no album turn title "T" into "T
                // (B, Y)".
                if (shouldShowAlbum || shouldShowArtist || shouldShowYear) {
                    String concat = title + " (";
                    if (shouldShowAlbum) {
                        concat = concat + albumText;
                        if (shouldShowArtist) {
                            concat = concat + ", " + artistText;
                        }
                        if (shouldShowYear) {
                            concat = concat + ", " + yearText;
                        }
                    } else if (shouldShowArtist) {
                        concat = concat + artistText;
                        if (shouldShowYear) {
                            concat = concat + ", " + yearText;
                        }
                    } else if (shouldShowYear) {
                        concat = concat + yearText;
                    }
                    title = concat + ")";
                }
                // Remote items get a space and the uri appended; for example "T (A)" with uri "u"
                // gives "T (A) u". Other items keep the bare title.
                if (item.isRemote()) {
                    trackTitle = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    trackTitle = title;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                trackTitle = item.uri;
            }
        }
        // Empty text stays empty so callers can put their own fallback in; otherwise it is wrapped
        // in the listening_to format string.
        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
    }

    /**
     * Stores the request, then either asks for storage write permission, first through a rationale
     * dialog when the system suggests one, or, when already granted, sets the sound at once. The
     * permission request uses the type as its request code, so onRequestPermissionsResult knows
     * which sound to set.
     */
    private void startSetSound(int type, int position) {
        this.pendingPermissionType = type;
        this.pendingItemPosition = position;

        // A result other than 0 (PERMISSION_GRANTED) means storage write access still has to be
        // requested.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // -2 is the negative button and clears the pending request; -1 is the
                        // positive button and requests the permission with the stored type as
                        // request code.
                        switch (which) {
                            case -2:
                                Audio223272.this.pendingPermissionType = -1;
                                Audio223272.this.pendingItemPosition = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Audio223272.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio223272.this.pendingPermissionType);
                                return;
                            default:
                                Audio223272.this.pendingPermissionType = -1;
                                Audio223272.this.pendingItemPosition = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio223272.this.pendingPermissionType = -1;
                        Audio223272.this.pendingItemPosition = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Menu type 3 maps to system type 4, the alarm type in getRingtoneLabel; types 1 and 2
        // pass through unchanged, and any other type sets nothing.
        switch (type) {
            case 1:
                setRingtone(position, 1);
                break;
            case 2:
                setRingtone(position, 2);
                break;
            case 3:
                setRingtone(position, 4);
                break;
            default:
                break;
        }
        // Cleared after an immediate set, as no permission result will follow.
        this.pendingPermissionType = -1;
        this.pendingItemPosition = -1;
    }

    /**
     * Starts the playlist manager with a LOAD action for the playlist file and the given maximum
     * age. PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts, and NOT_LOADED
     * falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223272.PlaylistManager.action.LOAD", null, this, Audio223272_PlaylistManager.class);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", RSS_FILE_NAME);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields from an item and optional stream metadata. With a song title, the
     * item title "Radio" and song "Song" become "Radio", two line breaks, then "Song"; the stream
     * block lists status, listeners, peak, maximum and bitrate on separate lines.
     */
    private void applyTrackInfo(AudioItem trackItem, TrackInfo2 metadata) {
        String shoutcastString;
        // The test is by reference, against the object empty() returns, so only that object or
        // null leaves out the song title and stream block.
        if (metadata != null && metadata != TrackInfo2.empty()) {
            String endl = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                this.trackInfoTitle = trackItem.title + endl + endl + metadata.getSongTitle();
            } else {
                this.trackInfoTitle = trackItem.title;
            }
            // A nonzero streamStatus reads as online, zero as offline; the current-listener line
            // takes both the current and the unique listener counts.
            shoutcastString = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + endl
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + endl
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + endl
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + endl
                    + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        } else {
            this.trackInfoTitle = trackItem.title;
            shoutcastString = "";
        }
        this.trackInfoShoutcast = shoutcastString;
        // Artist, album and year are cleared on every call, so onPrepareDialog hides those three
        // sections for any info shown through here.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = trackItem.description;
    }

    /**
     * Called when a fetch ends; it clears the task and the pending item at once, then on the
     * handler's thread swaps progress dialog 3 for info dialog 2. removeDialog discards the
     * managed dialog 3, so the next fetch gets it built anew by onCreateDialog.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 metadata) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio223272.this.removeDialog(3);
                    Audio223272.this.applyTrackInfo(item, metadata);
                    // New info always opens scrolled to the top.
                    Audio223272.this.trackInfoScrollY = 0;
                    Audio223272.this.showingTrackInfo = true;
                    Audio223272.this.showDialog(2);
                    Audio223272.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the accent color and SHUFFLE in the primary color; the
     * drawable itself is reset in the non-shuffle branches only.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            int iconColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconColor = this.accentColor;
                    break;
                case SHUFFLE:
                    iconColor = this.primaryColor;
                    break;
                default:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to our playlist and to the service's, reshuffling when shuffle is switched
     * on, repaints the icon, stores the mode and optionally shows a toast. Menu options pass a
     * null message to stay silent, while the toolbar button passes one.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // A service playlist whose sameTracks check against ours passes keeps its order; only
            // a null playlist of ours or different tracks trigger this second shuffle.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.sameTracks(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes at once, so currentShuffleMode reads the new value right after
                // this call.
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in accent, ONE_TRACK the repeat-one icon in primary,
     * ALL_TRACKS the plain icon in primary; the final filter decides the shown color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView loopImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (loopImage != null) {
            int iconColor;
            switch (repeatMode) {
                case OFF:
                    loopImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconColor = this.accentColor;
                    break;
                case ONE_TRACK:
                    loopImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconColor = this.primaryColor;
                    break;
                case ALL_TRACKS:
                    loopImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    loopImage.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    iconColor = this.primaryColor;
                    break;
                default:
                    loopImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    loopImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            loopImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same order as setShuffleMode: service first, then our playlist, then the icon, the stored
     * preference and the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing by back or an outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown only when the service is playing our playlist; playback of a different
     * playlist still shows play here, so this screen can start its own list.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPlaying = isPlaying && isPlaylistActive();
        if (this.playButton == null) {
            // Button views are looked up once and cached; the checks below cover a layout without
            // them.
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only with a bound cache service, a non-empty key, and a file that exists at the path
     * the service gives for that key; the sync task uses it to verify downloaded entries.
     */
    private boolean isLocalFileReady(String key) {
        return this.audioCacheService != null && key != null && key.length() > 0 && new File(this.audioCacheService.getItemPath(key)).exists();
    }

    /**
     * False for null and for a string equal to lastBadHtml; onPrepareDialog uses it to decide
     * whether a live stream's metadata is fetched.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Remembers the request and asks the user to allow system-settings writes; OK opens the system
     * screen for this package with request code 50, and onActivityResult continues with
     * startSetSound once access is granted.
     */
    private void requestWriteSettings(int type, int position) {
        this.pendingPermissionType = type;
        this.pendingItemPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Audio223272.this.pendingPermissionType = -1;
                        Audio223272.this.pendingItemPosition = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ZenbeRel.QiroaahMummarLengkap"));
                        Audio223272.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio223272.this.pendingPermissionType = -1;
                        Audio223272.this.pendingItemPosition = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio223272.this.pendingPermissionType = -1;
                Audio223272.this.pendingItemPosition = -1;
            }
        });
    }

    /**
     * Gives a newly loaded or expanded playlist to the service while keeping its place in it. If
     * the service holds a playlist that is not the same as ours, it must match the new one, or the
     * method returns and the service keeps its own list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                if (!servicePlaylist.isSame(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when its item there is the service's
                    // current item; otherwise the current item is looked up in the new list, first
                    // by indexOf and then by uri. For example, a current track moved from index 4
                    // to index 2 gives index 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A lookup that fails, such as -1 with no current item, leaves the new list's
                    // own index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state into the new list whenever the service
                // already had a playlist.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Also reached when the service had no playlist; the new list then goes in without any
            // index or state change.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.errorCount = 0;
        }
    }

    /**
     * Empty or null messages show nothing; otherwise the shared toast's text is replaced and shown
     * again.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    /**
     * An argument of -1 means the primary color comes from the toolbar theme's primary text color;
     * with no toolbar theme the previous primary stays. The accent is the theme's secondary text
     * color derived from the primary, or the primary itself when there is no toolbar theme.
     */
    private void applyColors(int primaryColorIn) {
        if (primaryColorIn == -1) {
            int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                this.primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeResId));
            }
        } else {
            this.primaryColor = primaryColorIn;
        }
        this.accentColor = this.primaryColor;
        int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            this.accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeResId), this.primaryColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.primaryColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.primaryColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.primaryColor);
        }
    }

    /**
     * Checks, in order, that storage is mounted, a playlist exists, the position is valid, the
     * item is no live stream, and, for a ringtone, that the device has phone service; each failure
     * shows a long toast. On success the item, the playlist folder and the type go to
     * SetRingtoneService.
     */
    private void setRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type (1) needs telephony; notification and alarm sounds
                    // are handed on without it.
                    if (!hasPhoneService() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up once and cached; with no such view the text is dropped.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Sets our current index, hands the whole playlist to the service and starts it with the index
     * as an extra. startService keeps the service running apart from the binding, and the bind
     * that follows is only needed when no connection exists yet.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // The item is read from the adapter, not the playlist; with no adapter yet or a null item
        // nothing starts, although our index has already moved.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.errorCount = 0;
            this.audioService.setResumePending(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updatePlaybackUi take the service's now-playing
            // text, since it replaces the title whenever titleView is null.
            this.titleView = null;
            // Flag 1 is BIND_AUTO_CREATE; the connection callback redraws the controls itself, so
            // the method returns instead of calling updatePlaybackUi.
            if (!this.serviceBound) {
                this.bindPending = true;
                bindService(intent, this.serviceConnection, 1);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Gives "audio_event" on every call.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Types 1, 2 and 4 match the system's ringtone, notification and alarm sound types; any other
     * value throws, so callers pass the mapped type and not the menu type 3.
     */
    private String getRingtoneLabel(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * statusText is stored even when no title view exists, so a title set before layout is still
     * saved and restored.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * to the playlist file, and shows refresh progress until a PLAYLIST_EXPANDED broadcast or an
     * ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223272.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio223272_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same name as the playlist built in onCreate. The pending playlist is registered before the
        // service starts so the manager has it when the EXPAND intent arrives.
        builder.name = "Audio223272/playlist_33";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        // The current modes go into the new playlist, and the receiver applies them again when the
        // expanded list arrives.
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio223272_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio223272_track_files);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio223272_track_titles);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio223272_track_descriptions);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio223272_track_types);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", RSS_FILE_NAME);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefresh();
    }

    /**
     * Creates the adapter on the first call and later swaps the playlist into it, then restores
     * the saved scroll position and starts a cache sync. Auto-play follows: a requested track, or
     * track 0 when autoPlayPending is set, starts only when the service is stopped, or paused on a
     * different playlist.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio223272));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        restoreListPosition();
        startCacheSync();

        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean isSame = this.playlist.matches(this.audioService.getPlaylist());
                // Parsed as stopped OR (paused AND not the same list); for example a service
                // paused on this very playlist is not restarted, nor is one that is playing.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSame) {
                    playTrack(this.autoPlayTrack);
                }
                // The requested track is cleared whether or not it played, so it is tried once
                // only.
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                boolean isSame = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSame) {
                    playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Mode 0 is MODE_PRIVATE; this named file is separate from getPreferences, which holds the
     * list position per activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(SHARED_PREF_NAME, 0);
    }

    /**
     * The saved preference wins. savedRepeatMode falls back to OFF's name, so it returns null only
     * when the preferences object is null, and only then do the playlist, service or OFF fallbacks
     * apply.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode repeatMode = savedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as currentRepeatMode, with SEQUENTIAL as the last fallback.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = savedShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode savedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
            // constant name.
            return Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private Playlist.ShuffleMode savedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode
            // constant name.
            return Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Scrolls to the stored "listIndex", or to row 0 when nothing was stored.
     */
    private void restoreListPosition() {
        SharedPreferences sharedPref = getPreferences(0);
        if (sharedPref != null) {
            int i = sharedPref.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(i);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (-1), together with
     * the playlist's player state and current index when a playlist exists.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences sharedPref = getPreferences(0);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks up the seek bar if it was dropped in onStop, then sets it and the time label to zero.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True when the service holds a playlist matching ours; the service receiver ignores
     * broadcasts otherwise, and the controls show the idle state.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23 on; below that no runtime check is made, so
        // true is returned.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhoneService() {
        // Phone type 0 is PHONE_TYPE_NONE; a missing TelephonyManager counts as having phone
        // service.
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        return tm == null || tm.getPhoneType() != 0;
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Compares with the "mounted" state string of Environment.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view as progress; before the menu exists, the request is
     * remembered so onCreateOptionsMenu starts it.
     */
    private void startRefresh() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        this.startProgressWhenReady = pending;
    }

    /**
     * Collapses the progress and also drops any remembered request, so a menu built later shows no
     * progress.
     */
    private void stopRefresh() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Redraws the seek bar, times, title and buttons from the service. With our playlist active
     * and prepared, the bar's maximum is the duration and the progress loop starts while playing;
     * when not active, everything resets to 0:00 and no_track, blinking stops and the list is
     * redrawn.
     */
    private void updatePlaybackUi() {
        // Looked up on every call because onStop drops the cached seek bar.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlaylistActive()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when no title view is cached yet, no text is
                    // stored, or it reads no_track, so text set by broadcasts, such as an error
                    // message, stays.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int pos = this.audioService.getCurrentPosition();
                    if (pos != -1) {
                        this.seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int dur = this.audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total.
                    setTotalTimeText(dur != -1 ? TimeFormatter.format(dur) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Only user drags act: they seek the service when our playlist is active and move
                // the time label either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio223272.this.audioService != null) {
                            if (Audio223272.this.isPlaylistActive()) {
                                Audio223272.this.audioService.seekTo(progress);
                            }
                            Audio223272.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // recyclerView is expected to exist here; a list without an adapter is simply not
            // redrawn.
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Puts our playlist into the manager's static current slot before the SAVE intent is sent, the
     * same handoff expandPlaylist uses for a new playlist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223272.PlaylistManager.action.SAVE", null, this, Audio223272_PlaylistManager.class);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", RSS_FILE_NAME);
        Audio223272_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void refreshIndicators() {
        updateShuffleIndicator(currentShuffleMode());
        updateRepeatIndicator(currentRepeatMode());
    }

    /**
     * Runs only when the time view exists, and forces the label visible so a blink does not leave
     * it hidden.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; any other position is played through playTrack.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry stores its action as the group id and the track position as the item id, and
     * onContextItemSelected reads both back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                // A null item still gets the other entries, under a generic header and without the
                // info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the flag and phone service, the same condition
            // setRingtone checks later.
            if (this.ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio223272_activity_title);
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
        // Passes this activity and "material" to the shared parentChecker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen opened by requestWriteSettings. If
     * writing is now allowed and a request is still stored, it continues with startSetSound;
     * otherwise the stored request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingItemPosition != -1) {
                    startSetSound(this.pendingPermissionType, this.pendingItemPosition);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingItemPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Taps on the player controls. Play, pause and stop send intents to the bound service and do
     * nothing before it is connected; prev and next move only our list when it is not the one
     * playing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            switch (id) {
                case R.id.play:
                    if (this.audioService != null) {
                        // Play hands our playlist to the service first and starts at our current
                        // index, or at 0 without a playlist.
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.errorCount = 0;
                        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                        return;
                    }
                    return;
                case R.id.pause:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.stop:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.prev:
                    // With our playlist active, the service changes track; otherwise only our
                    // list's selection moves and the list is redrawn, without playback.
                    if (isPlaylistActive()) {
                        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.next:
                    if (isPlaylistActive()) {
                        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                // The toolbar button toggles between SEQUENTIAL and SHUFFLE and shows a message
                // for the new mode.
                case R.id.indicator_shuffle:
                    if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        return;
                    }
                case R.id.indicator_repeat:
                    // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS
                    // back to OFF.
                    switch (currentRepeatMode()) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                default:
                    return;
            }
        }
    }

    /**
     * Dispatches on the group id that onCreateContextMenu gave the entry, using the item id as the
     * track position. Handled groups return true; unknown groups and an item id of -1 go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info stores the item and shows progress dialog 3; the fetch itself starts when
        // that dialog is prepared.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem trackItem = this.playlist.getItem(itemId);
                if (trackItem != null) {
                    this.pendingTrackItem = trackItem;
                    showDialog(3);
                }
            }
            return true;
        }
        // Groups 1 to 3 go straight to the storage permission step when settings may be written,
        // and otherwise first ask for settings write access, which resumes the same step.
        switch (groupId) {
            case 1:
                if (this.ringtoneAllowed) {
                    if (canWriteSettings()) {
                        startSetSound(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        startSetSound(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        startSetSound(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            case 4:
                // Share text comes from getNowPlayingText, or from the app name when that is
                // empty; a null playlist or item shows an error toast and no chooser.
                if (this.shareAllowed) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(itemId);
                        if (trackItem != null) {
                            String text = getNowPlayingText(trackItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppNames.getAppName(this, this.appIndex));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Downloads a cacheable, non-live track and plays it when the download ends. A PLAY
            // intent for AudioService with index, playlist id, manager prefix and title is wrapped
            // in a PendingIntent, together with a PendingIntent for the manager's load intent, and
            // goes to the bound cache service or to a DOWNLOAD intent.
            case 11:
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        // Each PendingIntent here gets its own request code from
                        // RequestCodes.next.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = trackItem.title;
                        Intent playIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio223272_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio223272_PlaylistManager.createLoadIntent(this, RSS_FILE_NAME);
                        playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlay != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadItem(trackItem.uri, false, true, pendingPlay);
                            } else {
                                Intent downloadIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Downloads the track without playing it, through the bound cache service or, when
            // unbound, through a DOWNLOAD intent with autoplay false.
            case 12:
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            this.audioCacheService.download(trackItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one the entry does nothing.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem trackItem = this.playlist.getItem(itemId);
                    if (trackItem != null) {
                        this.audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            // Both groups start the chosen track like a list tap.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause acts only when our playlist is the one in the service and the chosen row is
            // its current track.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.errorCount = 0;
                    this.audioService.setResumePending(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Stop follows the same rule as pause.
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.errorCount = 0;
                    this.audioService.setResumePending(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Restart: for the current track of our active playlist the service seeks to 0 and the
            // cached progress is reset; for any other track only the cached progress is reset, and
            // only when the cache service is bound. The list is redrawn when either happened.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.errorCount = 0;
                        this.audioService.setResumePending(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy through the bound cache service, or starts AudioCacheService
            // with a DELETE intent when it is not bound.
            case 19:
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(itemId);
                    if (trackItem != null) {
                        if (this.audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", trackItem.uri);
                            startService(deleteIntent);
                        } else {
                            this.audioCacheService.deleteItem(trackItem.uri);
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
     * Inflates the controls, wires the buttons, sets up the list and restores saved state, then
     * chooses how the playlist arrives. If the manager is not loading, an expandable playlist is
     * loaded from file with the refresh action kept, and a plain one is built at once from
     * resources; if it is loading, only the flags are set and its broadcast supplies the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio223272_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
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

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // appIndex is resolved only while it still holds -1.
        if (this.appIndex == -1) {
            this.appIndex = AppNames.getAppNameResId(this);
        }

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // A fetch in progress at save time also counts as pending info, which changes the
            // maximum age passed to loadPlaylist below.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown right away, before the service has connected.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        // Read only on a fresh start, so recreation does not replay the auto-play request.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        if (!Audio223272_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio223272_track_types, R.array.Audio223272_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A fresh load passes 86400000 ms, 24 hours, as the maximum age; with the info
                // dialog showing or a fetch pending it passes 0.
                loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This name must stay equal to the one in expandPlaylist so the built and the
                // expanded playlists carry the same name.
                builder.name = "Audio223272/playlist_33";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
                        R.array.Audio223272_track_files,
                        R.array.Audio223272_track_titles,
                        R.array.Audio223272_track_descriptions,
                        R.array.Audio223272_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = currentShuffleMode();
                trackBuilder.repeatMode = currentRepeatMode();
                trackBuilder.activityClassName = getClass().getName();
                this.playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // The chained assignment sets both the expandable flag and the refresh-action flag
                // to the same result.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio223272_track_types, R.array.Audio223272_track_files);
            }
            // A manager already expanding means refresh progress should show now.
            if (Audio223272_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }
        // 3 is the music stream, so the volume keys change media volume on this screen.
        setVolumeControlStream(3);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // -1 asks applyColors to take its colors from the toolbar theme until the swatch arrives.
        applyColors(-1);
    }

    /**
     * Managed dialogs: dialog 2 shows track info and clears showingTrackInfo on OK or cancel;
     * dialog 3 is an indeterminate progress whose cancel stops the running fetch. Each is built
     * once per id until removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        Audio223272.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Audio223272.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Only acts when a fetch exists; the task is cancelled with interruption
                        // and dialog 3 discarded.
                        if (Audio223272.this.trackInfoTask != null) {
                            Audio223272.this.trackInfoTask.cancel(true);
                            Audio223272.this.trackInfoTask = null;
                            Audio223272.this.pendingTrackItem = null;
                            Audio223272.this.removeDialog(3);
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
     * Inflates the options menu; share is always shown as an action (2) when enabled, and refresh
     * stays only when needRefreshAction is set, starting progress at once if a request was
     * waiting.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(2);
                if (menuItem != null) {
                    menuItem.setShowAsAction(2);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefresh();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        if (this.blinker != null) {
            this.blinker.stop();
        }
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * goto_current_track always answers with the no_current_track toast. Refresh saves the list
     * position and then expands the playlist. The three repeat options act only with a playlist
     * present.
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
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share text: with a prepared service, its now-playing text unless it reads no_track,
            // plus the uri of a remote current item; otherwise the text for our current track; the
            // app-name message when both give nothing.
            case R.id.share: {
                String url = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String status = this.audioService.getNowPlayingText();
                    if (status != null && status.length() > 0 && !status.equals(getString(R.string.no_track))) {
                        url = getString(R.string.listening_to, status);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        // A space separates the now-playing text from the uri; with no text the
                        // uri stands alone.
                        if (url.length() > 0) {
                            url = url + " ";
                        }
                        url = url + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    url = getNowPlayingText(this.playlist.getCurrentItem());
                }
                if (url.length() == 0) {
                    url = getString(R.string.listening_to, AppNames.getAppName(this, this.appIndex));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", url);
                startActivity(shareIntent);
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
            // Stop sends the service's stop action when connected and counts as handled either
            // way.
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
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
    public void onPause() {
        // The list position and player state are saved on every pause, so restoreListPosition
        // finds them on return.
        super.onPause();
        saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2: the title section always shows, with a fallback text when empty, and artist,
     * album, year, stream status and description each show heading, divider and text only when
     * non-empty. Dialog 3 starts the fetch that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll offset is applied in a posted runnable, after the dialog has
                        // laid out the new description text.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio223272.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == 3) {
            final AudioItem trackItem = this.pendingTrackItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    if (isNewBadHtml(trackItem.uri)) {
                        this.pendingTrackItem = trackItem;
                        MetadataTask2 task = new MetadataTask2(new Audio223272MetadataListener(this, trackItem));
                        this.trackInfoTask = task;
                        task.execute(new String[]{trackItem.uri});
                        return;
                    }
                    // A live stream with the uri equal to lastBadHtml shows the dialog at once,
                    // without a stream block.
                    showTrackInfo(trackItem, TrackInfo2.empty());
                    return;
                }
                this.pendingTrackItem = trackItem;
                TrackInfoCallback callback = new Audio223272TrackInfoCallback(this, trackItem);
                if (trackItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    this.trackInfoTask = task;
                    try {
                        String url = trackItem.uri;
                        String folder = (this.playlist != null) ? this.playlist.folder : null;
                        // Asset path example: folder "f" and url "x.mp3" give "f/x.mp3". A null or
                        // empty folder leaves the url unchanged.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio223272ShowTrackInfoTask(this, trackItem));
                        }
                        return;
                    }
                }
                FileMetadataTask fileTask = new FileMetadataTask(callback);
                this.trackInfoTask = fileTask;
                fileTask.execute(new String[]{trackItem.uri});
                return;
            }
            // With no pending item, for example after recreation once a fetch had ended, dialog 2
            // opens at once with the fields already held.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio223272.this.removeDialog(3);
                        Audio223272.this.trackInfoScrollY = 0;
                        Audio223272.this.showingTrackInfo = true;
                        Audio223272.this.showDialog(2);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes before the menu
     * shows.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem shuffleSubItem = shuffleSubMenu.findItem(currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleSubItem != null) {
                    shuffleSubItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                int idToCheck = R.id.repeat_mode_off;
                switch (currentRepeatMode()) {
                    case ONE_TRACK:
                        idToCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        idToCheck = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatSubItem = repeatSubMenu.findItem(idToCheck);
                if (repeatSubItem != null) {
                    repeatSubItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the types 1 to 3 sent by startSetSound, and a first result of 0 means
     * granted; type 3 maps to system type 4. The stored request is cleared for every code,
     * including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        switch (requestCode) {
            case 1:
                if (results.length > 0 && results[0] == 0) {
                    setRingtone(this.pendingItemPosition, 1);
                }
                break;
            case 2:
                if (results.length > 0 && results[0] == 0) {
                    setRingtone(this.pendingItemPosition, 2);
                }
                break;
            case 3:
                if (results.length > 0 && results[0] == 0) {
                    setRingtone(this.pendingItemPosition, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingItemPosition = -1;
    }

    /**
     * Only expandable playlists are refreshed on return. An EXPANDED status starts a new expand; a
     * SAVED status reloads the file with a 24-hour maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio223272_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Marks that a configuration-change instance is being kept; onPause clears the flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the fetch and dialog state along with the title and refresh flags. The scroll offset
     * is read live and written only while the info dialog is showing, so a restore otherwise falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service with a START intent unless already bound or pending, binds the cache
     * service, registers each receiver once, then redraws the controls. The redraw shows the idle
     * state until the connection callback brings the service.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindPending) {
            this.bindPending = true;
            Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
            // Flag 1 is BIND_AUTO_CREATE; serviceBound becomes true in the connection callback.
            bindService(intent, this.serviceConnection, 1);
        }
        if (!this.cacheBound) {
            // Stores bindService's own result, so a failed bind is retried on the next onStart.
            this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.Audio223272.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223272.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223272.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223272.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the sync task,
     * unbinds both services, unregisters all three receivers, drops cached views and ends refresh
     * progress. Receivers are set to null so onStart registers them again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio223272_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.bindPending) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Dropped views are looked up afresh after the next start.
        this.titleView = null;
        this.seekBar = null;
        stopRefresh();
    }

    /**
     * A background of -1 leaves the controls' color unchanged; the text color goes to applyColors,
     * which treats -1 as a request for theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColors(textColor);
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
     * Reacts to playlist manager broadcasts: LOADED and EXPANDED install the manager's current
     * playlist, NOT_LOADED starts an expand, and an ERROR carrying ERROR_EXPANDING ends refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223272.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Judged against the playlist held before this broadcast replaces it: no service,
                // or a service whose non-null playlist differs from ours, means the service is not
                // handed the new list below. A service with no playlist at all is updated.
                if (Audio223272.this.audioService == null || Audio223272.this.audioService.getPlaylist() != null && !Audio223272.this.audioService.getPlaylist().matches(Audio223272.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio223272.this.currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio223272.this.currentShuffleMode();
                // The loaded list gets the current modes applied again, because the stored
                // preference is the source of truth for them.
                Playlist loadedPlaylist = Audio223272_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio223272.this.playlist = loadedPlaylist;
                    Audio223272.this.playlist.repeatMode = repeatMode;
                    Audio223272.this.playlist.shuffleMode = shuffleMode;
                    Audio223272.this.syncServicePlaylist(Audio223272.this.playlist);
                    Audio223272.this.refreshList();
                    Audio223272.this.refreshIndicators();
                    // The loaded list is written back to the playlist file right away.
                    Audio223272.this.savePlaylist();
                    if (updateService) {
                        Audio223272.this.audioService.setPlaylist(Audio223272.this.playlist);
                        Audio223272.this.audioService.errorCount = 0;
                    }
                    Audio223272.this.updatePlaybackUi();
                    // A service already paused on the new list makes the time label blink, as on
                    // connection.
                    if (Audio223272.this.audioService != null && Audio223272.this.isPlaylistActive() && Audio223272.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio223272.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was loaded, so it is rebuilt from resources instead.
                Audio223272.this.expandPlaylist();
                return;
            }
            // Same steps as LOADED but without saving or blinking, and the refresh progress ends
            // even when the manager has no playlist.
            if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223272.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio223272.this.audioService == null || Audio223272.this.audioService.getPlaylist() != null && !Audio223272.this.audioService.getPlaylist().matches(Audio223272.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio223272.this.currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio223272.this.currentShuffleMode();
                Playlist expandedPlaylist = Audio223272_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio223272.this.playlist = expandedPlaylist;
                    Audio223272.this.playlist.repeatMode = repeatMode;
                    Audio223272.this.playlist.shuffleMode = shuffleMode;
                    Audio223272.this.syncServicePlaylist(Audio223272.this.playlist);
                    Audio223272.this.refreshList();
                    Audio223272.this.refreshIndicators();
                    if (updateService) {
                        Audio223272.this.audioService.setPlaylist(Audio223272.this.playlist);
                        Audio223272.this.audioService.errorCount = 0;
                    }
                }
                Audio223272.this.stopRefresh();
                return;
            }
            if (!"com.ZenbeRel.QiroaahMummarLengkap.Audio223272.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ZenbeRel.QiroaahMummarLengkap.Audio223272.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must hold a PlaylistStatus name; valueOf throws otherwise.
                String statusName = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio223272.this.stopRefresh();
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
     * Handles service broadcasts only while our playlist is in the service. State changes set
     * buttons, blinking and progress; position changes move the bar; text changes set the title;
     * errors show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio223272.this.isPlaylistActive()) {
                return;
            }
            if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.STATE");
                intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
                // The state extra must hold a PlaybackState name; valueOf throws when it is
                // missing or unknown.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing already shows the pause button and resets progress, so the
                    // controls react before the audio starts.
                    case Preparing:
                        if (Audio223272.this.audioService != null) {
                            Audio223272.this.setTrackTitle(Audio223272.this.audioService.getNowPlayingText());
                        }
                        Audio223272.this.updatePlayPauseButtons(true);
                        Audio223272.this.stopBlinking();
                        if (Audio223272.this.seekBar != null) {
                            Audio223272.this.seekBar.setProgress(0);
                        }
                        Audio223272.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Audio223272.this.resetProgress();
                        Audio223272.this.updatePlayPauseButtons(false);
                        Audio223272.this.stopBlinking();
                        // A stopped service blanks the title unless it already reads no_track.
                        if (Audio223272.this.statusText != null && !Audio223272.this.statusText.equals(Audio223272.this.getString(R.string.no_track))) {
                            Audio223272.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // A full redraw brings in the duration and restarts the progress loop,
                        // which had ended by itself while paused or stopped.
                        Audio223272.this.updatePlaybackUi();
                        Audio223272.this.updatePlayPauseButtons(true);
                        Audio223272.this.stopBlinking();
                        break;
                    case Paused:
                        Audio223272.this.updatePlayPauseButtons(false);
                        Audio223272.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so the row markers follow the service.
                RecyclerView.Adapter adapter = Audio223272.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio223272.this.seekBar != null) {
                    int position = intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.SEEK_POSITION", 0);
                    Audio223272.this.seekBar.setProgress(position);
                    Audio223272.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while the service is stopped, new text blanks the
                // title unless it reads no_track.
                if (text != null && text.length() != 0) {
                    if (Audio223272.this.audioService != null && Audio223272.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio223272.this.statusText != null && !Audio223272.this.statusText.equals(Audio223272.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio223272.this.getString(R.string.no_track);
                }
                Audio223272.this.setTrackTitle(text);
                return;
            }
            if (!"com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio223272.this.setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Runs a cache sync once both the cache service and the playlist are there, unless one is
     * still running.
     */
    private void startCacheSync() {
        if (this.audioCacheService != null && this.playlist != null && (this.cacheSyncTask == null || this.cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
            this.cacheSyncTask = new CacheSyncTask();
            this.cacheSyncTask.activity = this;
            this.cacheSyncTask.execute();
        }
    }

    /**
     * On a background thread walks the playlist and reconciles each cached entry's downloaded flag
     * and status with files on disk and with what the service is playing, returning whether
     * anything changed. It reads the activity's fields directly, so activity has to be set before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audio223272 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            Playlist currentPlaylist = activity.playlist;
            AudioService currentService = activity.audioService;
            boolean didModifyCache = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean isCacheAllowed = CachePolicy.isCachingEnabled();
                boolean isAutoDownload = CachePolicy.isAutoDownloadEnabled();
                if (currentService != null) {
                    boolean playlistEquals = currentPlaylist.matches(currentService.getPlaylist());
                    // With another playlist in the service, playlistEquals is false, which by
                    // itself keeps the playing and paused statuses below from being set.
                    AudioItem currentTrack = playlistEquals ? currentService.getCurrentItem() : AudioItem.empty();
                    int trackCount = currentPlaylist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem trackItem = currentPlaylist.getItem(i);
                        if (trackItem != null) {
                            String trackUrl = trackItem.uri;
                            boolean isCurrentTrack = trackItem.matches(currentTrack);
                            if (activity.audioCacheService.isItemAvailable(trackUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUrl);
                                // An entry flagged as downloaded loses the flag when caching is
                                // off or its file is gone.
                                if (cacheItem.downloaded) {
                                    if (!(isCacheAllowed && activity.isLocalFileReady(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(trackUrl, false);
                                        didModifyCache = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (isCacheAllowed && activity.isLocalFileReady(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(trackUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                    didModifyCache = true;
                                }
                                CacheItem.CacheState state = cacheItem.status;
                                // With auto-download on, queued entries start downloading,
                                // cacheable non-live tracks only.
                                if (isAutoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(trackItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistEquals || !isCurrentTrack)) {
                                    activity.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                    didModifyCache = true;
                                }
                            }
                            // The current track of our active playlist gets STREAMING or PLAYING
                            // while the service plays, and PAUSED while it is paused.
                            if (playlistEquals && isCurrentTrack) {
                                if (currentService.isPlaying()) {
                                    if (currentService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    didModifyCache = true;
                                } else if (currentService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.PAUSED);
                                    didModifyCache = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the flags and statuses are checked against the files;
                    // no playback status is set.
                    int trackCount = currentPlaylist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem trackItem = currentPlaylist.getItem(i);
                        if (trackItem != null) {
                            String trackUrl = trackItem.uri;
                            if (activity.audioCacheService.isItemAvailable(trackUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUrl);
                                if (cacheItem.downloaded) {
                                    if (isCacheAllowed && activity.isLocalFileReady(cacheItem.fileName)) {
                                        // A valid downloaded entry needs no change and is not
                                        // counted as a modification.
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(trackUrl, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isCacheAllowed && activity.isLocalFileReady(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(trackUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                didModifyCache = true;
                            }
                        }
                    }
                }
            } else if (currentPlaylist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return didModifyCache;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the task was not cancelled and the cache changed.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if (!isCancelled() && result.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
