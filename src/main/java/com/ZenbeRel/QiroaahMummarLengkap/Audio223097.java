/*
 * Runs an Android screen that lists a track playlist and drives playback through a bound
 * AudioService, while a bound AudioCacheService keeps per-track records of downloaded copies.
 * onCreate either builds the playlist at once from resource arrays or asks
 * Audio223097_PlaylistManager to load or expand it. The manager answers with a local broadcast
 * that PlaylistManagerReceiver handles, installing the list through refreshList and
 * setPlaylistFromLoad. onStart binds both services and registers three receivers, and onStop
 * undoes each of these, so audioService and cacheService may be null at many points and are tested
 * before use. Playback state returns as AudioServiceReceiver broadcasts plus a one-second poll
 * while playing, and CacheSyncTask reconciles cache records with files on disk and the current
 * track.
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
 * Acts as the click listener for the control buttons and as the adapter's row-click and
 * context-menu listener, so user actions on the controls and rows all arrive here; playback itself
 * runs in AudioService, which this activity only binds to and sends intents to.
 */
public class Audio223097 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Shared by all instances; isParentReachable asks it with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set from onToolbarSwatchReady when a swatch colour other than -1 arrives, and used as the
     * background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * The text last passed to setTitleText, kept even when the title view is missing. Comparing it
     * with the no_track string tells the code whether a real title is showing, and it is saved and
     * restored with the instance state.
     */
    private String statusText;
    /**
     * Set when the playback connection is established and cleared in onDestroy; it stays set after
     * onServiceDisconnected, which only clears serviceBound. It is null before the first bind
     * completes, so callers test it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Takes the result of bindService in onStart and is set again when the connection arrives;
     * onStop unbinds only when it is true and then clears it.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync runs at a time: startCacheSync starts a new one only when this is null or
     * finished, and onStop cancels it.
     */
    private Audio223097.CacheSyncTask cacheSyncTask;
    /**
     * The inflated content of track info dialog 2, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Track info dialog state: the text for each section and the scroll offset. fillTrackInfo
     * writes the texts, onPrepareDialog shows them, and all of them survive recreation through the
     * instance-state bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being looked up while progress dialog 3 is up; non-null means a
     * lookup is pending, which onSaveInstanceState records so onCreate can treat the info dialog
     * as still open.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata lookup; cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    MetadataTask metadataTask;
    /**
     * Compared against an item's URI by isNewHtml and carried across recreation under the key
     * LastBad7Html; being volatile, a write on one thread is visible to reads on others.
     */
    volatile String lastHtml;
    /**
     * True when the track list must be built by Audio223097_PlaylistManager rather than straight
     * from resources; then onStop saves the playlist and onRestart may reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshList or the service connection plays the first track once and clears it;
     * onCreate sets it false.
     */
    private boolean autoPlayFirst;
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null when the menu is not built yet or the item was removed;
     * expanding its action view shows refresh progress.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that refresh progress was asked for before the menu existed; onCreateOptionsMenu
     * replays startProgressUpdates when it is true.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; it follows playlistExpandable in
     * onCreate.
     */
    private boolean needRefresh;
    /**
     * True while track info dialog 2 is meant to be visible; cleared by its OK button and by
     * cancel, and read in onCreate to pick a zero maximum age when reloading the playlist.
     */
    boolean showingTrackInfo;
    /**
     * The playlist the list shows. After the service connects it may be replaced by the service's
     * own instance when the two match, so both share one current index and state.
     */
    private Playlist playlist;
    private CacheStatus cacheStatus;
    /**
     * These views are filled on first use by their setters; onStop nulls seekBar and titleView so
     * they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves it through AppNames; the share fallback text uses it to name the
     * app.
     */
    int appIndex;
    /**
     * A set-as-sound request in flight: the type code (1 ringtone, 2 notification, 3 alarm) and
     * the playlist position, both -1 when none. They are kept while the user is in a permission
     * prompt or settings screen and cleared once the request ends either way.
     */
    private int pendingRequestCode;
    private int pendingItemIndex;
    private PlayerType playerType;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing behind it.
     */
    private Toast toast;
    /**
     * Colours for active and inactive controls, worked out in applyThemeColors; the mode
     * indicators use accentColor when their mode is on and secondaryColor when off.
     */
    private int accentColor;
    private int secondaryColor;
    /**
     * serviceBinding is true from bindService until onStop, so onStart does not bind twice while a
     * connection is pending; onStop unbinds when either flag is set.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Each flag decides whether its context menu entry is added, and is checked again when the
     * entry is chosen.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean showShareAction;
    /**
     * Blink phase for the current-time label: the next tick shows the label when true and hides it
     * when false.
     */
    private boolean timeVisible;
    private final Handler handler;
    private int lastRotation;
    /**
     * Track to start once playback is possible, read from the launch intent extra AutoPlayTrack;
     * -1 means none, and it is reset after one use.
     */
    private int autoPlayTrack;
    private ServiceConnection playbackConnection;
    private ServiceConnection cacheConnection;
    /**
     * Toggles the current-time label while playback is paused; startBlink and resetBlink drive it.
     */
    private BlinkTimer blinkTimer;
    /**
     * Polls the service position once a second while it plays.
     */
    private Runnable progressRunnable;

    /**
     * Sets -1 in every index, request and rotation field, allows all context actions, and builds
     * the callbacks that capture this instance. The no-argument Handler binds to the looper of the
     * thread that constructs the activity, so posts to it run on that thread.
     */
    public Audio223097() {
        this.appIndex = -1;
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.accentColor = -536870913;
        this.secondaryColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneAllowed = true;
        this.notificationAllowed = true;
        this.alarmAllowed = true;
        this.shareAllowed = true;
        this.showShareAction = true;
        this.timeVisible = false;
        this.handler = new Handler();
        this.lastRotation = -1;
        this.autoPlayTrack = -1;
        // Runs once the playback service is bound. It refreshes the controls, resumes the blink if
        // the service is paused on this playlist, then reconciles playlists: a non-empty service
        // playlist that matches ours replaces ours, so both use the service's instance; a missing
        // or empty service playlist is given ours. A non-empty service playlist that does not
        // match is left untouched.
        this.playbackConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The checks that follow allow audioService to still be null after this line.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                serviceBound = true;
                updatePlaybackUi();
                if (audioService != null && isCurrentPlaylistPlaying()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlink();
                }

                if (playlist != null && audioService != null) {
                    Playlist currentServicePlaylist = audioService.getPlaylist();
                    if (currentServicePlaylist != null && currentServicePlaylist.size() != 0) {
                        if (playlist.matches(currentServicePlaylist)) {
                            playlist = currentServicePlaylist;
                            // Adopting the service's playlist also clears its error count and any
                            // pending resume, as happens whenever a playlist is handed over in
                            // this class.
                            audioService.errorCount = 0;
                            audioService.setResumePending(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(currentServicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                        audioService.setResumePending(false);
                    }

                    // A track from the launch intent takes priority over autoPlayFirst; both are
                    // cleared so the auto-start happens at most once.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    } else if (autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }

                updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag changes; audioService keeps its last reference, so code that tests
                // it for null still sees a service object.
                serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The service's current data file is set before the activity-specific file is
                // passed to mergeAndDeleteFile. startCacheSync does nothing until the playlist
                // also exists, so calling it here covers a playlist that arrived before the cache
                // service.
                cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheBound = true;
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.mergeAndDeleteFile("Audio223097_cache.dat");
                startCacheSync();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // cacheService itself keeps its reference; only the bound flag and the status are
                // reset.
                cacheBound = false;
                cacheStatus = null;
            }
        };
        // Each tick applies the current phase and then flips it. Starting from timeVisible false,
        // the first tick hides the label, the second shows it, and so on.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    TextView view;
                    int visibility;
                    if (timeVisible) {
                        view = currentTimeView;
                        visibility = View.VISIBLE;
                    } else {
                        view = currentTimeView;
                        visibility = View.INVISIBLE;
                    }

                    view.setVisibility(visibility);
                    timeVisible = !timeVisible;
                }
            }
        });
        // Reads the position, writes it to the bar and label, and reschedules itself 1000 ms later
        // only while the service is playing, so polling ends by itself after a pause or stop. A
        // position of -1 is written to the bar unchanged while the label shows 0:00.
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getCurrentPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTime("0:00");
                        }

                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(Audio223097.this.progressRunnable, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the share sentence for an item. For example, title "T" with artist "R" and year "Y"
     * gives "T (R, Y)", and album "B" alone gives "T (B)". A remote item has " " and its URI
     * appended. An item without a title is described by its URI alone. A non-empty result is
     * wrapped in the listening_to string, and an empty one is returned as "".
     */
    private String describeItem(AudioItem item) {
        String itemTextFull = "";
        if (item != null) {
            String title;
            if (item.title != null && item.title.length() > 0) {
                title = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                itemTextFull = title;
                if (haveAlbum || haveArtist || haveYear) {
                    itemTextFull = title + " (";
                    if (haveAlbum) {
                        itemTextFull = itemTextFull + album;
                        if (haveArtist) {
                            itemTextFull = itemTextFull + ", " + artist;
                        }

                        if (haveYear) {
                            itemTextFull = itemTextFull + ", " + year;
                        }
                    } else if (haveArtist) {
                        itemTextFull = itemTextFull + artist;
                        if (haveYear) {
                            itemTextFull = itemTextFull + ", " + year;
                        }
                    } else if (haveYear) {
                        itemTextFull = itemTextFull + year;
                    }

                    itemTextFull = itemTextFull + ")";
                }

                if (item.isRemote()) {
                    title = itemTextFull;
                    if (itemTextFull.length() > 0) {
                        title = itemTextFull + " ";
                    }

                    itemTextFull = title + item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                itemTextFull = item.uri;
            }
        }

        if (itemTextFull.length() == 0) {
            return "";
        }

        return this.getString(com.ZenbeRel.QiroaahMummarLengkap.R.string.listening_to, itemTextFull);
    }

    /**
     * Carries out a set-as-sound request once storage writing is allowed. The request goes into
     * the pending fields first, because a permission prompt answers later in
     * onRequestPermissionsResult, which reads pendingItemIndex. Type codes 1, 2 and 3 become
     * setRingtone types 1, 2 and 4, the codes getTypeName accepts. The pending fields are cleared
     * here only when the work runs directly; on the permission path they stay set until the prompt
     * or dialog finishes.
     */
    private void setAsSound(int type, int index) {
        this.pendingRequestCode = type;
        this.pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the user confirms first: OK issues the request with the
            // stored code, while Cancel, any other button or a dismissal drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(com.ZenbeRel.QiroaahMummarLengkap.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dlg, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio223097.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
                return;
            }
            // The type doubles as the permission request code, which is how
            // onRequestPermissionsResult knows which sound to set.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        switch (type) {
            case 1:
                this.setRingtone(index, 1);
                break;
            case 2:
                this.setRingtone(index, 2);
                break;
            case 3:
                this.setRingtone(index, 4);
                break;
            default:
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
     * it accepts. The answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the receiver
     * installs the first and starts an expansion on the second. Callers pass 86400000 ms, one day,
     * except onCreate, which passes 0 while a track info dialog is being restored.
     */
    private void startLoadPlaylist(long maxAgeMilliSeconds) {
        Intent service = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223097.PlaylistManager.action.LOAD",
                null, this, Audio223097_PlaylistManager.class);
        service.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", "Audio223097_playlist.json");
        service.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSeconds);
        this.startService(service);
    }

    /**
     * Fills the dialog fields from a lookup result. The TrackInfo2.empty() value is compared by
     * reference and treated like null, leaving only the item title and description. With data, a
     * non-empty song title goes under the item title after two line separators, so title A and
     * song B give A, a blank line, then B, and the stream section gets five lines: status, current
     * and unique listeners, peak, maximum and bitrate. Artist, album and year are cleared on every
     * call, so onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcastText;
        if (info != null && info != TrackInfo2.empty()) {
            String newLine = System.getProperty("line.separator");
            this.trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + newLine + newLine + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(this.getString(info.streamStatus != 0
                            ? com.ZenbeRel.QiroaahMummarLengkap.R.string.metadata_status_online
                            : com.ZenbeRel.QiroaahMummarLengkap.R.string.metadata_status_offline)).append(newLine)
                    .append(this.getString(com.ZenbeRel.QiroaahMummarLengkap.R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newLine)
                    .append(this.getString(com.ZenbeRel.QiroaahMummarLengkap.R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(newLine)
                    .append(this.getString(com.ZenbeRel.QiroaahMummarLengkap.R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(newLine)
                    .append(this.getString(com.ZenbeRel.QiroaahMummarLengkap.R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }

        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Ends a lookup and shows its result. Clearing metadataTask and trackInfoItem first marks the
     * lookup as finished, so onSaveInstanceState no longer saves it. The view work is posted to
     * the activity's handler, so any caller thread is fine; there progress dialog 3 is removed,
     * the fields filled, the scroll reset to the top and dialog 2 shown, which makes
     * onPrepareDialog fill its views.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        this.metadataTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in secondaryColor, and SHUFFLE keeps the current icon but
     * tints it accentColor; any other value gets the inactive look and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) this.findViewById(com.ZenbeRel.QiroaahMummarLengkap.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(this.getResources()
                            .getDrawable(com.ZenbeRel.QiroaahMummarLengkap.R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                case SHUFFLE:
                    color = this.accentColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(this.getResources()
                            .getDrawable(com.ZenbeRel.QiroaahMummarLengkap.R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity playlist and to the service's, stores it and
     * optionally toasts. Turning shuffle on reorders the activity playlist, and reorders the
     * service's too unless sameTracks pairs it with the activity playlist just shuffled. The mode
     * is saved under PLAYLIST_MODE by enum name and read back with valueOf, so a stored name that
     * no longer names a constant would throw when read.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist;
        if (this.audioService != null) {
            audioServicePlaylist = this.audioService.getPlaylist();
        } else {
            audioServicePlaylist = null;
        }

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist == null || !audioServicePlaylist.sameTracks(this.playlist))) {
                audioServicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously and returns a success flag, which is not read here.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * OFF shows the plain repeat icon in secondaryColor, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in accentColor; any other value gets the inactive look and
     * returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) this.findViewById(com.ZenbeRel.QiroaahMummarLengkap.R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(this.getResources()
                            .getDrawable(com.ZenbeRel.QiroaahMummarLengkap.R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources()
                            .getDrawable(com.ZenbeRel.QiroaahMummarLengkap.R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.getResources()
                            .getDrawable(com.ZenbeRel.QiroaahMummarLengkap.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this,
                            com.ZenbeRel.QiroaahMummarLengkap.R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(this.getResources()
                            .getDrawable(com.ZenbeRel.QiroaahMummarLengkap.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and on the activity playlist, so a later hand-over of
     * the playlist carries it, then updates the indicator, saves the enum name under REPEAT_MODE
     * and toasts when text is given. The options menu passes null, so it changes mode without a
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; the cancel
     * listener covers back presses and outside taps, which reach neither button.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener canceledListener) {
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(canceledListener).create().show();
    }

    /**
     * Shows pause only when playing is reported and the service is on this activity's playlist,
     * and play in every other case, so playback of another playlist leaves this screen's play
     * button showing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean active = playing && this.isCurrentPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(com.ZenbeRel.QiroaahMummarLengkap.R.id.play);
        }

        if (this.playButton != null) {
            if (active) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(com.ZenbeRel.QiroaahMummarLengkap.R.id.pause);
        }

        if (this.pauseButton != null) {
            if (active) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when there is no cache service or the name is null or empty; otherwise true only if a
     * file exists at the path the cache service gives for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getItemPath(fileName)).exists();
    }

    /**
     * True for a non-null value that differs from lastHtml; while lastHtml is still null, any
     * non-null value counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastHtml);
    }

    /**
     * Asks the user to allow system-settings writing before a set-as-sound request. OK opens the
     * system screen for this package with request code 50; onActivityResult then checks
     * canWriteSettings and, when allowed, replays setAsSound with the stored type and position.
     * Any other outcome drops the pending request.
     */
    private void requestWriteSettings(int type, int itemIndex) {
        this.pendingRequestCode = type;
        this.pendingItemIndex = itemIndex;
        this.showConfirmDialog(this.getString(com.ZenbeRel.QiroaahMummarLengkap.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dlg, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.ZenbeRel.QiroaahMummarLengkap"));
                                Audio223097.this.startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    // Keeps the service's playlist position when a freshly loaded playlist replaces it.
    private void setPlaylistFromLoad(Playlist loadedPlaylist) {
        if (this.audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                // When the service still holds the activity's previous playlist object, positions
                // need no translation and only the player state is copied. Otherwise the loaded
                // list must match the service's, or the method returns without handing it over.
                if (!servicePlaylist.isSame(this.playlist)) {
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }

                    // The service's index is used only if it still points at the service's current
                    // item; if not, that item is searched in the loaded list, first as an item and
                    // then by URI. For example, a service on a track now at position 5 of the
                    // loaded list gives 5, while a track found by neither search leaves the loaded
                    // list's index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }

                // The loaded list takes the service's playback state whenever the service has a
                // playlist.
                loadedPlaylist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.errorCount = 0;
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Derives accentColor and secondaryColor and tints the controls. A bgColor of -1 means none
     * was supplied: the toolbar theme's primary text colour is used, and with no toolbar theme
     * accentColor keeps its previous value. secondaryColor starts equal to accentColor and, given
     * a toolbar theme, becomes that theme's secondary text colour with accentColor as the fallback
     * argument. onCreate calls this with -1, onToolbarSwatchReady with the body text colour.
     */
    private void applyThemeColors(int bgColor) {
        if (bgColor == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, com.ZenbeRel.QiroaahMummarLengkap.R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                bgColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                this.accentColor = bgColor;
            }
        } else {
            this.accentColor = bgColor;
        }

        this.secondaryColor = this.accentColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, com.ZenbeRel.QiroaahMummarLengkap.R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.accentColor);
        }

        ImageView playView = (ImageView) this.findViewById(com.ZenbeRel.QiroaahMummarLengkap.R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) this.findViewById(com.ZenbeRel.QiroaahMummarLengkap.R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) this.findViewById(com.ZenbeRel.QiroaahMummarLengkap.R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.accentColor);
        }

        TextView timeCurrentView = (TextView) this.findViewById(com.ZenbeRel.QiroaahMummarLengkap.R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.accentColor);
        }

        ImageView prevView = (ImageView) this.findViewById(com.ZenbeRel.QiroaahMummarLengkap.R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) this.findViewById(com.ZenbeRel.QiroaahMummarLengkap.R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        // The mode indicators start in the inactive colour; updateShuffleIndicator and
        // updateRepeatIndicator switch them to accentColor when a mode is on.
        ImageView shuffleView = (ImageView) this.findViewById(com.ZenbeRel.QiroaahMummarLengkap.R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) this.findViewById(com.ZenbeRel.QiroaahMummarLengkap.R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalView = (TextView) this.findViewById(com.ZenbeRel.QiroaahMummarLengkap.R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(this.accentColor);
        }
    }

    /**
     * Hands one playlist item to SetRingtoneService after checks that each end in a long toast:
     * external storage mounted, a playlist, a valid position, not a live stream, and a phone radio
     * when type is 1. type uses the codes getTypeName accepts (1, 2, 4); on the error paths any
     * other value makes getTypeName throw.
     */
    private void setRingtone(int positionInPlaylist, int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem selectedItem;
                if (this.playlist.isValidIndex(positionInPlaylist)) {
                    selectedItem = this.playlist.getItem(positionInPlaylist);
                } else {
                    selectedItem = null;
                }

                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                this.getString(com.ZenbeRel.QiroaahMummarLengkap.R.string.unable_to_set_live_stream,
                                        this.getTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!this.hasPhoneRadio() && type == 1) {
                        Toast.makeText(this,
                                com.ZenbeRel.QiroaahMummarLengkap.R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service receives the item, the playlist folder and the type; its outcome
                    // comes back as a RINGTONE_SET or ERROR broadcast to SetRingtoneReceiver.
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    serviceIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    serviceIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(serviceIntent);
                    return;
                }

                Toast.makeText(this,
                        com.ZenbeRel.QiroaahMummarLengkap.R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, com.ZenbeRel.QiroaahMummarLengkap.R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this,
                this.getString(com.ZenbeRel.QiroaahMummarLengkap.R.string.unable_to_set_no_external_storage,
                        this.getTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(com.ZenbeRel.QiroaahMummarLengkap.R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }
    }

    /**
     * Starts a track by position. The activity playlist's cursor moves first, then the item is
     * read from the adapter, so nothing reaches the service when the adapter is missing or yields
     * no item. The service gets the whole playlist with its error count and pending resume
     * cleared, and is started with the play action and TRACK_INDEX. If the service is not bound,
     * the same intent binds it and onServiceConnected refreshes the UI; otherwise the UI refreshes
     * here.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.errorCount = 0;
            this.audioService.setResumePending(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Dropping the cached title view makes the next setTitleText look it up again.
            this.titleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            this.updatePlaybackUi();
        }
    }

    private void setCurrentTime(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(com.ZenbeRel.QiroaahMummarLengkap.R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    /**
     * Returns "audio_event" on every call.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a setRingtone type to its label: 1 ringtone, 2 notification sound, 4 alarm sound. Any
     * other value throws IllegalArgumentException; for example 3 gives "Invalid type: 3".
     */
    private String getTypeName(int type) {
        int resId;
        if (type != 4) {
            switch (type) {
                case 1:
                    resId = com.ZenbeRel.QiroaahMummarLengkap.R.string.ringtone;
                    break;
                case 2:
                    resId = com.ZenbeRel.QiroaahMummarLengkap.R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            resId = com.ZenbeRel.QiroaahMummarLengkap.R.string.alarm_sound;
        }

        return this.getString(resId);
    }

    /**
     * statusText is updated even when the view is absent, so the text can still be saved and shown
     * again after recreation.
     */
    private void setTitleText(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(com.ZenbeRel.QiroaahMummarLengkap.R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to build the playlist from the four resource arrays and save it to
     * the JSON file afterwards. A playlist carrying the name, the current shuffle and repeat modes
     * and this activity's class is handed over first through the manager's static
     * setLoadedPlaylist. Refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223097.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio223097_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio223097/playlist_10";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.activityClassName = this.getClass().getName();
        Audio223097_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILES_RES_ID", com.ZenbeRel.QiroaahMummarLengkap.R.array.Audio223097_track_files);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TITLES_RES_ID", com.ZenbeRel.QiroaahMummarLengkap.R.array.Audio223097_track_titles);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.ZenbeRel.QiroaahMummarLengkap.R.array.Audio223097_track_descriptions);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.ZenbeRel.QiroaahMummarLengkap.R.array.Audio223097_track_types);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", "Audio223097_playlist.json");
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startProgressUpdates();
    }

    /**
     * Puts the current playlist into the list and runs any pending auto-start. The adapter is
     * created once and later calls only swap its playlist; then the saved scroll position is
     * restored and a cache sync started. Auto-start needs both playlist and service, and plays
     * only when the service is stopped or paused on a different playlist, so playback already
     * running is not interrupted; autoPlayTrack is cleared even when nothing plays.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    com.ZenbeRel.QiroaahMummarLengkap.R.layout.audio_list_row_audio223097));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListIndex();
        this.startCacheSync();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                // Reads as stopped, or paused and not on this playlist, because && binds tighter
                // than ||.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isCurrentPlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayFirst) {
                    return;
                }

                boolean isCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isCurrentPlaylist) {
                    this.playTrack(0);
                }
            }

            this.autoPlayFirst = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, which any code opening the
     * same name sees; the list position uses the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.ZenbeRel.QiroaahMummarLengkap.AudioActivity", 0);
    }

    /**
     * loadRepeatMode returns null only when no preferences object is available; otherwise it
     * yields the stored name or OFF, so the playlist and service fallbacks below apply only in
     * that case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.loadRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.loadShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Returns the stored REPEAT_MODE constant, or OFF when none is stored; valueOf throws
     * IllegalArgumentException if the stored text names no RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }

        return mode;
    }

    /**
     * Returns the stored PLAYLIST_MODE constant, or SEQUENTIAL when none is stored; valueOf throws
     * IllegalArgumentException for a name that is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }

        return mode;
    }

    /**
     * Scrolls to the position saveListState stored under listIndex, or 0 when nothing was saved.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = this.getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible and -1 comes back, and
     * with a playlist also its player state name and current index. Called from onPause and before
     * a refresh.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(com.ZenbeRel.QiroaahMummarLengkap.R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTime("0:00");
    }

    /**
     * True when the service and a playlist exist and the activity's playlist matches the
     * service's; it looks only at which playlist the service holds, not at whether anything is
     * playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * From API 23 writing system settings needs Settings.System.canWrite; on lower versions it is
     * always allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * True when the telephony service is absent or reports a phone type other than 0,
     * TelephonyManager.PHONE_TYPE_NONE. The ringtone menu entry and setRingtone with type 1 both
     * require it.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private void startBlink() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Shows refresh progress as the refresh item's expanded action view. Without a menu yet, the
     * request is remembered in progressWhenReady and onCreateOptionsMenu replays it once the item
     * exists.
     */
    private void startProgressUpdates() {
        boolean shouldStartProgress;
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            shouldStartProgress = false;
        } else {
            shouldStartProgress = true;
        }

        this.progressWhenReady = shouldStartProgress;
    }

    /**
     * Collapses the refresh item and drops any remembered progress request.
     */
    private void stopProgressUpdates() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.progressWhenReady = false;
    }

    /**
     * Brings the controls in line with the service. The seek bar is looked up each time because
     * onStop drops it; without one in the layout nothing changes. When the service is on this
     * playlist and prepared, the bar maximum, position, both times and, if no real title shows,
     * the title come from the service, and polling starts while it plays. Otherwise the bar is
     * disabled, both times read 0:00, the title shows no_track, the blink stops and the list
     * redraws.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar) this.findViewById(com.ZenbeRel.QiroaahMummarLengkap.R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when no view is cached, no text was set or the
                    // no_track placeholder shows, so a title set by a broadcast is kept.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(com.ZenbeRel.QiroaahMummarLengkap.R.string.no_track))) {
                        this.setTitleText(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getCurrentPosition();
                    String value;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        value = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        value = "0:00";
                    }

                    this.setCurrentTime(value);
                    int duration = this.audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    this.setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Only user drags seek, and only when the service is on this playlist; the time
                // label follows the thumb either way. The listener is installed again on each
                // call.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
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
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }

            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTitleText(this.getString(com.ZenbeRel.QiroaahMummarLengkap.R.string.no_track));
            this.resetBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Passes the current playlist through the manager's static slot and asks it to save to the
     * JSON file; the PLAYLIST_SAVED broadcast that follows changes nothing here.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223097.PlaylistManager.action.SAVE",
                null, this, Audio223097_PlaylistManager.class);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", "Audio223097_playlist.json");
        Audio223097_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Requires the time label; the blink stops and the label is left visible, so a stop during the
     * hidden phase does not leave the time blank.
     */
    private void resetBlink() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu. Each entry's group id names the action and its item id carries the
     * playlist position, which is how onContextItemSelected decodes it: 6 track info, 1 ringtone,
     * 2 notification, 3 alarm, 4 share. The track info entry needs a non-null item, ringtone also
     * needs a phone radio, and an invalid position builds no entries.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, com.ZenbeRel.QiroaahMummarLengkap.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.ZenbeRel.QiroaahMummarLengkap.R.string.audio_context_menu_title);
            }

            if (this.ringtoneAllowed && this.hasPhoneRadio()) {
                menu.add(1, position, 0, com.ZenbeRel.QiroaahMummarLengkap.R.string.audio_context_menu_ringtone);
            }

            if (this.notificationAllowed) {
                menu.add(2, position, 0, com.ZenbeRel.QiroaahMummarLengkap.R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmAllowed) {
                menu.add(3, position, 0, com.ZenbeRel.QiroaahMummarLengkap.R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                menu.add(4, position, 0, com.ZenbeRel.QiroaahMummarLengkap.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(com.ZenbeRel.QiroaahMummarLengkap.R.string.Audio223097_activity_title);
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
        return this.getResources().getStringArray(com.ZenbeRel.QiroaahMummarLengkap.R.array.activity_000_classes);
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
     * Code 50 is the write-settings screen opened by requestWriteSettings. If writing is now
     * allowed and a request is pending, setAsSound runs it, which may still ask for storage
     * permission; if writing is still denied the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    this.setAsSound(this.pendingRequestCode, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == com.ZenbeRel.QiroaahMummarLengkap.R.id.play) {
                // Play hands the service this activity's playlist and starts it at the playlist's
                // current index, or 0 without a playlist, with player type 0.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.errorCount = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == com.ZenbeRel.QiroaahMummarLengkap.R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == com.ZenbeRel.QiroaahMummarLengkap.R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == com.ZenbeRel.QiroaahMummarLengkap.R.id.prev) {
                // When the service is on this playlist, previous and next go to the service;
                // otherwise only the activity playlist's cursor moves and the list redraws, so a
                // later play starts from there.
                if (this.isCurrentPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                }

                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter trackAdapter = this.recyclerView.getAdapter();
                    if (trackAdapter != null) {
                        trackAdapter.notifyDataSetChanged();
                    }
                    return;
                }

                Toast.makeText(this, com.ZenbeRel.QiroaahMummarLengkap.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            } else if (id == com.ZenbeRel.QiroaahMummarLengkap.R.id.next) {
                if (this.isCurrentPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }

                if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter trackAdapter = this.recyclerView.getAdapter();
                    if (trackAdapter != null) {
                        trackAdapter.notifyDataSetChanged();
                    }
                    return;
                }

                Toast.makeText(this, com.ZenbeRel.QiroaahMummarLengkap.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            } else if (id == com.ZenbeRel.QiroaahMummarLengkap.R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            this.getString(com.ZenbeRel.QiroaahMummarLengkap.R.string.audio_shuffle_is_on));
                    return;
                }

                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        this.getString(com.ZenbeRel.QiroaahMummarLengkap.R.string.audio_shuffle_is_off));
            } else if (id == com.ZenbeRel.QiroaahMummarLengkap.R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new
                // mode.
                Playlist.RepeatMode mode = this.getRepeatMode();
                switch (mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                this.getString(com.ZenbeRel.QiroaahMummarLengkap.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                this.getString(com.ZenbeRel.QiroaahMummarLengkap.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF,
                                this.getString(com.ZenbeRel.QiroaahMummarLengkap.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles row menu entries, the item id being the playlist position and the group id the
     * action. An id of -1 carries no position and goes to the superclass, as do unknown groups.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Group 6 stores the item and shows progress dialog 3; onPrepareDialog then starts the
        // lookup for trackInfoItem.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem infoItem = this.playlist.getItem(itemIndex);
                if (infoItem != null) {
                    this.trackInfoItem = infoItem;
                    this.showDialog(3);
                }
            }
            return true;
        }

        // Groups 1 to 3 set a ringtone, notification or alarm sound, first sending the user to the
        // write-settings screen when the system requires it.
        switch (groupId) {
            case 1:
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.setAsSound(1, itemIndex);
                    } else {
                        this.requestWriteSettings(1, itemIndex);
                    }
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.setAsSound(2, itemIndex);
                    } else {
                        this.requestWriteSettings(2, itemIndex);
                    }
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.setAsSound(3, itemIndex);
                    } else {
                        this.requestWriteSettings(3, itemIndex);
                    }
                }
                break;
            // Share sends the describeItem text, or the listening_to string with the app name when
            // the item gives no text.
            case 4:
                if (this.shareAllowed) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem shareItem = this.playlist.getItem(itemIndex);
                        if (shareItem != null) {
                            String description = this.describeItem(shareItem);
                            String text = description.length() == 0
                                    ? this.getString(com.ZenbeRel.QiroaahMummarLengkap.R.string.listening_to,
                                    AppNames.getAppName(this, this.appIndex)) : description;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this,
                                    com.ZenbeRel.QiroaahMummarLengkap.R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.ZenbeRel.QiroaahMummarLengkap.R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            // Group 11 downloads a cacheable, non-live item and plays it afterwards. The follow-up
            // is a PendingIntent for AudioService's PLAY action with track index, player type 0,
            // playlist id, manager prefix, title and a second PendingIntent that reloads the saved
            // playlist. Each gets a fresh request code from RequestCodes.next(), since the system
            // matches PendingIntents that differ only in extras and would reuse one. The download
            // goes through the bound cache service, or through a DOWNLOAD intent with AUTOPLAY
            // when unbound.
            case 11:
                if (this.playlist != null) {
                    AudioItem cacheItem = this.playlist.getItem(itemIndex);
                    if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.type.isLiveStream()) {
                        int playRequestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = cacheItem.title;
                        Intent successPlayIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.audio.action.PLAY",
                                null, this, AudioService.class);
                        successPlayIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", itemIndex);
                        successPlayIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            successPlayIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        successPlayIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio223097_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty()) {
                            successPlayIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TITLE", title);
                        }

                        Intent loadPlaylistIntent = Audio223097_PlaylistManager.createLoadIntent(this, "Audio223097_playlist.json");
                        successPlayIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, playRequestCode, successPlayIntent, 0);
                        if (playIntent != null) {
                            if (this.cacheService != null) {
                                this.cacheService.downloadItem(cacheItem.uri, false, true, playIntent);
                            } else {
                                Intent cacheServiceIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", cacheItem.uri);
                                cacheServiceIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY", true);
                                cacheServiceIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY_INTENT", playIntent);
                                this.startService(cacheServiceIntent);
                            }

                            getEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    com.ZenbeRel.QiroaahMummarLengkap.R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Group 12 queues a download without playing, directly or through a DOWNLOAD intent
            // when the cache service is not bound.
            case 12:
                if (this.playlist != null) {
                    AudioItem queueItem = this.playlist.getItem(itemIndex);
                    if (queueItem != null && queueItem.isCacheable() && !queueItem.type.isLiveStream()) {
                        if (this.cacheService == null) {
                            Intent startIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", queueItem.uri);
                            startIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY", false);
                            this.startService(startIntent);
                        } else {
                            this.cacheService.download(queueItem.uri);
                        }
                    }
                }
                break;
            // Group 13 cancels a download and needs the bound cache service.
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem cancelItem = this.playlist.getItem(itemIndex);
                    if (cancelItem != null) {
                        this.cacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the track.
            case 14:
            case 15:
                this.playTrack(itemIndex);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the current item of the playlist the service
            // holds.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
                    this.audioService.errorCount = 0;
                    this.audioService.setResumePending(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
                    this.audioService.errorCount = 0;
                    this.audioService.setResumePending(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Group 18 restarts a track: on the service's current item it seeks to 0 and resets
            // the cached progress; on any other row it resets only the cached progress, which
            // needs the cache service. The list redraws only if something changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean updated = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
                        this.audioService.errorCount = 0;
                        this.audioService.setResumePending(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getItemUri(itemIndex), 0);
                        }

                        updated = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getItemUri(itemIndex), 0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the cached copy through the bound service, or through a DELETE
            // intent when unbound.
            case 19:
                if (this.playlist != null) {
                    AudioItem deleteItem = this.playlist.getItem(itemIndex);
                    if (deleteItem != null) {
                        if (this.cacheService == null) {
                            Intent startIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", deleteItem.uri);
                            this.startService(startIntent);
                        } else {
                            this.cacheService.deleteItem(deleteItem.uri);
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
     * Sets up views, restores dialog and refresh state, and starts getting the playlist; binding
     * the services and registering receivers happen in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(com.ZenbeRel.QiroaahMummarLengkap.R.string.Audio223097_activity_title);
        ViewStub controlsStub = (ViewStub) this.findViewById(com.ZenbeRel.QiroaahMummarLengkap.R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(com.ZenbeRel.QiroaahMummarLengkap.R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the root id from its own file.
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(com.ZenbeRel.QiroaahMummarLengkap.R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(com.ZenbeRel.QiroaahMummarLengkap.R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(com.ZenbeRel.QiroaahMummarLengkap.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(com.ZenbeRel.QiroaahMummarLengkap.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicatorShuffleButton = (ImageButton) this.findViewById(com.ZenbeRel.QiroaahMummarLengkap.R.id.indicator_shuffle);
        if (indicatorShuffleButton != null) {
            indicatorShuffleButton.setOnClickListener(this);
        }

        ImageButton indicatorRepeatButton = (ImageButton) this.findViewById(com.ZenbeRel.QiroaahMummarLengkap.R.id.indicator_repeat);
        if (indicatorRepeatButton != null) {
            indicatorRepeatButton.setOnClickListener(this);
        }

        // recyclerView is dereferenced without a null check here and in many methods, so the
        // layout has to contain R.id.recycler.
        this.recyclerView = (RecyclerView) this.findViewById(com.ZenbeRel.QiroaahMummarLengkap.R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appIndex == -1) {
            this.appIndex = AppNames.getAppNameResId(this);
        }

        boolean showingInfo;
        // A pending lookup stored under GettingTrackInfo counts as showing info too, so the reload
        // below uses a zero maximum age in that case.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingInfo;
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                showingInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTitleText(this.statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingInfo = false;
        }

        Intent intent = this.getIntent();
        // Auto-start is read from the intent only on a fresh start, so recreation after a rotation
        // does not start the track again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayFirst = false;
        // With the manager idle, an expandable playlist is loaded from its saved file, and any
        // other playlist is built at once from the four resource arrays with the stored modes. If
        // a load is already running, its broadcast will deliver the playlist: a fresh start only
        // recomputes the expandable and refresh flags, and an expansion in progress shows
        // progress.
        if (!Audio223097_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    com.ZenbeRel.QiroaahMummarLengkap.R.array.Audio223097_track_types,
                    com.ZenbeRel.QiroaahMummarLengkap.R.array.Audio223097_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // 86400000 ms is one day; 0 is passed while a track info dialog is being restored.
                this.startLoadPlaylist(!this.showingTrackInfo && !showingInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Audio223097/playlist_10";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this,
                        com.ZenbeRel.QiroaahMummarLengkap.R.array.Audio223097_track_files,
                        com.ZenbeRel.QiroaahMummarLengkap.R.array.Audio223097_track_titles,
                        com.ZenbeRel.QiroaahMummarLengkap.R.array.Audio223097_track_descriptions,
                        com.ZenbeRel.QiroaahMummarLengkap.R.array.Audio223097_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.activityClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this,
                        com.ZenbeRel.QiroaahMummarLengkap.R.array.Audio223097_track_types,
                        com.ZenbeRel.QiroaahMummarLengkap.R.array.Audio223097_track_files);
            }

            if (Audio223097_PlaylistManager.isExpanding(this)) {
                this.startProgressUpdates();
            }
        }

        this.setVolumeControlStream(3);
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(com.ZenbeRel.QiroaahMummarLengkap.R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 takes colours from the toolbar theme until onToolbarSwatchReady supplies a body text
        // colour.
        this.applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs; onPrepareDialog fills them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView for onPrepareDialog and
                // onSaveInstanceState; both OK and cancel clear showingTrackInfo.
                this.trackInfoView = LayoutInflater.from(this)
                        .inflate(com.ZenbeRel.QiroaahMummarLengkap.R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dlg, int which) {
                        Audio223097.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        Audio223097.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(com.ZenbeRel.QiroaahMummarLengkap.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling aborts the lookup and removes the dialog, so the next showDialog(3)
                // builds a new one; with no task running, cancel does nothing more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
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

    /**
     * Removes the share item unless showShareAction is set and the refresh item unless needRefresh
     * is set; with refresh kept, progress requested earlier is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(com.ZenbeRel.QiroaahMummarLengkap.R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(com.ZenbeRel.QiroaahMummarLengkap.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(com.ZenbeRel.QiroaahMummarLengkap.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.ZenbeRel.QiroaahMummarLengkap.R.id.share);
        }

        if (this.needRefresh) {
            this.refreshItem = menu.findItem(com.ZenbeRel.QiroaahMummarLengkap.R.id.refresh);
            if (this.progressWhenReady) {
                this.startProgressUpdates();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(com.ZenbeRel.QiroaahMummarLengkap.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(com.ZenbeRel.QiroaahMummarLengkap.R.id.contentAdLayout));
    }

    /**
     * Cancels the pending lookup, stops the blink and drops the service reference; unbinding has
     * already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        this.trackInfoItem = null;
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // This entry answers with the no_current_track toast every time.
            case com.ZenbeRel.QiroaahMummarLengkap.R.id.goto_current_track:
                Toast.makeText(this, com.ZenbeRel.QiroaahMummarLengkap.R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved before expanding, so refreshList can scroll back to it
            // once the new list arrives.
            case com.ZenbeRel.QiroaahMummarLengkap.R.id.refresh:
                this.saveListState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case com.ZenbeRel.QiroaahMummarLengkap.R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.ZenbeRel.QiroaahMummarLengkap.R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.ZenbeRel.QiroaahMummarLengkap.R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share prefers the service's now-playing text, unless it is empty or the no_track
            // placeholder, plus the URI of a remote current item: text X and URI u give
            // listening_to(X), a space, then u. With no prepared service the playlist's current
            // item is described instead, and with no text at all the app name fills listening_to.
            case com.ZenbeRel.QiroaahMummarLengkap.R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(this.getString(com.ZenbeRel.QiroaahMummarLengkap.R.string.no_track))) {
                        text = this.getString(com.ZenbeRel.QiroaahMummarLengkap.R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeItem(this.playlist.getCurrentItem());
                }

                String shareText = text.length() == 0
                        ? this.getString(com.ZenbeRel.QiroaahMummarLengkap.R.string.listening_to,
                        AppNames.getAppName(this, this.appIndex)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle items return false after being handled, so the superclass is offered
            // them as well.
            case com.ZenbeRel.QiroaahMummarLengkap.R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case com.ZenbeRel.QiroaahMummarLengkap.R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case com.ZenbeRel.QiroaahMummarLengkap.R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position on each pause, so restoreListIndex can scroll back later.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListState();
        this.retaining = false;
    }

    /**
     * Fills dialog 2 from the track info fields, or for dialog 3 starts the lookup whose result
     * later reaches showTrackInfo or the unable task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section (artist, album, year, stream, description) is shown with its heading
            // and separator when its text is non-empty and hidden otherwise; an empty title shows
            // track_has_no_title.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView title = (TextView) this.trackInfoView.findViewById(com.ZenbeRel.QiroaahMummarLengkap.R.id.title_text);
                if (title != null) {
                    title.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : this.getString(com.ZenbeRel.QiroaahMummarLengkap.R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(com.ZenbeRel.QiroaahMummarLengkap.R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(com.ZenbeRel.QiroaahMummarLengkap.R.id.artist_line);
                TextView artist = (TextView) this.trackInfoView.findViewById(com.ZenbeRel.QiroaahMummarLengkap.R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artist != null) {
                        artist.setText(this.trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(com.ZenbeRel.QiroaahMummarLengkap.R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(com.ZenbeRel.QiroaahMummarLengkap.R.id.album_line);
                TextView album = (TextView) this.trackInfoView.findViewById(com.ZenbeRel.QiroaahMummarLengkap.R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (album != null) {
                        album.setText(this.trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(com.ZenbeRel.QiroaahMummarLengkap.R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(com.ZenbeRel.QiroaahMummarLengkap.R.id.year_line);
                TextView year = (TextView) this.trackInfoView.findViewById(com.ZenbeRel.QiroaahMummarLengkap.R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (year != null) {
                        year.setText(this.trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(com.ZenbeRel.QiroaahMummarLengkap.R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(com.ZenbeRel.QiroaahMummarLengkap.R.id.shoutcast_line);
                TextView shoutcast = (TextView) this.trackInfoView.findViewById(com.ZenbeRel.QiroaahMummarLengkap.R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcast != null) {
                        shoutcast.setText(this.trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(com.ZenbeRel.QiroaahMummarLengkap.R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(com.ZenbeRel.QiroaahMummarLengkap.R.id.description_line);
                TextView description = (TextView) this.trackInfoView.findViewById(com.ZenbeRel.QiroaahMummarLengkap.R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (description != null) {
                        description.setText(this.trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog lays out its content,
                        // and the saved offset is restored only when a description is shown.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(com.ZenbeRel.QiroaahMummarLengkap.R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio223097.this.trackInfoScrollY);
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

                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 looks up details for trackInfoItem by kind. A live stream whose URI
            // isNewHtml accepts gets a MetadataTask2; one it rejects is shown at once with empty
            // info. Assets are read through AssetInfoTask and anything else through
            // FileMetadataTask on the URI, each reporting to a callback built with this activity
            // and the item.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.isNewHtml(item.uri)) {
                        this.trackInfoItem = item;
                        MetadataTask2 streamTask = new MetadataTask2(new Audio223097MetadataListener(this, item));
                        this.metadataTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }

                    this.showTrackInfo(item, TrackInfo2.empty());
                    return;
                }

                this.trackInfoItem = item;
                TrackInfoCallback callback = new Audio223097TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    this.metadataTask = assetTask;
                    try {
                        String uri = item.uri;
                        // The playlist folder prefixes the asset path: folder music and URI a.mp3
                        // give music/a.mp3, while a null or empty folder leaves a.mp3.
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // AssetManager.openFd throws IOException for a missing asset and for
                        // assets stored compressed in the package. In that case the task is
                        // dropped and the item's own title and description are shown.
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.metadataTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio223097ShowTrackInfoTask(this, item));
                        }
                        return;
                    }
                }

                FileMetadataTask fileTask = new FileMetadataTask(callback);
                this.metadataTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }

            // With no item to look up, there is nothing to wait for, so the progress dialog is
            // closed and the user told.
            if (this.handler != null) {
                this.handler.post(new Audio223097UnableTrackInfoTask(this));
            }
        }
    }

    /**
     * Checks the submenu entry matching the current shuffle mode and the one matching the repeat
     * mode, with repeat_mode_off for any value other than ONE_TRACK and ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(com.ZenbeRel.QiroaahMummarLengkap.R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem checkedItem = shuffleSubMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? com.ZenbeRel.QiroaahMummarLengkap.R.id.shuffle_mode_off
                        : com.ZenbeRel.QiroaahMummarLengkap.R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(com.ZenbeRel.QiroaahMummarLengkap.R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedId = com.ZenbeRel.QiroaahMummarLengkap.R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = com.ZenbeRel.QiroaahMummarLengkap.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = com.ZenbeRel.QiroaahMummarLengkap.R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = repeatSubMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from setAsSound and map to setRingtone types 1, 2 and 4 for the
     * stored position. A denial, or an empty result as when the prompt is interrupted, sets
     * nothing; the pending request is cleared on every path, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * For an expandable playlist the ad state is reset, then an EXPANDED status re-runs the
     * expansion and a SAVED one reloads the file with a one-day maximum age; other statuses leave
     * the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio223097_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                this.startLoadPlaylist(86400000L);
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
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog and refresh state under the keys onCreate reads. The item is saved only while a
     * lookup is pending, and the scroll offset is read from the live view only while dialog 2
     * shows; otherwise that key is absent and onCreate uses 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(com.ZenbeRel.QiroaahMummarLengkap.R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds both services and registers the receivers each time the activity becomes visible,
     * matching the teardown in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding is set before bindService, so a second onStart before the connection
        // arrives does not bind again.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // The bind result is stored, so a failed bind leaves cacheBound false and the next
            // onStart tries again.
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers go through LocalBroadcastManager, so only broadcasts sent within this process
        // reach them; each is registered once, because onStop unregisters and nulls it.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.Audio223097.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223097.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223097.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223097.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }

        // Refreshes the controls with whatever service reference is held; the connection callback
        // refreshes them again when binding completes.
        this.updatePlaybackUi();
    }

    /**
     * Releases what onStart took: saves the playlist, cancels the sync, unbinds, unregisters and
     * drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager reports itself busy.
        if (this.playlistExpandable && !Audio223097_PlaylistManager.isBusy(this)) {
            this.savePlaylistToFile();
        }

        // cancel(true) makes the loop in doInBackground stop at its next isCancelled check, and
        // AsyncTask does not call onPostExecute for a cancelled task.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Dropping these views makes updatePlaybackUi and setTitleText look them up again after a
        // restart.
        this.titleView = null;
        this.seekBar = null;
        this.stopProgressUpdates();
    }

    /**
     * -1 means no swatch: the controls keep their background, and applyThemeColors falls back to
     * the toolbar theme only if bodyTextColor is also -1.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) this.findViewById(com.ZenbeRel.QiroaahMummarLengkap.R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(com.ZenbeRel.QiroaahMummarLengkap.R.layout.audio_main);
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
     * Receives the playlist manager's results: a loaded or expanded playlist is installed, a
     * failed load starts an expansion, and a failed expansion hides progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223097.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service is updated only if it
                // exists and holds no playlist or one matching the activity's current one, so a
                // service holding a different list is not given this one here. This also keeps the
                // later setPlaylist call off a null service.
                if (Audio223097.this.audioService == null
                        || Audio223097.this.audioService.getPlaylist() != null
                        && !Audio223097.this.audioService.getPlaylist().matches(Audio223097.this.playlist)) {
                    updateService = false;
                }

                // The stored modes are read before the swap and put on the loaded list, so the
                // saved shuffle and repeat choice survives a reload.
                Playlist.RepeatMode repeatMode = Audio223097.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio223097.this.getShuffleMode();
                Playlist loadedPlaylist = Audio223097_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio223097.this.playlist = loadedPlaylist;
                    Audio223097.this.playlist.repeatMode = repeatMode;
                    Audio223097.this.playlist.shuffleMode = shuffleMode;
                    Audio223097.this.setPlaylistFromLoad(Audio223097.this.playlist);
                    Audio223097.this.refreshList();
                    Audio223097.this.updateModeIndicators();
                    // A loaded playlist is written back at once; after an expansion no save is
                    // sent here, because expandPlaylist asks the manager for SAVE_AFTER_EXPANDING.
                    Audio223097.this.savePlaylistToFile();
                    if (updateService) {
                        Audio223097.this.audioService.setPlaylist(Audio223097.this.playlist);
                        Audio223097.this.audioService.errorCount = 0;
                    }

                    Audio223097.this.updatePlaybackUi();
                    if (Audio223097.this.audioService != null && Audio223097.this.isCurrentPlaylistPlaying()
                            && Audio223097.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio223097.this.startBlink();
                    }
                }
                return;
            }

            if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio223097.this.expandPlaylist();
                return;
            }

            if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223097.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio223097.this.audioService == null
                        || Audio223097.this.audioService.getPlaylist() != null
                        && !Audio223097.this.audioService.getPlaylist().matches(Audio223097.this.playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Audio223097.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio223097.this.getShuffleMode();
                Playlist loadedPlaylist = Audio223097_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio223097.this.playlist = loadedPlaylist;
                    Audio223097.this.playlist.repeatMode = repeatMode;
                    Audio223097.this.playlist.shuffleMode = shuffleMode;
                    Audio223097.this.setPlaylistFromLoad(Audio223097.this.playlist);
                    Audio223097.this.refreshList();
                    Audio223097.this.updateModeIndicators();
                    if (updateService) {
                        Audio223097.this.audioService.setPlaylist(Audio223097.this.playlist);
                        Audio223097.this.audioService.errorCount = 0;
                    }
                }

                // Progress stops even when no expanded playlist was delivered.
                Audio223097.this.stopProgressUpdates();
                return;
            }

            // PLAYLIST_SAVED needs no action; an ERROR whose status is ERROR_EXPANDING hides
            // progress. valueOf throws for a status name that PlaylistStatus lacks.
            if (!"com.ZenbeRel.QiroaahMummarLengkap.Audio223097.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ZenbeRel.QiroaahMummarLengkap.Audio223097.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.STATUS");
                if (value != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio223097.this.stopProgressUpdates();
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
     * Mirrors service broadcasts in the controls, ignoring each of them unless the service is on
     * this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio223097.this.isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.STATE");
                intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title and pause, stops the blink and zeroes the
                    // position; Stopped resets the bar and clears a real title; Playing refreshes
                    // everything; Paused shows play and starts the blink.
                    case Preparing:
                        if (Audio223097.this.audioService != null) {
                            Audio223097.this.setTitleText(Audio223097.this.audioService.getNowPlayingText());
                        }

                        Audio223097.this.updatePlayPauseButtons(true);
                        Audio223097.this.resetBlink();
                        if (Audio223097.this.seekBar != null) {
                            Audio223097.this.seekBar.setProgress(0);
                        }

                        Audio223097.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        Audio223097.this.resetSeekBar();
                        Audio223097.this.updatePlayPauseButtons(false);
                        Audio223097.this.resetBlink();
                        if (Audio223097.this.statusText != null
                                && !Audio223097.this.statusText.equals(Audio223097.this.getString(com.ZenbeRel.QiroaahMummarLengkap.R.string.no_track))) {
                            Audio223097.this.setTitleText("");
                        }
                        break;
                    case Playing:
                        Audio223097.this.updatePlaybackUi();
                        Audio223097.this.updatePlayPauseButtons(true);
                        Audio223097.this.resetBlink();
                        break;
                    case Paused:
                        Audio223097.this.updatePlayPauseButtons(false);
                        Audio223097.this.startBlink();
                        break;
                    default:
                        break;
                }

                // Each state change redraws the list, so row states follow the service.
                RecyclerView.Adapter trackAdapter = Audio223097.this.recyclerView.getAdapter();
                if (trackAdapter != null) {
                    trackAdapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio223097.this.seekBar != null) {
                    // SEEK_POSITION defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.SEEK_POSITION", 0);
                    Audio223097.this.seekBar.setProgress(position);
                    Audio223097.this.setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }

            if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; while the service is stopped, a
                // real title is blanked unless the placeholder already shows.
                if (text != null && text.length() != 0) {
                    if (Audio223097.this.audioService != null
                            && Audio223097.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio223097.this.statusText != null
                            && !Audio223097.this.statusText.equals(Audio223097.this.getString(com.ZenbeRel.QiroaahMummarLengkap.R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio223097.this.getString(com.ZenbeRel.QiroaahMummarLengkap.R.string.no_track);
                }

                Audio223097.this.setTitleText(text);
                return;
            }

            // TRACK_CHANGED changes nothing here; ERROR shows its message in the title when one is
            // present.
            if (!"com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.ERROR_MESSAGE");
                if (text != null) {
                    Audio223097.this.setTitleText(text);
                }
            }
        }
    }

    /**
     * Runs a cache sync once both the cache service and the playlist are there, unless one is
     * still running.
     */
    private void startCacheSync() {
        if (this.cacheService != null && this.playlist != null && (this.cacheSyncTask == null || this.cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
            this.cacheSyncTask = new CacheSyncTask();
            // The activity is attached before execute, because doInBackground reads its playlist,
            // services and cache on the worker thread.
            this.cacheSyncTask.activity = this;
            this.cacheSyncTask.execute();
        }
    }

    /**
     * Reconciles the cache service's per-item records with the playlist, the files on disk and the
     * playing track, returning whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio223097 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            AudioService currentService = this.activity.audioService;
            boolean changed = false;
            if (currentPlaylist != null && this.activity.cacheService != null) {
                // Both policy switches are read once per run, so a change during the run takes
                // effect on the next sync.
                boolean cachePlayIsOk = CachePolicy.isCachingEnabled();
                boolean cacheQueueIsOk = CachePolicy.isAutoDownloadEnabled();
                if (currentService != null) {
                    // The current item is the service's item when the service plays this playlist,
                    // and AudioItem.empty() otherwise.
                    boolean isCurrentPlaylist = currentPlaylist.matches(currentService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? currentService.getCurrentItem() : AudioItem.empty();
                    int trackCount = currentPlaylist.size();
                    changed = false;
                    // Checking isCancelled on each pass lets onStop's cancel end the loop early.
                    for (int i = 0; i < trackCount && !this.isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (this.activity.cacheService.isItemAvailable(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                // With the downloaded flag set, the flag is cleared when caching
                                // is off or the file is gone. With status DOWNLOADED but no flag,
                                // the flag is set when caching is on and the file exists, and
                                // otherwise the status returns to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(cachePlayIsOk && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                        this.activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachePlayIsOk && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // QUEUED items start downloading when auto download is on and the
                                // item is cacheable and not live; a PLAYING or STREAMING record on
                                // anything but the service's current item becomes STOPPED.
                                CacheItem.CacheState state = cacheItem.status;
                                if (cacheQueueIsOk && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item takes its state from the service: STREAMING or
                            // PLAYING while playing and PAUSED when paused; a stopped service
                            // leaves its record unchanged.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (currentService.isPlaying()) {
                                    if (currentService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!currentService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                this.activity.cacheService.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the downloaded flag and status are
                    // reconciled; queued and playing states are left alone.
                    int trackCount = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !this.isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (this.activity.cacheService.isItemAvailable(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (cachePlayIsOk && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachePlayIsOk && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }

            // The boolean is boxed as the task's Object result.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only for a finished, uncancelled run that changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
