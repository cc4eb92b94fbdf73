/*
 * Shows a list of audio tracks with playback controls and drives AudioService, both through a
 * bound connection and through play, pause, stop, previous and next intents. The track list is
 * either built at once from resource arrays or, when Playlist.isExpandable says so, loaded,
 * expanded and saved by Audio223273_PlaylistManager, which answers with local broadcasts that
 * PlaylistManagerReceiver turns into the playlist field and a list refresh. onStart binds the
 * player and AudioCacheService and registers three receivers; onStop undoes each of these.
 * playlist, audioService and cacheService are shared by the UI callbacks, the receivers and the
 * background CacheSyncTask, and many places test them for null before use. A per-track context
 * menu offers track info, sharing, caching and setting the track as a ringtone, notification or
 * alarm sound; the last three go through a permission flow whose target is parked in
 * pendingRequestCode and pendingTrackIndex.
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio223273 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Ids for the managed dialog methods showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog. The track info dialog is built once in onCreateDialog and refilled from the
     * trackInfo fields in onPrepareDialog each time it is shown, while the progress dialog's
     * onPrepareDialog pass is what starts the metadata fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Codes 1 to 3 serve both as runtime permission request codes and as pendingRequestCode
     * values, and checkPermissionAndSet and onRequestPermissionsResult map each to a
     * RingtoneManager type. 50 is the startActivityForResult code for the system write-settings
     * screen; it differs from 1 to 3 so onActivityResult can tell that result apart and
     * onRequestPermissionsResult never sees it.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context menu entries carry the action in the group id and the track index in the item id,
     * and onContextItemSelected switches on the group. The MENU_ values share that switch, so
     * every value here must stay distinct from the others or two actions would collide in one
     * case.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_CACHE_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_CACHE = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_CACHE = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_GROUP_LAST_RESORT = 15;
    private static final int MENU_PAUSE_TRACK = 16;
    private static final int MENU_STOP_TRACK = 17;
    private static final int MENU_RESET_TRACK = 18;
    private static final int CONTEXT_MENU_GROUP_REMOVE_FROM_CACHE = 19;

    /**
     * Passed as the max age to loadPlaylist from onCreate and onRestart; onCreate passes 0 instead
     * when the track info dialog is showing or its fetch is being restarted.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;

    /**
     * PLAYLIST_MODE and REPEAT_MODE are keys in the named preferences file from getPrefs and hold
     * enum names. LIST_INDEX, PLAYER_STATE and CURRENT_TRACK go into the activity's own
     * getPreferences file through saveListPosition.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate, except
     * EXTRA_AUTO_PLAY_TRACK and FROM_NOTIFICATION, which are read from the launching intent.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION = "fromNotification";

    /**
     * TRACK_INDEX and PLAYER_TYPE are extras on intents sent to the audio service;
     * PLAYLIST_FILENAME names the file that the playlist manager loads, expands into and saves.
     */
    private static final String TRACK_INDEX = "com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX";
    private static final String PLAYER_TYPE = "com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE";
    private static final String PLAYLIST_FILENAME = "Audio223273_playlist.json";

    /**
     * Lower-cases the type name and adds a suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean firstRun = true;
    /**
     * Shared by all instances of this activity and used only by isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Each receiver is non-null exactly while it is registered, from onStart to onStop; onStart
     * registers only when the field is null, so a second onStart never registers twice.
     */
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Created on first use by showToast and then reused for every later message.
     */
    private Toast toast = null;
    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Track info dialog contents: showTrackInfo fills them, onPrepareDialog copies them into the
     * views, and onSaveInstanceState and onCreate carry them across a recreation so the dialog can
     * be shown again with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null from the context menu choice until
     * showTrackInfo, a failure or a cancel clears it. It is saved in the instance state, and
     * onCreate uses its presence to load the playlist with max age 0.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    MetadataTask infoTask;
    /**
     * Compared with a track uri by hasNewHtml to decide whether a live stream's metadata is
     * fetched again; it is carried through the saved instance state.
     */
    volatile String lastBadHtml;
    /**
     * -1 until onCreate fills it from AppNames; used to pick the app name for share text.
     */
    private int themeId = -1;
    private int lastRotation = -1;
    private String statusText;
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private PlayerType playerType = PlayerType.STREAM;
    private int toolbarColor;
    /**
     * Tints for the controls; applyThemeColors replaces both from the toolbar theme or the toolbar
     * swatch, and the indicators use activeColor for an enabled mode and inactiveColor otherwise.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Track index from the launching intent, -1 for none; consumed by whichever of refreshList and
     * onServiceConnected first has both a playlist and a service, and reset to -1 there.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * When true, track 0 is played once playlist and service are both present; onCreate always
     * sets it false.
     */
    private boolean pendingAutoPlay;
    private CacheStatus cacheStatus;
    /**
     * Sound request waiting on a dialog, the settings screen or a permission result; -1 in both
     * means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * serviceBinding turns true when bindService is called and serviceBound when the connection
     * arrives. onStop unbinds if either is set, since a connection passed to bindService must be
     * unbound even if onServiceConnected has not run yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gate both the context menu entries and the matching handlers in onContextItemSelected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Set when the activity retains a configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Set when the refresh animation is requested before the options menu exists;
     * onCreateOptionsMenu replays it, and it is kept in the saved state so a rotation during an
     * expand keeps the animation.
     */
    private boolean progressStartPending;
    /**
     * The menu's refresh item, or null when the menu was built without it or has not been built
     * yet.
     */
    private MenuItem refreshItem;
    private boolean titleBlinkOn = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private CacheSyncTask cacheTask;
    private AudioService audioService;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there;
     * showTrackInfo and onPrepareDialog use it to touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Holds the return value of bindService, so true means the bind was accepted, not that
     * cacheService is set yet.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * Builds the share text as "title (album, artist, year)", leaving out any empty parts. For
     * example, title A with artist B and year C gives "A (B, C)". Remote items also get their uri
     * after a space. Without a title the uri alone is used. A non-empty result goes through the
     * listening_to string; otherwise it is empty.
     */
    private String formatTrackText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                text = title;
                if (haveAlbum || haveArtist || haveYear) {
                    text = text + " (";
                    if (haveAlbum) {
                        text = text + album;
                        if (haveArtist) {
                            text = text + ", " + artist;
                        }
                        if (haveYear) {
                            text = text + ", " + year;
                        }
                    } else if (haveArtist) {
                        text = text + artist;
                        if (haveYear) {
                            text = text + ", " + year;
                        }
                    } else if (haveYear) {
                        text = text + year;
                    }
                    text = text + ")";
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        text = (text.length() > 0) ? getString(R.string.listening_to, text) : text;
        return text;
    }

    private void checkPermissionAndSet(final int requestCode, final int index) {
        // Stored before any branch because the rationale dialog's OK button, onActivityResult and
        // onRequestPermissionsResult read these fields rather than this call's parameters.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the request is only made after the
            // user confirms the explanation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface unusedDialog, int which) {
                                // Only OK goes on to ask for the permission; Cancel and any other
                                // button clear the parked request so a later onActivityResult
                                // cannot replay it.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio223273.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Back or a tap outside the dialog counts as refusal and clears the
                            // parked request too.
                            public void onCancel(DialogInterface unusedDialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                // Returns with the request still parked; onRequestPermissionsResult receives the
                // answer under the same code and calls setAsSound with pendingTrackIndex.
                return;
            }
            // No rationale needed, so the system prompt is shown at once with the 1 to 3 code as
            // its request code.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }
        // Any other code does nothing but still clears the pending request.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_NOTIFICATION_SOUND:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_ALARM_SOUND:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;

            default: // Do nothing
        }
        // Cleared after the direct path as well, so onActivityResult cannot run the same request a
        // second time.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load PLAYLIST_FILENAME, passing maxAge in the
     * MAX_AGE_MILLISECS extra. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast; PlaylistManagerReceiver adopts a loaded list and answers NOT_LOADED with
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent =
                new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223273.PlaylistManager.action.LOAD",
                        null, this, Audio223273_PlaylistManager.class);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    @SuppressWarnings("deprecation")
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Cleared before the post, so onSaveInstanceState no longer saves a fetch in progress and
        // the progress dialog's cancel listener finds no task to cancel.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // removeDialog dismisses the progress dialog and drops it, so the next request
                    // builds a fresh one through onCreateDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast;
                    // The empty marker is recognized by reference to TrackInfo2.empty(); any other
                    // info fills the stream text with one line each for online or offline status,
                    // current and unique listeners, peak, max and bitrate, the last line without a
                    // trailing separator.
                    if (info != null && info != TrackInfo2.empty()) {
                        shoutcast = "";
                        String newline = System.getProperty("line.separator");
                        // A song title is appended after a blank line: title "A" with song "B"
                        // gives "A", an empty line, then "B".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        if (info.streamStatus != 0) {
                            shoutcast = shoutcast + getString(R.string.metadata_status_online) + newline;
                        } else {
                            shoutcast = shoutcast + getString(R.string.metadata_status_offline) + newline;
                        }
                        shoutcast = shoutcast + getString(R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners) + newline;
                        shoutcast = shoutcast + getString(R.string.metadata_peak_listeners,
                                info.peakListeners) + newline;
                        shoutcast = shoutcast + getString(R.string.metadata_max_listeners,
                                info.maxListeners) + newline;
                        shoutcast = shoutcast + getString(R.string.metadata_bitrate,
                                info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always cleared on this path, so onPrepareDialog
                    // hides those three rows in any dialog shown through here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog always opens at the top; only a recreation restores a saved
                    // scroll offset through TRACK_INFO_SCROLL_Y.
                    trackInfoScrollY = 0;
                    // Must be set before showDialog, because onPrepareDialog fills the views only
                    // while showingTrackInfo is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, shuffling on
     * SHUFFLE, then updates the icon, stores the mode and shows the label as a toast when one is
     * given. Menu choices pass null, so they change the mode without a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String itemClickLabel) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = audioService != null? audioService.getPlaylist(): null;
        if (serviceList != null) {
            serviceList.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled on its own only when there is no activity list or
                // sameTracks reports different tracks; otherwise only its mode is set.
                if (playlist != null? !serviceList.sameTracks(playlist): true) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name, which loadShuffleMode turns back with valueOf; the
                // stored mode then wins over the playlist's own mode in getShuffleMode.
                editor.putString(PLAYLIST_MODE, newMode.name());
                // commit writes synchronously, so the stored mode is in place before any later
                // getShuffleMode call reads it back.
                editor.commit();
            }
        }
        if (itemClickLabel != null && itemClickLabel.length() > 0) {
            showToast(itemClickLabel);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only switches the tint to activeColor; SEQUENTIAL and
     * any other value reset the drawable and tint it with inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon =
                (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                default:
                    shuffleIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode newMode, String itemClickLabel) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, newMode.name());
                editor.commit();
            }
        }
        if (itemClickLabel != null && itemClickLabel.length() > 0) {
            showToast(itemClickLabel);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; ONE_TRACK and ALL_TRACKS end tinted with
     * activeColor, while OFF and any other value use the plain repeat icon with inactiveColor.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                default:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(
                            ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by its which argument;
     * cancelListener covers back and taps outside, which press no button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of the two buttons is visible: pause only when isStarting is true and the
     * service is playing this activity's playlist, play in every other case. Both views are looked
     * up on first use and cached in fields.
     */
    private void updatePlayPauseButtons(boolean isStarting) {
        boolean isPlaying =
                isStarting && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * True for a non-null value that differs from lastBadHtml; with lastBadHtml null, any non-null
     * uri gives true, and a null value always gives false.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Parks the request and explains why the system write-settings screen is needed; OK opens that
     * screen for this package with REQUEST_WRITE_SETTINGS, and onActivityResult resumes with
     * checkPermissionAndSet when canWriteSettings then holds.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        "android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(
                                        Uri.parse("package:com.ZenbeRel.QiroaahMummarLengkap"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface unusedDialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Brings the service's playlist in line with a freshly loaded one, keeping its current track
    private void syncServicePlaylist(Playlist updateList) {
        if (audioService != null && updateList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepareComparison();
                // When isSame reports the service list equal to this activity's playlist, the
                // index search is skipped and only the player state and the hand-over below apply.
                if (!serviceList.isSame(playlist)) {
                    // A service list that does not match the new one is left in place: the return
                    // skips setPlaylist, so the service keeps its list.
                    if (!serviceList.matches(updateList)) {
                        return;
                    }
                    // The service's index is kept only if it still points at the item being
                    // played. Otherwise the playing item is searched for in updateList, first as
                    // an item and then by uri, giving -1 if absent or nothing plays; for example,
                    // a stale index 3 while the playing item sits at 5 in the new list gives 5.
                    int currentIndex = serviceList.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentIndex = updateList.indexOf(currentTrack);
                            if (currentIndex == -1) {
                                currentIndex = updateList.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An invalid index, including -1, leaves updateList's own current index
                    // unchanged.
                    if (updateList.isValidIndex(currentIndex)) {
                        updateList.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service's state into the new list, so saveListPosition later records
                // the real player state.
                updateList.playerState = audioService.getState();
            }
            audioService.setPlaylist(updateList);
            // errorCount is reset whenever the service gets a new list, the same as in playTrack,
            // onClick and the receiver.
            audioService.errorCount = 0;
        }
    }

    /**
     * Empty or null messages are ignored; otherwise one Toast is created once and its text
     * replaced on each call, so messages reuse a single toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * A baseColor of -1 means derive activeColor from the primary text color of the toolbar theme;
     * if that theme attribute is missing, activeColor keeps its previous value. inactiveColor
     * becomes the theme's secondary text color for activeColor, or equals activeColor without the
     * attribute. Called with -1 from onCreate and with the title color from onToolbarSwatchReady.
     */
    private void applyThemeColors(int baseColor) {
        if (baseColor == -1) {
            int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                Context context = ThemeUtils.createThemedContext(this, resId);
                baseColor = ThemeUtils.getPrimaryTextColor(context);
                activeColor = baseColor;
            }
        } else {
            activeColor = baseColor;
        }
        inactiveColor = activeColor;
        int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            Context context = ThemeUtils.createThemedContext(this, resId);
            inactiveColor = ThemeUtils.getSecondaryTextColor(context, activeColor);
        }
        // Play, pause, previous, next and both time and title texts take activeColor.
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        view = (ImageView)findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Both mode indicators are reset to inactiveColor here; onServiceConnected and the
        // playlist receiver call the update methods afterwards to tint the enabled modes again.
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    /**
     * Checks in this order before anything is set: external storage mounted, a playlist, a valid
     * item, not a live stream, and for ringtones a telephony radio. Each failure shows a long
     * toast and stops. Otherwise SetRingtoneService gets the item, the playlist folder and the
     * type, and reports back by RINGTONE_SET or ERROR broadcast.
     */
    private void setAsSound(final int index, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index)? playlist.getItem(index): null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony; notification and alarm sounds pass
                    // this check on devices without a phone radio.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_ITEM",
                            item);
                    intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_TYPE",
                            type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up on first use and cached; nothing happens if the layout lacks it.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Marks index as current in the activity's list and, if the adapter has an item there and a
     * service exists, hands the list to the service and sends a play intent with TRACK_INDEX.
     * Without a bound service it also binds with that intent and leaves the seek bar to
     * onServiceConnected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // recyclerView is set in onCreate, so this relies on onCreate having run first.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if ((adapter != null? (AudioItem)adapter.getItem(index): null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setResumePending(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(TRACK_INDEX, index);
            startService(intent);
            // Dropped so the next setTrackTitle looks the view up again.
            trackTitleView = null;
            if (!serviceBound) {
                // Marked before bindService so onStop unbinds this connection even if it never
                // arrives.
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            // Only reached when already bound; the unbound path returns after bindService and
            // updates from onServiceConnected.
            updateSeekBar();
        }
    }

    /**
     * Looked up on first use and cached, like the total time view.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Maps the three RingtoneManager types used here to their label strings; any other value
     * throws IllegalArgumentException, so callers must pass one of those three.
     */
    private String getRingtoneTypeName(int type) {
        int resId = 0;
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        String result = getString(resId);
        return result;
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, because updateSeekBar, the
        // receivers and onSaveInstanceState compare or save the text itself.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Gives the manager an empty playlist carrying the name and the current modes, then asks it
     * to fill that playlist from the resource arrays and save it. The outcome arrives as a
     * PLAYLIST_EXPANDED or ERROR broadcast, and both stop the refresh animation.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223273.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio223273_PlaylistManager.class);
        Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(this);
        // This name must match the one used in onCreate, so the built and the expanded playlists
        // are the same list.
        builder.name = "Audio223273/playlist_34";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        // Set before the EXPAND intent goes out, so the manager's current playlist is the empty
        // one built here when the service starts its work.
        Audio223273_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio223273_track_files);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio223273_track_titles);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio223273_track_descriptions);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio223273_track_types);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // Starts the progress display now, or defers it until onCreateOptionsMenu when the menu
        // does not exist yet.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call, with this activity as click and context menu
     * listener, or otherwise swaps the playlist into it; then restores the scroll position and
     * starts a cache sync.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio223273));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        startCacheSync();

        // With no playlist or no service, the auto-play markers stay set so onServiceConnected can
        // act on them later.
        if (playlist == null || audioService == null) {
            // do nothing
        } else if (autoPlayTrackIndex >= 0) {
            boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
            pendingAutoPlay = false;
        } else if (pendingAutoPlay) {
            boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(0);
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes; list position goes to the
     * separate getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ZenbeRel.QiroaahMummarLengkap.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The stored mode comes first; the playlist, the service and OFF are only fallbacks when
     * loadRepeatMode gives null, which happens only when getPrefs gives null, since a missing key
     * already defaults to OFF there.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null){
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: stored mode, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null){
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key defaults to OFF; Enum.valueOf throws IllegalArgumentException for a
            // stored name that is not a RepeatMode constant.
            String storedRepeatMode = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(storedRepeatMode);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key defaults to SEQUENTIAL; a stored name that is not a ShuffleMode
            // constant makes valueOf throw.
            String storedShuffleMode = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(storedShuffleMode);
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when nothing was saved.
     */
    @SuppressWarnings("deprecation")
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, the player state and the current index. NO_POSITION, as
     * when no row is fully visible, is stored as 0. Called from onPause and before a refresh so
     * the reloaded list opens at the same place.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is bound, a playlist exists, and matches reports the service's
     * playlist as this one; the seek bar, buttons and AudioServiceReceiver all depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before M any app may write system settings, so this is true; from M on it asks
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M?
                Settings.System.canWrite(this): true;
        return result;
    }

    /**
     * Only an explicit PHONE_TYPE_NONE counts as no telephony; a null manager is treated as having
     * it.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets
     * progressStartPending so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * Also clears progressStartPending, so a stop that comes before the menu exists cancels a
     * deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressStartPending = false;
    }

    /**
     * Refreshes the whole control strip from the service. When this playlist is not the one
     * playing, everything is reset to zero and no_track and the list is redrawn. Otherwise the
     * seek bar gets the duration and position, both times are formatted, the user seek listener is
     * attached, and while playing progressUpdater is scheduled for one second later.
     */
    @SuppressWarnings("deprecation")
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no view is cached, no text is
                    // set, or the text is no_track, so a message such as an error text shown by
                    // the receiver is not overwritten.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String positionDisplay = "0:00";
                    // A position of -1 shows as 0 and "0:00"; any other value is shown through
                    // TimeFormatter.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionDisplay = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(positionDisplay);
                    position = audioService.getDuration();
                    String timeDisplay = "0:00";
                    if (position != -1) {
                        timeDisplay = TimeFormatter.format(position);
                    }
                    setTotalTime(timeDisplay);
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second refresh loop, which keeps posting itself while
                        // the service plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser is false for the setProgress calls made by the updater and the
                        // broadcasts, so only a drag by the user seeks; the seek itself happens
                        // only while this playlist is playing.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Publishes the activity's playlist as the manager's current one, then asks the manager to
     * write it to PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223273.PlaylistManager.action.SAVE",
                null, this, Audio223273_PlaylistManager.class);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Audio223273_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops blinking and makes the current time visible again, since the blink may have left it
     * hidden; nothing happens before currentTimeView has been looked up.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION, is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(CONTEXT_MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, index, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, index, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(CONTEXT_MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio223273_activity_title);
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
        String[] result = getResources().getStringArray(R.array.activity_000_classes);
        return result;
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
        boolean result = true;
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkPermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands the activity's playlist to the service and plays its current index, or index
        // 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra(TRACK_INDEX, (playlist != null)? playlist.getCurrentIndex(): 0);
                playIntent.putExtra(PLAYER_TYPE, 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE, with a toast naming the
            // new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each
            // step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        // The item id is the track index from onCreateContextMenu; INVALID_POSITION goes to the
        // superclass without any action.
        int index = item.getItemId();
        if (index != AdapterView.INVALID_POSITION) {
            result = true;
            switch (item.getGroupId()) {
                case CONTEXT_MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem trackInfo = playlist.getItem(index);
                        if (trackInfo != null) {
                            // pendingItem is set before showDialog because onPrepareDialog reads
                            // it to choose how the info is fetched.
                            pendingItem = trackInfo;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_RINGTONE:
                    if (ringtoneAllowed) {
                        // System write-settings access is checked first; storage permission is
                        // then checked inside checkPermissionAndSet.
                        if (canWriteSettings()) {
                            checkPermissionAndSet(REQUEST_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE, index);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            checkPermissionAndSet(REQUEST_NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            checkPermissionAndSet(REQUEST_ALARM_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ALARM_SOUND, index);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_SHARE:
                    if (shareAllowed) {
                        int messageResId = 0;
                        Intent intent = null;
                        String track = "";
                        if (playlist != null) {
                            AudioItem selectedTrack = playlist.getItem(index);
                            if (selectedTrack != null) {
                                // The share text comes from formatTrackText and falls back to the
                                // listening_to text with the app name when it is empty.
                                track = formatTrackText(selectedTrack);
                                if (track.length() == 0) {
                                    track = getString(R.string.listening_to,
                                            AppNames.getAppName(this, themeId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, track);
                            } else {
                                messageResId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            messageResId = R.string.error_no_playlist;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        } else {
                            Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_CACHE:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(index);
                        if (cacheItem != null &&
                                cacheItem.isCacheable() && !cacheItem.type.isLiveStream()) {
                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD intent starts the service with auto-play off.
                            if (cacheService != null) {
                                cacheService.download(cacheItem.uri);
                            } else {
                                Intent intent =
                                        new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI",
                                        cacheItem.uri);
                                intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_CACHE_AND_PLAY:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(index);
                        if (cacheItem != null &&
                                cacheItem.isCacheable() && !cacheItem.type.isLiveStream()) {
                            // Builds a play intent for AudioService with the track index, playlist
                            // id, manager prefix, title and a PendingIntent that reloads the
                            // playlist, and wraps it in a PendingIntent that the cache service
                            // gets for auto-play. Each PendingIntent gets its own
                            // RequestCodes.next() value, which keeps the two apart.
                            int nextRequestCode = RequestCodes.next();
                            Intent intent = null;
                            String title = cacheItem.title;
                            intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra(TRACK_INDEX, index);
                            intent.putExtra(PLAYER_TYPE, 0);
                            if (playlist != null) {
                                intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_ID",
                                        playlist.activityClassName);
                            }
                            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio223273_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio223273_PlaylistManager.createLoadIntent(this,
                                    PLAYLIST_FILENAME);
                            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent play = PendingIntent.getService(this, nextRequestCode,
                                    intent, 0);
                            // A null PendingIntent means the play request could not be built, so a
                            // toast reports it instead of queuing the download.
                            if (play != null) {
                                if (cacheService != null) {
                                    cacheService.downloadItem(cacheItem.uri, false, true, play);
                                } else {
                                    intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI",
                                            cacheItem.uri);
                                    intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY",
                                            true);
                                    intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY_INTENT",
                                            play);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_CANCEL_CACHE:
                    // Cancelling needs the bound service; without it the choice has no effect.
                    if (playlist != null && cacheService != null) {
                        AudioItem cacheItem = playlist.getItem(index);
                        if (cacheItem != null) {
                            cacheService.cancelDownload(cacheItem.uri);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_REMOVE_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(index);
                        if (cacheItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(cacheItem.uri);
                            } else {
                                Intent intent =
                                        new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DELETE",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI",
                                        cacheItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Both groups simply play the chosen row.
                case CONTEXT_MENU_GROUP_PLAY_TRACK:
                case CONTEXT_MENU_GROUP_LAST_RESORT:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_PAUSE_TRACK:
                    if (audioService != null) {
                        // Pause and stop act only when the service plays this playlist and the row
                        // is its current track, so the entry on any other row does nothing.
                        if (playlist != null && playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            audioService.errorCount = 0;
                            audioService.setResumePending(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case MENU_STOP_TRACK:
                    if (audioService != null) {
                        if (playlist != null && playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            audioService.errorCount = 0;
                            audioService.setResumePending(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                case MENU_RESET_TRACK:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // On the current track of this playlist the player seeks to 0 and the
                        // saved progress is zeroed; on any other row only the saved progress is
                        // reset, which needs the cache service. The list is redrawn only when
                        // something changed.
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
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio223273_activity_title);

        // The controls layout is inflated into the stub; NO_ID lets the inflated root keep the id
        // it has in its own layout, and a failed inflate hides the stub.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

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
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppNames.getAppNameResId(this);
        }
        // Set when a track info fetch was in progress at the last save; it only lowers the
        // playlist max age to 0 below.
        boolean restartInfoTask = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                restartInfoTask = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY  = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = getIntent();
        // The auto-play index is read only on a fresh start, so recreating the activity after a
        // rotation does not play the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            boolean playFromNotification =
                    intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }
        pendingAutoPlay = false;

        if (!Audio223273_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio223273_track_types,
                R.array.Audio223273_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = MILLISECS_PER_DAY;
                // A track info dialog being shown or restarted asks for a load with max age 0.
                if (showingTrackInfo || restartInfoTask) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                builder.name = "Audio223273/playlist_34";
                Playlist.PlaylistBuilder tracksBuilder = builder
                        .fromResources(this,
                                R.array.Audio223273_track_files,
                                R.array.Audio223273_track_titles,
                                R.array.Audio223273_track_descriptions,
                                R.array.Audio223273_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.activityClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        } else {
            // The flags come from the saved state after a recreation; only a fresh start
            // recomputes them here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio223273_track_types,
                        R.array.Audio223273_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Audio223273_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive its colors from the toolbar theme; onToolbarSwatchReady
        // applies real colors later.
        applyThemeColors(-1);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                View infoView = inflater.inflate(R.layout.audio_track_info, null);
                trackInfoView = infoView;
                result = new AlertDialog.Builder(this).setCancelable(true).setView(infoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface unusedDialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface unusedDialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface unusedDialog) {
                        // Only a running task is cancelled, together with its pending item and the
                        // dialog.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean result =
        super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);
    }

    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved first so the reloaded list can scroll back to the
                // same row.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat items count as handled only when a playlist exists; without one the
                // mode is not changed and the superclass gets the item.
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.share:
                Intent intent = null;
                String track = "";
                // With a prepared player, the share text uses the service's now-playing text
                // unless it is no_track, plus the uri for a remote item; for example, now playing
                // "T" from remote uri U gives the listening_to text for "T" followed by a space
                // and U. Otherwise the activity's current item goes through formatTrackText, and
                // the app name is the last fallback.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        track = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (track.length() > 0) {
                            track = track + " ";
                        }
                        track = track + currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentTrack = playlist.getCurrentItem();
                    track = formatTrackText(currentTrack);
                }
                if (track.length() == 0) {
                    track = getString(R.string.listening_to,
                            AppNames.getAppName(this, themeId));
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, track);
                startActivity(intent);
                handled = true;
                break;

            default:    // Do nothing
                break;
        }

        // Unhandled items, including the shuffle choices, fall through to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved each time the activity leaves the foreground.
        saveListPosition();
        retainingInstance = false;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // A missing or empty title is replaced by the track_has_no_title text.
                        titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)?
                                trackInfoTitle: getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE );
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView descText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (descText != null) {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog's views have
                                // been laid out, restoring the offset saved in
                                // onSaveInstanceState.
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
                        if (descText != null) {
                            descText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Without a pending item there is nothing to fetch, so the unable-to-get-info task
                // is posted.
                if (pendingItem == null) {
                    if (handler != null) {
                        handler.post(new Audio223273UnableTrackInfoTask(this));
                    }
                } else if (pendingItem.type.isLiveStream()) {
                    if (hasNewHtml(pendingItem.uri)) {
                        final AudioItem item = pendingItem;
                        pendingItem = item;
                        MetadataTask2 task = new MetadataTask2(new Audio223273MetadataListener(this, item));
                        infoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(pendingItem, TrackInfo2.empty());
                    }
                } else {
                    final AudioItem item = pendingItem;
                    pendingItem = item;
                    TrackInfoCallback listener = new Audio223273TrackInfoCallback(this, item);
                    // Assets are opened under the playlist folder when one is set: folder "a" and
                    // uri "b.mp3" give "a/b.mp3". If the file cannot be opened, the fetch is
                    // dropped and the dialog is shown from the item alone.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;
                        try {
                            String filePath = item.uri;
                            String folderPath = (playlist != null) ? playlist.folder : null;
                            if (folderPath != null && !"".equals(folderPath)) {
                                filePath = folderPath + "/" + filePath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filePath);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio223273ShowTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        // Any other item has its metadata read from its uri.
                        FileMetadataTask task = new FileMetadataTask(listener);
                        infoTask = task;
                        task.execute(item.uri);
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem radioButton;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    radioButton = shuffleMenu.findItem(R.id.shuffle_mode_off);
                } else {    // SHUFFLE
                    radioButton = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }
                if (radioButton != null) {
                    radioButton.setChecked(true);
                }
            }
        }
        MenuItem radioButton;
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatMenu = repeatModeItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int idToCheck = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        idToCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        idToCheck = R.id.repeat_mode_all;
                        break;
                }
                radioButton = repeatMenu.findItem(idToCheck);
                if (radioButton != null) {
                    radioButton.setChecked(true);
                }
            }
        }
        boolean result =
        super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
            case REQUEST_NOTIFICATION_SOUND:
            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int type = 0;
                    switch (requestCode) {
                        case REQUEST_RINGTONE:
                            type = RingtoneManager.TYPE_RINGTONE;
                            break;

                        case REQUEST_NOTIFICATION_SOUND:
                            type = RingtoneManager.TYPE_NOTIFICATION;
                            break;

                        case REQUEST_ALARM_SOUND:
                            type = RingtoneManager.TYPE_ALARM;
                            break;
                    }
                    setAsSound(pendingTrackIndex, type);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio223273_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MILLISECS_PER_DAY);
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressStartPending);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playerIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.audio.action.START",
                    null, this, AudioService.class);
            playerIntent.putExtra(PLAYER_TYPE, 0);
            bindService(playerIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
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
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.Audio223273.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223273.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223273.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223273.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223273.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already saving.
        if (playlistExpandable && !Audio223273_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding clears both flags, so the next onStart binds again; cacheBound is cleared the
        // same way.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the next onStart and setTrackTitle look them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
                // Takes the service from the binder and marks it bound, draws the controls and
                // restarts the blink when this playlist is paused. It then reconciles lists: an
                // empty service list gets the activity's list, and a matching one replaces the
                // activity's so both share the service's object. Any pending auto-play then runs
                // without the stopped-or-paused check used in refreshList.
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
                    serviceBound = true;
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                    if (playlist != null && audioService != null) {
                        Playlist serviceList = audioService.getPlaylist();
                        if (serviceList == null || serviceList.size() == 0) {
                            audioService.setPlaylist(playlist);
                            audioService.errorCount = 0;
                            audioService.setResumePending(false);
                        } else if (playlist.matches(serviceList)) {
                            playlist = serviceList;
                            audioService.errorCount = 0;
                            audioService.setResumePending(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(serviceList);
                            }
                        }
                        if (autoPlayTrackIndex >= 0) {
                            playTrack(autoPlayTrackIndex);
                            autoPlayTrackIndex = -1;
                            pendingAutoPlay = false;
                        } else if (pendingAutoPlay) {
                            playTrack(0);
                            pendingAutoPlay = false;
                        }
                    }
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                }

                // Only the bound flag is cleared; audioService keeps its last reference.
                public void onServiceDisconnected(ComponentName name) {
                    serviceBound = false;
                }
            };

    private ServiceConnection cacheConnection = new ServiceConnection() {
                // Points the cache service at the shared audio_cache.dat file and merges this
                // screen's own cache file into it, then starts a sync now that the cache service
                // is there.
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
                    cacheBound = true;
                    cacheService.setCurrentFile("audio_cache.dat");
                    cacheService.mergeAndDeleteFile("Audio223273_cache.dat");
                    startCacheSync();
                }

                public void onServiceDisconnected(ComponentName name) {
                    // Clearing cacheBound means onStop will not unbind a connection that is
                    // already gone.
                    cacheBound = false;
                    cacheStatus = null;
                }
            };

    /**
     * Runs a cache sync once both the cache service and the playlist are there, unless one is
     * still running.
     */
    private void startCacheSync() {
        if (cacheService != null && playlist != null && (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * Walks the playlist off the main thread and reconciles each item's cache record with the file
     * system and the player, returning whether any record changed so onPostExecute can redraw the
     * list. It reads the activity's fields directly through activity, which startCacheSync sets
     * before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object,Object,Object> {
        Audio223273 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist list = activity.playlist;
            AudioService player = activity.audioService;
            if (list != null && activity.cacheService != null) {
                boolean canUseCache = CachePolicy.isCachingEnabled();
                boolean canDownload = CachePolicy.isAutoDownloadEnabled();
                if (player != null) {
                    boolean isSamePlaylist = list.matches(player.getPlaylist());
                    // When another playlist plays, AudioItem.empty() stands as the current item,
                    // so no row here is treated as current.
                    AudioItem currentItem =
                            isSamePlaylist? player.getCurrentItem(): AudioItem.empty();
                    int itemCount = list.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (activity.cacheService.isItemAvailable(uri)) {
                                CacheItem cached = activity.cacheService.getItem(uri);
                                if (cached.downloaded) {
                                    // isFilePresent is false whenever CachePolicy.isCachingEnabled() is
                                    // false. In that case every pinned item is unpinned and every
                                    // downloaded item is reset to NONE, even if its file exists.
                                    boolean isFilePresent = canUseCache && activity.cacheService != null &&
                                            cached.fileName != null && cached.fileName.length() > 0 &&
                                            new File(activity.cacheService.getItemPath(cached.fileName)).exists();
                                    if (!isFilePresent ) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cached.status == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isFilePresent = canUseCache && activity.cacheService != null &&
                                            cached.fileName != null && cached.fileName.length() > 0 &&
                                            new File(activity.cacheService.getItemPath(cached.fileName)).exists();
                                    if (isFilePresent) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cached.status;

                                // Queued items are downloaded only when auto-download is on and
                                // the item is cacheable and not a live stream.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    boolean isCurrentCache = isSamePlaylist && isCurrentItem;
                                    if (!isCurrentCache) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's status is set on each pass from the live player:
                            // STREAMING or PLAYING by isStreaming while playing, PAUSED while
                            // paused; a stopped player leaves it untouched.
                            if (isSamePlaylist && isCurrentItem) {
                                if (player.isPlaying()) {
                                    boolean isStreaming = player.isStreaming();
                                    activity.cacheService.setItemStatus(uri, isStreaming? CacheItem.CacheState.STREAMING: CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (player.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, only download flags and DOWNLOADED statuses are repaired;
                    // the continue statements skip rows whose file is present or whose status
                    // needs no change, so those do not count as changes.
                    int itemCount = list.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isItemAvailable(uri)) {
                                CacheItem cached = activity.cacheService.getItem(uri);
                                if (cached.downloaded) {
                                    boolean isFilePresent = canUseCache && activity.cacheService != null &&
                                            cached.fileName != null && cached.fileName.length() > 0 &&
                                            new File(activity.cacheService.getItemPath(cached.fileName)).exists();
                                    if (!isFilePresent) {
                                        activity.cacheService.setItemFlag(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cached.status == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isFilePresent = canUseCache && activity.cacheService != null &&
                                            cached.fileName != null && cached.fileName.length() > 0 &&
                                            new File(activity.cacheService.getItemPath(cached.fileName)).exists();
                                    if (isFilePresent) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (list != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The list is redrawn only when the sync changed something and was not cancelled.
            boolean changed = (Boolean)result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both adopt the manager's current playlist with the modes from
            // getRepeatMode and getShuffleMode, so stored modes win over those in the file, and
            // then sync the service and refresh the list. NOT_LOADED starts an expand, and an
            // ERROR with ERROR_EXPANDING stops the refresh animation.
            String action = intent.getAction();
            boolean updatePlayer = false;
            if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223273.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before playlist is replaced, so it compares the service's list with the
                // old playlist; true also when the service has no list yet.
                updatePlayer = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist list = Audio223273_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saved after a load so the file holds the list with the modes just applied.
                    savePlaylist();
                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223273.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223273.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                updatePlayer = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist list = Audio223273_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The refresh animation stops whether or not the manager supplied a list.
                stopRefreshAnimation();
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223273.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223273.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String value = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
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

    /**
     * Mirrors player broadcasts into the controls, but only while the service plays this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return; // Some other playlist is in use
            }

            if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.STATE");
                intent.getIntExtra(PLAYER_TYPE, 0);
                // A state name that is not a PlaybackState constant makes valueOf throw
                // IllegalArgumentException, and a missing extra makes it throw
                // NullPointerException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                switch (state) {
                    // Stopped resets the seek bar and time, shows the play button, stops the blink
                    // and blanks the title unless it already reads no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Preparing takes the service's title and shows the pause button before
                    // playback has really started.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    // Paused shows the play button and starts blinking the current time.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    }
                }
                // The list is redrawn after every state change so each row's state stays current.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are applied only once the seek bar has been looked up.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track; while the player is stopped and a real title is
                // showing, new text blanks the title instead, matching what the Stopped case
                // shows.
                String title = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.NOW_PLAYING_TEXT");
                if (title != null && title.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR".equals(action)) {
                // An error message replaces the title text; a missing message leaves the title
                // unchanged.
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
     * Each tick flips the current time view between visible and invisible; titleBlinkOn starts
     * false, so the first tick hides it. Ticks before the view has been looked up do nothing.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(
            new Runnable() {
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                        titleBlinkOn = !titleBlinkOn;
                    }
                }
            });

    /**
     * Moves the seek bar and time to the player's position and posts itself again one second later
     * while the player is playing. The loop ends once the player stops, or when onStop has dropped
     * the seek bar or onDestroy the service; a position of -1 shows "0:00".
     */
    private Runnable progressUpdater =
            new Runnable() {
                public void run() {
                    if (audioService == null || seekBar == null) {
                        return;
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            };
}
