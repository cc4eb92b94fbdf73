/*
 * Shows one fixed set of audio tracks as a list with play, pause, seek, previous, next, shuffle
 * and repeat controls, while playback runs in a bound AudioService and download state lives in a
 * bound AudioCacheService. The track list comes straight from resource arrays or, when it needs
 * expanding, is loaded, expanded and saved by the Audio223145_PlaylistManager service, which
 * answers with local broadcasts that PlaylistManagerReceiver turns into a new playlist for the
 * adapter and the audio service. onStart binds the services and registers three local receivers,
 * and onStop saves the list, cancels the cache sync, unbinds and unregisters, so service work
 * happens between those two calls. Nearly every playback update and control is gated on
 * isPlayingThisPlaylist, so the screen reacts only while the service works on this list. Shuffle
 * and repeat choices persist in shared preferences, and long-press menus set a track as a system
 * sound, share it or show its metadata.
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
 * The activity is its own button click listener and the adapter's row-click and context-menu
 * listener, so a tap on a row lands in onItemClick and a long press builds its menu in
 * onCreateContextMenu, with the choice handled in onContextItemSelected.
 */
public class Audio223145 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Used as the analytics activity type and as the stem of getEventName, which lower-cases it
     * and appends "_event", giving "audio_event".
     */
    private static final String BASE_ACTIVITY_NAME = "Audio";
    /**
     * The two dialog ids work as a pair: showing the loading dialog starts a metadata task in
     * onPrepareDialog, and showTrackInfo later removes it and shows the info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_LOADING = 3;
    private static boolean isFirstLaunch = true;
    /**
     * Static, so every instance of the activity shares one checker; isParentReachable asks it with
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    private String statusText;
    /**
     * Null until onServiceConnected fills it, and set back to null in onDestroy, so every use
     * checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Takes the result of bindService in onStart and is set again on connect; it decides whether
     * onStop unbinds the cache connection.
     */
    private boolean cacheBound;
    /**
     * Filled on connect and read by the background cache sync, the download and delete menu
     * actions and isCachedFileAvailable, which all treat null as "cache not bound".
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync runs at a time, since startCacheSync only starts a new task when this one
     * is null or FINISHED; onStop cancels it and drops it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated when the info dialog is created; onPrepareDialog fills its text views and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * The info-dialog fields below are filled by fillTrackInfo and saved and restored across
     * recreation, so the dialog shows the same text after a rotation. fillTrackInfo sets artist,
     * album and year to empty strings, so onPrepareDialog hides those sections for info it built.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose metadata is being fetched; a non-null value in the restored state counts as
     * an unfinished fetch in onCreate.
     */
    AudioItem pendingInfoItem;
    /**
     * The running metadata task; cancelled by the loading dialog's cancel listener and in
     * onDestroy.
     */
    MetadataTask infoTask;
    /**
     * Compared by isNewErrorHtml and saved under "LastBad7Html"; volatile so a write from another
     * thread is seen by the UI thread.
     */
    volatile String lastErrorHtml;

    /**
     * True when the resource track list needs expanding by the playlist manager; then the list is
     * loaded from and saved to Audio223145_playlist.json instead of being built directly.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once after the service connects or the adapter is
     * refreshed; onCreate sets it to false.
     */
    private boolean autoPlayFirst;
    private boolean isRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item exists only after onCreateOptionsMenu, so refreshAnimating records an
     * animation request made earlier and the menu replays it; needRefreshAction decides whether
     * the refresh item is kept at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be on screen; saved with the instance state and
     * cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheStatus cacheStatus;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, titleView;
    private ImageButton playButton, pauseButton;
    /**
     * -1 until onCreate fills it from AppNames.getAppNameResId; used for the fallback share text.
     */
    int stationId = -1;
    /**
     * Hold a sound-setting request across permission dialogs and the write-settings screen: code 1
     * is ringtone, 2 notification, 3 alarm, and -1 in either field means nothing is pending.
     */
    private int pendingRequestCode = -1,
                pendingTrackIndex = -1;
    private PlayerType playbackType = PlayerType.STREAM;
    /**
     * One Toast is kept and its text replaced, so a new message replaces the one on screen instead
     * of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Default tints until applyThemeColors replaces them from the toolbar theme or the toolbar
     * swatch.
     */
    private int primaryTint = 0xdfffffff, secondaryTint = 0xdfffffff;

    /**
     * bindRequested is set as soon as bindService is called, serviceBound only on connect; onStop
     * unbinds when either is set, so a bind still in flight is also released.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * The four feature switches decide which entries onCreateContextMenu adds and are checked
     * again when a choice is handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Toggled by the blinker on each tick to alternate the current-time view between shown and
     * hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the UI thread; showTrackInfo and
     * onPrepareDialog post through it to touch dialogs from task callbacks.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * The track index passed in the launching intent's "AutoPlayTrack" extra; -1 means none, and
     * it is reset to -1 once used so it plays only once.
     */
    private int autoPlayTrack = -1;

    // Bind to audio service
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Takes the service from the binder's serviceRef, refreshes the controls, starts blinking
        // if the service is paused on this list, then reconciles the two playlists and runs any
        // pending auto-play.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder sb = (ServiceBinder) binder;
            audioService = (AudioService) sb.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinkingTime();
                }
            }
            // A non-empty service list that matches this one replaces the local list, so the
            // adapter shows the service's own instance with its current position; an empty service
            // list instead receives the local one. A non-empty list that does not match is left
            // alone.
            if (Audio223145.this.playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                if (pl != null && pl.size() != 0) {
                    // If current track list matches service playlist,
                    // replace current track items with service playlist items
                    // and refresh adapter
                    if (Audio223145.this.playlist.matches(pl)) {
                        Audio223145.this.playlist = pl;
                        // Clears the service's error count and resume flag so the adopted list
                        // starts from a clean playback state.
                        audioService.errorCount = 0;
                        audioService.setResumePending(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(pl);
                        }
                    }
                } else {
                    // Set playlist to current list
                    audioService.setPlaylist(Audio223145.this.playlist);
                    audioService.errorCount = 0;
                    audioService.setResumePending(false);
                }
                // A track requested by the intent wins over autoPlayFirst; both flags are cleared
                // afterwards so neither fires again on a later reconnect.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    // Play first track
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
            // Runs even without a playlist, because getShuffleMode and getRepeatMode read the
            // saved preferences first.
            updateModeIcons();
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    // Bind to cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Points the cache service at the shared cache file by name, hands it the per-activity
        // file, then starts a sync now that both the cache service and possibly the playlist are
        // in place.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder sb = (ServiceBinder) binder;
            cacheService = (AudioCacheService) sb.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Audio223145_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheStatus is dropped with the connection, so no request is held across a
            // reconnect.
            cacheStatus = null;
        }
    };

    // Toggles the current time view to make it blink
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick flips the current-time view between visible and invisible; stopBlinkingTime
        // forces it back to visible so it is never left hidden.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Re-posts itself every 1000 ms only while the service reports playing, so the updates stop by
     * themselves after a pause or stop; a position of -1 shows "0:00".
     */
    private Runnable timeUpdater = new Runnable() {
        @Override
        public final void run() {
            int pos;
            if (audioService != null) {
                if (seekBar != null) {
                    pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(timeUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track. Example: title Song, artist A, album B, year 2001 gives
     * Song (A, B, 2001); title Song with only year 2001 gives Song (2001); a remote item adds a
     * space and its uri. Without a title the uri alone is used, and without both the description
     * is empty. A non-empty result goes through listening_to, and an empty one is returned as "".
     */
    private String getTrackDescription(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String text = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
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
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            text += year;
                        }
                    }
                    text += ")";
                }
                description = text;
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        description = description + " ";
                    }
                    description = description + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return description.length() > 0 ? getString(
                R.string.listening_to,
                description) : "";
    }

    /**
     * Stores the request first, because the dialog listeners and onRequestPermissionsResult read
     * the pending fields. Without storage permission it either shows a rationale dialog or asks
     * directly, reusing requestCode as the permission request code so onRequestPermissionsResult's
     * cases 1 to 3 map back; with permission it sets the sound at once. Example: code 2 with
     * permission granted calls setItemAsSound with TYPE_NOTIFICATION and resets both fields to -1.
     */
    private void setSoundWithPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and Cancel share this listener, so the button is told apart
                                // by which: only the positive button asks for permission, and any
                                // other button drops the pending request.
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio223145.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No rationale is needed, so the system permission prompt appears directly; its
                // answer arrives in onRequestPermissionsResult under this same code.
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Codes outside 1 to 3 set nothing but still clear the pending fields below.
            switch(requestCode) {
                case 1:
                    setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setItemAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved list file, passing maxAgeMillis along;
     * the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223145.PlaylistManager.action.LOAD",
                null, this, Audio223145_PlaylistManager.class);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME",
                "Audio223145_playlist.json");
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The shared TrackInfo2.empty() value is compared by identity and treated the same as null.
     * With info, a non-empty song title is put under the item title after a blank line, for
     * example "Station", blank line, "Tune", and five lines of stream status and listener figures
     * are joined with the platform line separator; a non-zero streamStatus picks the online text.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcast;
        if (info != null && info != TrackInfo2.empty()) {
            final String newline = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            shoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task and pending item first, so the loading dialog's cancel listener and
     * onSaveInstanceState no longer see a fetch. The dialog work is posted to the UI thread,
     * removes the loading dialog before the info dialog is shown, and resets the saved scroll to
     * the top.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_LOADING);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other mode set the plain shuffle icon with the secondary tint; SHUFFLE
     * keeps the current drawable and only applies the primary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the local list and the service's list, shuffling each when the mode is
     * SHUFFLE. The service list is not shuffled again when sameTracks reports it holds the same
     * tracks as the local list. The choice is written under "PLAYLIST_MODE" as the enum name,
     * which loadShuffleMode reads back with valueOf; commit writes synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Change playlist shuffle mode
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        // Change AudioService shuffle mode
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist == null || !servicePlaylist.sameTracks(this.playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        // Save setting
        SharedPreferences prefs = this.getSharedPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu callers pass null, so only the toggle button shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon with the secondary tint; ONE_TRACK switches
     * to the repeat-one icon and ALL_TRACKS to the plain icon, both with the primary tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode goes to the service, the local list, the icon and the "REPEAT_MODE" preference; a
     * null or empty message skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        // Save setting
        SharedPreferences prefs = this.getSharedPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons use the same click listener, so the listener must tell them apart by which;
     * dismissing with back or outside the dialog goes to the cancel listener instead.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    // Update play/pause buttons' state
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = false;
        if (playing && isPlayingThisPlaylist()) {
            isPlaying = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Resolves the cache path through the cache service and checks the file on disk; a null or
     * empty path or an unbound cache service gives false.
     */
    private boolean isCachedFileAvailable(String path) {
        return this.cacheService != null &&
                path != null &&
                path.length() > 0 &&
                new File(this.cacheService.getItemPath(path)).exists();
    }

    /**
     * Runs a cache sync once both the cache service and the playlist are there, unless one is
     * still running.
     */
    private void startCacheSync() {
        // Needs both the cache service and a playlist; a task that is still pending or running is
        // left alone and no second one starts.
        if (cacheService != null && playlist != null && (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * True only for a non-null value that differs from lastErrorHtml. Example: with lastErrorHtml
     * null, the uri "x" gives true and null gives false.
     */
    private boolean isNewErrorHtml(String html) {
        if (html != null && !html.equals(this.lastErrorHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Stores the request, then offers to open the system write-settings screen for this package;
     * its result returns to onActivityResult under request code 50, which checks canWriteSettings
     * and reruns setSoundWithPermission with the stored fields. Declining or cancelling clears
     * them.
     */
    private void requestWriteSettingsThenSet(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showChoiceDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ZenbeRel.QiroaahMummarLengkap"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Hands the new playlist to the AudioService, keeping the current track if it is in the new playlist
    private void syncPlaylist(Playlist newPlaylist) {
        // With no service or no new list, nothing happens.
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.prepareComparison();
                // When the service still holds the old local list, the index search is skipped;
                // when it holds some other list that does not match the new one, the method
                // returns without touching the service.
                if (!current.isSame(this.playlist)) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    // The service list's index is kept only if it still points at the service's
                    // current item; otherwise the new list is searched first by item, then by uri.
                    // Example: service at index 3 whose current item sits at 5 in the new list
                    // gives index 5. No current item gives -1.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // The index is applied only when the new list accepts it as valid, so a track
                    // that is not found leaves the new list's own index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the new list reflects what the service is doing
                // before it is handed over.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.errorCount = 0;
        }
    }

    /**
     * Null or empty messages are ignored; the cached Toast is created on first use with empty text
     * and reused after that.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * -1 means no tint was given: the primary tint is then the toolbar theme's primary text color,
     * or stays as it was when the theme attribute is missing. The secondary tint starts equal to
     * the primary and is replaced by the theme's secondary text color when a toolbar theme exists.
     * Playback buttons, title and times take the primary tint, and the shuffle and repeat
     * indicators take the secondary one until their update methods recolor them.
     */
    private void applyThemeColors(int primaryTintId) {
        // Was a primary tint not specified?
        if (primaryTintId == -1) {
            final int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primaryTintId = ThemeUtils.getPrimaryTextColor(
                        ThemeUtils.createThemedContext(
                                this,
                                toolbarThemeId));
                primaryTint = primaryTintId;
            }
        } else {
            primaryTint = primaryTintId;
        }
        secondaryTint = primaryTint;
        final int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryTint = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.createThemedContext(
                            this,
                            toolbarThemeId),
                    primaryTint);
        }
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }
        final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryTint);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryTint);
        }
    }

    /**
     * Checks run in order, each with its own toast on failure: external storage mounted, a
     * playlist, a valid index, not a live stream, and for ringtones a phone with a cellular radio.
     * On success the item, the playlist folder and the sound type go to SetRingtoneService, which
     * reports back with RINGTONE_SET or ERROR broadcasts. getSoundTypeName throws for any type
     * other than the three used here.
     */
    private void setItemAsSound(int position, int type) {
        if (isExternalStorageMounted()) {
            Playlist list = this.playlist;
            if (list != null) {
                AudioItem item = list.isValidIndex(position)? list.getItem(position) : null;
                if (item != null) {
                    // if item is a live stream, don't process it any further
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Don't allow setting the ringtone if there is no cellular service
                        if (isCellularPhone() || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(
                                    this,
                                    SetRingtoneService.class);
                            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String currentTime) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(currentTime);
        }
    }

    /**
     * The local index is set first, and the item is read from the adapter at that position; with
     * no adapter, no item or no service nothing is started. The service gets the local list with a
     * cleared error count and resume flag, then a play intent carrying TRACK_INDEX.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = (adapter != null)? (AudioItem) adapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            audioService.setPlaylist(this.playlist);
            audioService.errorCount = 0;
            audioService.setResumePending(false);
            final Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi take the service's
            // now-playing text, since it refills the title whenever titleView is null.
            titleView = null;
            // Bind to Service (normally when started by UI)
            if (!serviceBound) {
                bindRequested = true;
                this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTime(String currentTime) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return BASE_ACTIVITY_NAME.toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value.
     */
    private String getSoundTypeName(int type) {
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * statusText mirrors the title so it survives recreation and can be compared with the no_track
     * text; the view is looked up lazily.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    // Expands the audio files into a playlist and saves it.
    private void expandPlaylist() {
        // Builds an empty playlist carrying the name, source and saved modes, parks it in the
        // manager's current-playlist slot, and asks the manager to fill it from the four resource
        // arrays and save the result to the list file. The answer arrives as a PLAYLIST_EXPANDED
        // broadcast, which stops the refresh animation started here.
        Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223145.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio223145_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio223145/playlist_27";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio223145_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio223145_track_files);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio223145_track_titles);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio223145_track_descriptions);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio223145_track_types);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", "Audio223145_playlist.json");
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then restores the
     * saved scroll position, starts a cache sync and runs any pending auto-play. With no requested
     * track and autoPlayFirst false it returns before touching autoPlayFirst.
     */
    private void refreshAdapter() {
        // If there's no recycler view, no need to update
        if (this.recyclerView == null) {
            return;
        }
        PlaylistAdapter adapter = null;
        if (this.recyclerView.getAdapter() == null) {
            // The activity is passed three times because it is the adapter's context, row-click
            // listener and context-menu listener.
            this.recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    this.playlist,
                    R.layout.audio_list_row_audio223145));
        } else {
            adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        this.startCacheSync();
        // Play the requested track or the first track
        if (this.playlist != null && this.audioService != null) {
            // A requested track is consumed whether or not it plays. playlistChanged holds the
            // matches result, so the track starts when the service is idle or paused on a
            // different list, and not when it is paused on this list.
            if (this.autoPlayTrack >= 0) {
                boolean playlistChanged = this.playlist.matches(audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistChanged)) {
                    playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }
                boolean playlistChanged = this.playlist.matches(audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistChanged)) {
                    playTrackAt(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * A named preferences file shared by the shuffle and repeat settings; the list position uses
     * getPreferences instead, a separate file for this activity.
     */
    private SharedPreferences getSharedPrefs() {
        return getSharedPreferences("com.ZenbeRel.QiroaahMummarLengkap.AudioActivity", MODE_PRIVATE);
    }

    /**
     * loadRepeatMode falls back to OFF when nothing is saved, so the playlist and service
     * fallbacks below run only when getSharedPrefs yields null. Example: a first launch with a
     * playlist set to ALL_TRACKS still returns OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = loadRepeatMode();
        if (repeat == null) {
            if (this.playlist != null) {
                repeat = this.playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * Same order as getRepeatMode: the saved value, SEQUENTIAL when none is saved, and the
     * playlist or service mode only when there are no preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = loadShuffleMode();
        if (shuffle == null) {
            if (this.playlist != null) {
                shuffle = this.playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode constant
     * name.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        final SharedPreferences prefs = getSharedPrefs();
        Playlist.RepeatMode repeat = (prefs != null)?
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
                null;
        return repeat;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode constant
     * name.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        final SharedPreferences prefs = getSharedPrefs();
        Playlist.ShuffleMode shuffle = (prefs != null)?
                Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) :
                null;
        return shuffle;
    }

    /**
     * Scrolls to the saved first row, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first completely visible row, with NO_POSITION stored as 0, plus the playlist's
     * player state and current index when a playlist exists.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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

    /**
     * Looks up the seek bar again if onStop cleared it, then puts the bar and the current time
     * back to zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * All three must hold: a service, a playlist, and the service's list matches this one. Most
     * UI updates and every service broadcast are gated on this.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null &&
                this.playlist != null &&
                this.playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime write-settings check, so writing is always allowed there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as a device
     * without a cellular radio.
     */
    private boolean isCellularPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startBlinkingTime() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * True only in the MEDIA_MOUNTED state; read-only and other states give false.
     */
    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * With the menu item present the action view expands at once and the deferred flag is cleared;
     * otherwise the request is recorded for onCreateOptionsMenu to replay. So the saved
     * "StartProgressWhenActionReady" is true only for a deferred request.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshAnimating = false;
        } else {
            this.refreshAnimating = true;
        }
    }

    /**
     * Collapses the action view when the item exists and always clears the deferred flag, so a
     * later menu rebuild does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshAnimating = false;
    }

    // Refresh UI
    private void refreshPlaybackUi() {

        // The seek bar is looked up on each call because onStop clears the cached reference.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // Active case: the bar is enabled, and once the service is prepared its max becomes
            // the track duration in the same units as the position. The title comes from the
            // service when none is shown yet or the no_track text is showing, and the time updater
            // starts only while playing.
            if (this.audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    int pos;
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    pos = this.audioService.getCurrentPosition();
                    if (pos != -1) {
                        this.seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    pos = this.audioService.getDuration();
                    setTotalTime(
                            (pos != -1)?
                            TimeFormatter.format(pos) :
                            "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(timeUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Only a user drag seeks, and only while this list is active; the time label
                // follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                // Idle case: everything returns to the no-track state, blinking stops, and the
                // rows are redrawn so no row keeps a playing marker.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinkingTime();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The list is handed over through the manager's static current-playlist slot before the SAVE
     * intent is sent, since the intent carries only the file name.
     */
    private void savePlaylistFile() {
        final Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223145.PlaylistManager.action.SAVE", null, this, Audio223145_PlaylistManager.class);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", "Audio223145_playlist.json");
        Audio223145_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Both icons follow the effective modes from getShuffleMode and getRepeatMode, preferences
     * first.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Stops only once the current-time view is known, and forces it visible so a stop between
     * ticks does not leave it hidden.
     */
    private void stopBlinkingTime() {
        if (this.blinker != null) {
            if (this.currentTimeView != null) {
                this.blinker.stop();
                this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Only show handset menu commands if this is a cellular phone
            if (ringtoneEnabled && isCellularPhone()) {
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
    protected String getActivityTitleForAnalytics() {
        // Use the title of the activity
        return getString(R.string.Audio223145_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return BASE_ACTIVITY_NAME;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
        final String[] CLASS_NAMES = getResources().getStringArray(R.array.activity_000_classes);
        return CLASS_NAMES;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsThenSet: with the
        // permission now granted the stored request is retried, otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1
                        && this.pendingTrackIndex != -1) {
                    this.setSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Handle button clicks
    @Override
    public void onClick(View v) {
        // Play hands the local list to the service and starts it at the list's current index, or 0
        // without a list. Pause and stop go straight to the service. Previous and next go to the
        // service only when it is on this list; otherwise they move the local cursor and redraw
        // the rows, or show a toast with no list.
        Intent intent;
        if (v != null) {
            switch(v.getId()) {
                case R.id.play:
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.errorCount = 0;
                        intent = new Intent(
                                this.audioService.getPlayAction(),
                                null,
                                this,
                                this.audioService.getClass());
                        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX",
                                (this.playlist != null)?
                                        this.playlist.getCurrentIndex() :
                                        0);
                        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (this.audioService != null) {
                        intent = new Intent(
                                this.audioService.getPauseAction(),
                                null,
                                this,
                                this.audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (this.audioService != null) {
                        intent = new Intent(
                                this.audioService.getStopAction(),
                                null,
                                this,
                                this.audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        intent = new Intent(
                                audioService.getPreviousAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        intent = new Intent(
                                audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                // Toggles between SEQUENTIAL and SHUFFLE, starting from the effective mode.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                    // own toast.
                    Playlist.RepeatMode mode = this.getRepeatMode();
                    switch (mode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Only records the item and shows the loading dialog; onPrepareDialog starts the
                // actual metadata fetch.
                case 6:
                    // Track info
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            this.pendingInfoItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_LOADING);
                        }
                    }
                    break;

                // The sound groups check write settings first: with it they go to the
                // storage-permission step, without it through the system settings screen, which
                // comes back through onActivityResult.
                case 1:
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(1, position);
                        } else {
                            this.requestWriteSettingsThenSet(1, position);
                        }
                    }
                    break;

                case 2:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(2, position);
                        } else {
                            this.requestWriteSettingsThenSet(2, position);
                        }
                    }
                    break;

                case 3:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(3, position);
                        } else {
                            this.requestWriteSettingsThenSet(3, position);
                        }
                    }
                    break;

                case 4:
                    if (this.shareEnabled) {
                        intent = null;
                        if (this.playlist != null) {
                            final AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                String shareText = this.getTrackDescription(audioItem);
                                // With no track details to share, the text falls back to the app
                                // name under the same listening_to wording.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppNames.getAppName(this, this.stationId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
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

                // Download then play: a play PendingIntent carries the track index, playlist id,
                // manager prefix and title, plus a second PendingIntent that reloads the playlist
                // file. It is handed to the bound cache service, or sent in a DOWNLOAD intent with
                // AUTOPLAY when the cache service is not bound.
                case 11:
                    // Download, then play
                    if (this.playlist != null) {
                        final AudioItem track = this.playlist.getItem(position);
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            // Each PendingIntent gets its own code from RequestCodes.next, so the
                            // load and play intents are not matched to each other or to earlier
                            // ones by the system.
                            final int playRequestCode = RequestCodes.next();
                            final Playlist playlist = this.playlist;
                            final String title = track.title;
                            final Intent playIntent = new Intent(
                                    "com.ZenbeRel.QiroaahMummarLengkap.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio223145_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TITLE", title);
                            }
                            // Tell AudioService to load the playlist
                            final Intent loadIntent = Audio223145_PlaylistManager.createLoadIntent(this, "Audio223145_playlist.json");
                            final PendingIntent load = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_LOAD_INTENT", load);
                            final PendingIntent play = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                            if (play != null) {
                                if (this.cacheService != null) {
                                    this.cacheService.downloadItem(track.uri, false, true, play);
                                } else {
                                    final Intent downloadIntent = new Intent(
                                            "com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", track.uri);
                                    downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY_INTENT", play);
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

                // Download only: the bound cache service is called directly, otherwise a DOWNLOAD
                // intent with AUTOPLAY false starts the cache service; live streams and items that
                // are not cacheable are skipped.
                case 12:
                    // Download
                    if (this.playlist != null) {
                        final AudioItem track = this.playlist.getItem(position);
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            if (this.cacheService == null) {
                                intent = new Intent(
                                        "com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", track.uri);
                                intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                this.cacheService.download(track.uri);
                            }
                        }
                    }
                    break;

                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem track = this.playlist.getItem(position);
                        if (track != null) {
                            this.cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    this.playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the service is on this list and the position is
                // valid, and both clear the service's error count and resume flag first.
                case 16:
                    // Pause
                    if (this.audioService != null && this.playlist != null) {
                        final boolean playable = this.playlist.matches(this.audioService.getPlaylist()) &&
                                this.playlist.isValidIndex(position);
                        if (playable) {
                            this.audioService.errorCount = 0;
                            this.audioService.setResumePending(false);
                            intent = new Intent(
                                    this.audioService.getPauseAction(),
                                    null,
                                    this,
                                    this.audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    // Stop
                    if (this.audioService != null && this.playlist != null) {
                        final boolean playable = this.playlist.matches(this.audioService.getPlaylist()) &&
                                this.playlist.isValidIndex(position);
                        if (playable) {
                            this.audioService.errorCount = 0;
                            this.audioService.setResumePending(false);
                            intent = new Intent(
                                    this.audioService.getStopAction(),
                                    null,
                                    this,
                                    this.audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // On the active list, the service seeks to 0 and the cached progress for the track
                // is reset when the cache is bound; on another list only the cached progress is
                // reset. The rows are redrawn only when something was reset.
                case 18:
                    // Reset
                    if (this.audioService != null && this.playlist != null) {
                        boolean reloadAdapter = false;
                        if (this.playlist.matches(this.audioService.getPlaylist()) &&
                                this.playlist.isValidIndex(position)) {
                            this.audioService.errorCount = 0;
                            this.audioService.setResumePending(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setItemProgress(this.playlist.getItemUri(position), 0);
                            }
                            reloadAdapter = true;
                        } else {
                            if (this.cacheService != null) {
                                this.cacheService.setItemProgress(this.playlist.getItemUri(position), 0);
                                reloadAdapter = true;
                            }
                        }
                        if (reloadAdapter) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached file for the track, through the bound cache service or
                // through a DELETE intent to the cache service.
                case 19:
                    // Delete
                    if (this.playlist != null) {
                        final AudioItem track = this.playlist.getItem(position);
                        if (track != null) {
                            if (this.cacheService == null) {
                                intent = new Intent(
                                        "com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", track.uri);
                                startService(intent);
                            } else {
                                this.cacheService.deleteItem(track.uri);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The local broadcast manager is needed before onStart registers the three receivers.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio223145_activity_title);

        // The playback controls are inflated into the stub; NO_ID lets the inflated view keep the
        // id from its own layout, and a failed inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Set button handlers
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

        // The list uses a fixed size and a vertical linear layout; the adapter is attached later
        // by refreshAdapter.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.stationId == -1) {
            this.stationId = AppNames.getAppNameResId(this);
        }

        boolean showInfo = false;
        // If the activity is resuming from a re-launch or device rotation, retrieve state
        if (savedInstanceState != null) {
            // Restores the info-dialog text, the last error value and any unfinished metadata
            // fetch, which sets showInfo; the refresh and expandable flags come back too so the
            // menu and reload logic match the previous instance.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingInfoItem != null) {
                showInfo = true;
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
                this.setTrackTitle(statusText);
            }
            this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = getIntent();
        // The auto-play request is read only on a fresh start, so a rotation does not replay the
        // track.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayFirst = false;
        final boolean fromSavedInstanceState = (savedInstanceState != null);
        // While the manager is loading or expanding nothing is reloaded; a fresh start only
        // recomputes whether the list is expandable, and a running expansion starts the refresh
        // animation.
        if (Audio223145_PlaylistManager.isLoadingOrExpanding(this)) {
            // Only a fresh start computes the flags; a recreated activity already restored them
            // from its saved state.
            if (!fromSavedInstanceState) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio223145_track_types,
                        R.array.Audio223145_track_files);
            }
            if (Audio223145_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio223145_track_types,
                    R.array.Audio223145_track_files);
            // An expandable list is loaded from the saved file with a max age of 86400000
            // milliseconds, which is 24 hours, or 0 when a track info dialog was showing or being
            // fetched.
            if (this.playlistExpandable) {
                // Load the saved expanded playlist from disk
                this.needRefreshAction = true;
                loadPlaylistFile((!this.showingTrackInfo && !showInfo)? 86400000L : 0L);
            } else {
                // A list that needs no expanding is built right away from the four resource arrays
                // with the saved modes, and the adapter is filled now because no manager broadcast
                // will follow.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio223145/playlist_27";
                final Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio223145_track_files,
                        R.array.Audio223145_track_titles,
                        R.array.Audio223145_track_descriptions,
                        R.array.Audio223145_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshAdapter();
            }
        }
        // Routes the volume keys to the music stream while this screen is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to derive the tints from the toolbar theme until
        // onToolbarSwatchReady supplies real colors.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case DIALOG_TRACK_INFO:
                final LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            case DIALOG_TRACK_INFO_LOADING:
                final ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;

                            pendingInfoItem = null;
                            Audio223145.this.removeDialog(DIALOG_TRACK_INFO_LOADING);
                        }
                    }
                });
                dialog = progress;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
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

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                this.startRefreshAnimation();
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
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingInfoItem = null;
        if (this.blinker != null) {
            this.blinker.stop();
        }
        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;

            case R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                return super.onOptionsItemSelected(item);

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                return super.onOptionsItemSelected(item);

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                return super.onOptionsItemSelected(item);

            case R.id.share:
                // Share text prefers the prepared service's now-playing text, plus the uri for a
                // remote item; otherwise the current local track's description; and the app name
                // when both give nothing.
                String shareText = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String text = this.audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 &&
                            !text.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, text);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (this.playlist != null) {
                    if (this.playlist.getCurrentIndex() != -1) {
                        shareText = getTrackDescription(this.playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppNames.getAppName(this, this.stationId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                return true;

            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                return super.onOptionsItemSelected(item);

            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                return super.onOptionsItemSelected(item);

            case R.id.stop:
                if (this.audioService != null) {
                    intent = new Intent(
                            this.audioService.getStopAction(),
                            null,
                            this,
                            this.audioService.getClass());
                    startService(intent);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.isRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0?
                            this.trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }
                View view = this.trackInfoView.findViewById(R.id.artist_heading),
                        lineView = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved scroll is applied after the description text has
                            // been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_LOADING) {
            // Picks a fetcher by item kind: a live stream gets MetadataTask2 on its uri when
            // isNewErrorHtml allows it and empty info otherwise, an asset gets AssetInfoTask on
            // the opened asset, and anything else gets FileMetadataTask on its uri. Each started
            // branch returns, so the no-item step after this block runs only without a pending
            // item.
            final AudioItem item = this.pendingInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewErrorHtml(item.uri)) {
                        this.pendingInfoItem = item;
                        MetadataTask2 metadataTask = new MetadataTask2(new Audio223145MetadataListener(this, item));
                        this.infoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                this.pendingInfoItem = item;
                TrackInfoCallback listener = new Audio223145TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.infoTask = assetTask;
                    try {
                        String assetPath = item.uri;
                        // A non-empty playlist folder is put in front of the asset path, for
                        // example folder "audio" and uri "a.mp3" give "audio/a.mp3".
                        final String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            assetPath = folder + "/" + assetPath;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        this.infoTask = null;
                        this.pendingInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio223145ShowTrackInfoTask(this, item));
                        }
                        return;
                    }
                }
                FileMetadataTask fileTask = new FileMetadataTask(listener);
                this.infoTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item the loading dialog is removed, with a toast that no info came.
            if (handler != null) {
                handler.post(new Audio223145UnableTrackInfoTask(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem menuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
        if (this.playlistExpandable) {
            AdHelper.reset();
            final PlaylistStatus status = Audio223145_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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
        this.isRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingInfoItem);
        }
        outState.putString("LastBad7Html", this.lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Binds the audio service once with a START intent, guarded by both bind flags, binds the
        // cache service, and registers the three receivers with the local broadcast manager, so
        // only broadcasts sent inside the app arrive. The UI refresh at the end shows the idle
        // state until the service connects.
        super.onStart();
        // Bind to the audio service (starts it if it's not already started)
        this.playbackType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                    "com.ZenbeRel.QiroaahMummarLengkap.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Storing bindService's result means a failed bind leaves the flag false, so the next
            // onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            IntentFilter filter;

            // Set up filter for intent broadcasts expected from the AudioService
            filter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter;
            // Set up filter for intent broadcasts expected from the SetRingtoneService
            filter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter;
            // Set up filter for intent broadcasts expected from the playlist manager
            filter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.Audio223145.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223145.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223145.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223145.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223145.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    // Stop receiving broadcasts, unbind from services
    @Override
    public void onStop() {
        // An expandable list is saved unless the manager is already saving or expanding. Then the
        // cache sync is cancelled, both services are unbound, the receivers unregistered, and the
        // cached title view and seek bar cleared so the next refresh looks them up again.
        super.onStop();

        if (this.playlistExpandable) {
            if (!Audio223145_PlaylistManager.isSavingOrExpanding(this)) {
                this.savePlaylistFile();
            }
        }
        if (this.cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || bindRequested) {
            this.unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            this.unbindService(cacheConnection);
            cacheBound = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundToolbarColor, int primaryTint) {
        if (backgroundToolbarColor != -1) {
            toolbarColor = backgroundToolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(primaryTint);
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
            final String action = intent.getAction();
            if (!"com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED install the manager's current playlist with the modes from getRepeatMode
     * and getShuffleMode, sync it into the service, refresh the adapter and icons and hand the
     * list to the service when updateService is set. Only LOADED also saves the file, refreshes
     * the controls and starts blinking for a paused track. NOT_LOADED starts an expansion, and an
     * ERROR broadcast with ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223145.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // If AudioService's playlist matches the one
                // that was just loaded, update it.
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(Audio223145.this.playlist));
                // Get shuffle mode and repeat mode from current playlist, if any
                Playlist.RepeatMode repeat = getRepeatMode();
                // The modes are read before the swap because the loaded list arrives with its own
                // modes, which are overwritten with the effective ones.
                Playlist.ShuffleMode shuffle = getShuffleMode();
                // Release the pending playlist
                final Playlist loadedPlaylist = Audio223145_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio223145.this.playlist = loadedPlaylist;
                    Audio223145.this.playlist.repeatMode = repeat;
                    Audio223145.this.playlist.shuffleMode = shuffle;
                    // Tell adapter to use new playlist and update display
                    Audio223145.this.syncPlaylist(Audio223145.this.playlist);
                    Audio223145.this.refreshAdapter();
                    Audio223145.this.updateModeIcons();
                    Audio223145.this.savePlaylistFile();
                    if (updateService) {
                        Audio223145.this.audioService.setPlaylist(Audio223145.this.playlist);
                        Audio223145.this.audioService.errorCount = 0;
                    }
                    Audio223145.this.refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinkingTime();
                        }
                    }
                }
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223145.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223145.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // If AudioService's playlist matches the one
                // that was just expanded, update it.
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(Audio223145.this.playlist));
                // Get shuffle mode and repeat mode from current playlist, if any
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                // Release the pending playlist
                final Playlist expandedPlaylist = Audio223145_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio223145.this.playlist = expandedPlaylist;
                    Audio223145.this.playlist.repeatMode = repeat;
                    Audio223145.this.playlist.shuffleMode = shuffle;
                    // Tell adapter to use new playlist and update display
                    Audio223145.this.syncPlaylist(Audio223145.this.playlist);
                    Audio223145.this.refreshAdapter();
                    Audio223145.this.updateModeIcons();
                    if (updateService) {
                        Audio223145.this.audioService.setPlaylist(Audio223145.this.playlist);
                        Audio223145.this.audioService.errorCount = 0;
                    }
                }
                // The animation stops even when no expanded list came back.
                Audio223145.this.stopRefreshAnimation();
            } else if (!"com.ZenbeRel.QiroaahMummarLengkap.Audio223145.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ZenbeRel.QiroaahMummarLengkap.Audio223145.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException if the STATUS extra is not a
                    // PlaylistStatus constant name.
                    switch (PlaylistStatus.valueOf(status)) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is dropped unless the service is working on this list, so playback of
     * another list leaves this screen alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // Each state updates the controls its own way: Preparing shows the new title and
            // clears the time, Stopped resets the bar and blanks a shown title, Playing refreshes
            // everything, Paused starts blinking. The rows are redrawn afterwards so each row
            // shows its new state.
            if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.STATE");
                intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is null or not a PlaybackState constant name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinkingTime();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinkingTime();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinkingTime();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinkingTime();
                        break;

                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int pos = intent.getIntExtra(
                            "com.ZenbeRel.QiroaahMummarLengkap.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows the no_track text; a non-empty text while the service is
                // stopped blanks a title that is already shown instead.
                String text = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title as it
                // was.
                String text = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    // Brings the cache state of the playlist's items up to date with the files and the player
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, because doInBackground reads the activity's playlist,
         * services and cache state from the background thread.
         */
        Audio223145 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean modified = false;
            final Playlist list = this.activity.playlist;
            final AudioService service = this.activity.audioService;
            if (list != null && this.activity.cacheService != null) {
                final boolean enabled = CachePolicy.isCachingEnabled(),
                        auto = CachePolicy.isAutoDownloadEnabled();
                if (service != null) {
                    final boolean playingThisPlaylist = list.matches(service.getPlaylist());
                    // When the service is on another list, AudioItem.empty() stands in as the
                    // current item, so no current track is taken from that list.
                    final AudioItem current = playingThisPlaylist?
                            service.getCurrentItem() :
                            AudioItem.empty();
                    final int count = list.size();
                    for (int i = 0; i < count; ++i) {
                        // Checked for each item, so onStop's cancel(true) ends the walk early.
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = list.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.matches(current);
                            if (this.activity.cacheService.isItemAvailable(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // A record flagged as downloaded loses the flag when caching
                                    // is disabled or its file is gone.
                                    final boolean keepIt = enabled && this.activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!keepIt) {
                                        this.activity.cacheService.setItemFlag(uri, false);
                                        modified = true;
                                    }
                                } else {
                                    // A DOWNLOADED record without the flag gets the flag back when
                                    // its file exists, or drops to NONE when the file is missing
                                    // or caching is disabled.
                                    if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                        final boolean fileExists = enabled && this.activity.isCachedFileAvailable(cacheItem.fileName);
                                        if (fileExists) {
                                            this.activity.cacheService.setItemFlag(uri, true);
                                        } else {
                                            this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        modified = true;
                                    }
                                }
                                final CacheItem.CacheState state = cacheItem.status;
                                // With auto-download on, a QUEUED record starts downloading if the
                                // item is cacheable and not a live stream.
                                if (auto && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.download(item.uri);
                                    }
                                } else {
                                    // A PLAYING or STREAMING record that is not the service's
                                    // current track on this list is set to STOPPED, so only one
                                    // row shows as active.
                                    if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                            (!playingThisPlaylist || !isCurrent)) {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // The current track on this list gets STREAMING or PLAYING while the
                            // service plays, and PAUSED while it is paused; a stopped service
                            // changes nothing here.
                            if (playingThisPlaylist && isCurrent) {
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                } else if (service.isPaused()) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    final int count = list.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = list.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.cacheService.isItemAvailable(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    final boolean keepIt = enabled && this.activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!keepIt) {
                                        this.activity.cacheService.setItemFlag(uri, false);
                                        modified = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                        final boolean fileExists = enabled && this.activity.isCachedFileAvailable(cacheItem.fileName);
                                        if (fileExists) {
                                            this.activity.cacheService.setItemFlag(uri, true);
                                        } else {
                                            this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return modified;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            // Rows are redrawn only when the task was not cancelled, something changed and the
            // list view exists.
            Boolean modified = (Boolean) result;
            if (!isCancelled() && modified && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
