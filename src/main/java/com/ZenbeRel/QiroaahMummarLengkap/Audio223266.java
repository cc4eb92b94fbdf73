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
 * Audio MainActivity
 */

public class Audio223266 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    int appId = -1;

    // Parent Class Names
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean firstRun = true;

    // Bound services and cache state
    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheStatus cacheStatus;

    // In-app receivers, intent filters and related variables
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * -1 means no ringtone request is pending. Every path that ends a request, whether granted,
     * denied or cancelled, resets both values to -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;

    // Task synchronizing playlist items with the download cache
    private CacheSyncTask cacheSyncTask;

    // Service connectivity status
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private boolean cacheBound;

    // Options offered in the context and options menus
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // Player-control UI state variables
    private boolean blinkVisible = false;
    private boolean retainingInstance;
    private int toolbarColor;

    // Handy stuff
    private final Handler handler = new Handler(); // for access to a MessageQueue

    // Current playlist
    private Playlist currentPlaylist;

    // true to start playing the first track as soon as possible
    private boolean playFirstPending = false;
    /**
     * Track index from the launching intent, or -1 for none. It is cleared once played or once
     * autoplay was considered.
     */
    private int autoPlayTrack = -1;

    // only true if the current playlist can be expanded
    private boolean playlistExpandable;

    // button bar and track info dialog views
    private SeekBar seekBar; // progress bar
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView; // title bar
    private ImageButton playButton; // play button
    private ImageButton pauseButton; // pause button

    // RecyclerView and Adapter related variables
    protected RecyclerView recyclerView; // The RecyclerView which displays the list
    protected LinearLayoutManager layoutManager; // The layout manager used by recyclerView
    private MenuItem refreshItem;
    private boolean needRefreshAction; // true to add Refresh to options menu
    /**
     * Set when the refresh animation is requested before the options menu exists. It is saved
     * across recreation.
     */
    private boolean progressWhenReady; // flag to start progress indicator when refresh item is available

    // Runnable to update button bar while playing
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the seek bar's queue and schedules itself again every 1000 ms only while
            // playing. Pausing or stopping ends the loop until refreshPlaybackState posts it
            // again.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means none is known. The bar then receives -1 and the time
                    // shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000); // update every second
                    }
                }
            }
        }
    };

    /**
     * Builds and returns a status message suitable for use in a text view
     *
     * @param item audio item to get metadata from for building the message
     * @return the resulting message
     */
    private String buildNowPlayingText(AudioItem item) {
        String metadata = "";
        if (item != null) {
            // Start with track title
            String title = item.title;
            // Example: title "Song", album "A", artist "B", year "1999" gives "Song (A, B, 1999)".
            // With only a year it gives "Song (1999)". A url item then adds a space and its uri.
            if ((title != null) && (title.length() > 0)) {
                // First, figure out which fields we have
                String album = item.album;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                String artist = item.artist;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                String year = item.year;
                boolean hasYear = (year != null) && (year.length() > 0);

                // Build metadata string
                if (hasAlbum || hasArtist || hasYear) {
                    // We do have some metadata, format a status string using it
                    title += " (";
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

                // Add the item's URL if it has one
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                // The "Now Playing" status is ready to display
                metadata += title;
            } else {
                // No track title provided, so just use the item's URL if available
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    metadata += item.uri;
                }
            }
        }

        // Add metadata to string and return it; empty metadata gives an empty string
        return metadata.length() > 0 ? (getString(R.string.listening_to, metadata)) : "";
    }

    /**
     * Makes sure we may write to external storage, asking for the permission if needed,
     * then sets the selected item as ringtone, notification or alarm sound
     *
     * @param requestType 1 for ringtone, 2 for notification sound, 3 for alarm sound
     * @param trackIndex  position of selected item
     */
    private void setRingtoneWithPermission(int requestType, int trackIndex) {
        // Remember the current request so we can respond appropriately to permission request results
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        // Make sure we have permission to write to external storage, and prompt for it if not
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // We do not have permission, so see if the user has previously denied the request
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // User has previously denied the request, so show an explanation and try again
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // User does not want to set ringtone/notification, reset pending stuff
                                        // so we won't be tempted to set a ringtone later
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Try the set ringtone request again
                                        ActivityCompat.requestPermissions(Audio223266.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        // Result will be delivered to onRequestPermissionsResult(),
                                        // so reset pending stuff there
                                        break;
                                    default:
                                        // Reset pending stuff so we won't be tempted to set a ringtone later
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dialog was cancelled outside button presses, reset pending stuff so we won't be
                                // tempted to set a ringtone later
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // Show the permission request without explanation
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
                // Result will be delivered to onRequestPermissionsResult(), so reset pending stuff there
            }
        } else {
            // Permission has already been granted, so trigger the set ringtone action
            switch (requestType) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    // Nothing to do here
                    break;
            }
            // Reset pending stuff
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Calls PlaylistManager to start playlist loading
     */
    private void startPlaylistLoad(long max_age_millisecs) {
        // The maximum age tells the manager how old a saved playlist file may be and still be
        // used; 0 is passed when track info is being restored.
        Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223266.PlaylistManager.action.LOAD",
                null, this, Audio223266_PlaylistManager.class);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME",
                "Audio223266_playlist.json");
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
                max_age_millisecs);
        startService(intent);
    }

    // Running metadata retrieval task, if any
    MetadataTask metadataTask;

    // Item we are getting track info for; null when no request is pending
    AudioItem pendingItem;

    // Whether we are showing track info, and the last location that returned no info
    boolean showingTrackInfo;
    volatile String lastBadHtml;

    // Variables for track info display
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View infoView;

    /**
     * Fills in the track info and shows the track info dialog
     *
     * @param item to get metadata for
     * @param info from the stream server, or null for other sources
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Reset metadata retrieval task pending flag to allow new ones to be created again
        metadataTask = null;
        pendingItem = null;

        // Set up track info display
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dialog 3 is the progress dialog. Removing it rather than dismissing it makes
                    // onCreateDialog build a fresh one next time, with a new cancel listener.
                    removeDialog(3);
                    String shoutcastString = "";
                    // info is compared by reference with TrackInfo2.empty(). A null value or that
                    // empty value shows only the item's title and no server statistics.
                    if ((info != null) && (info != TrackInfo2.empty())) {
                        // Grab locale-specific line separator and set track info items
                        String newLine = System.getProperty("line.separator");
                        // With a stream song title the dialog title becomes two lines apart. For
                        // example "Station" and "Song" give "Station", a blank line, then "Song".
                        trackInfoTitle = (info.getSongTitle().length() > 0) ?
                                item.title + newLine + newLine +
                                        info.getSongTitle() : item.title;

                        // Build Shoutcast server statistics string
                        shoutcastString =
                                getString((info.streamStatus != 0) ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastString += newLine;
                        shoutcastString +=
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners);
                        shoutcastString += newLine;
                        shoutcastString +=
                                getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcastString += newLine;
                        shoutcastString +=
                                getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcastString += newLine;
                        shoutcastString += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        // No server statistics, use the friendly track name as the track title
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastString;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Show track info in main thread
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });

        }
    }

    /**
     * Shows UI indication of shuffle mode change for given mode
     *
     * @param shufflemode : the shuffle mode to indicate
     */
    private void setShuffleIndicator(Playlist.ShuffleMode shufflemode) {
        // Update UI to indicate current state
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color_id;
            switch (shufflemode) {
                default:
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color_id = secondaryColor;
                    break;
                case SHUFFLE:
                    color_id = primaryColor;
                    break;
            }
            indicator.setColorFilter(color_id, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets shuffle mode to given value, updates UI elements, saves state, and optionally
     * displays a toast confirming the change.
     *
     * @param shuffleMode        ShuffleMode to set
     * @param toast_confirmation if not null, will be displayed as a Toast
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast_confirmation) {
        // Save new mode to local playlist variable and shuffle playlist if necessary
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        // Save new mode to audioservice and shuffle the service's playlist if necessary
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle_playlist = false;
                if (currentPlaylist != null) {
                    // When the activity and the service share one Playlist object, as they do
                    // after onServiceConnected, the shuffle above already reordered it. The order
                    // then matches and the list is not shuffled a second time. A separate copy is
                    // shuffled on its own.
                    shuffle_playlist = !playlist.sameTracks(currentPlaylist);
                } else {
                    shuffle_playlist = true;
                }
                if (shuffle_playlist) {
                    playlist.shuffle();
                }
            }
        }

        // Update UI to indicate current state
        setShuffleIndicator(shuffleMode);

        // Save the preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor shuffleEditor = prefs.edit();
            if (shuffleEditor != null) {
                shuffleEditor.putString(PLAYLIST_MODE, shuffleMode.name());
                shuffleEditor.commit();
            }
        }

        if ((toast_confirmation != null) && (toast_confirmation.length() > 0)) {
            showToast(toast_confirmation);
        }
    }

    /**
     * Shows UI indication of repeat mode change for given mode
     *
     * @param repeatmode : the repeat mode to indicate
     */
    private void setRepeatIndicator(Playlist.RepeatMode repeatmode) {
        // Update UI as appropriate
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color_id;
            switch (repeatmode) {
                default:
                case OFF:
                    // Dimmed repeat icon
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color_id = secondaryColor;
                    break;
                case ONE_TRACK:
                    // Highlighted icon with "1" indicator
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color_id = primaryColor;
                    break;
                case ALL_TRACKS:
                    // Highlighted repeat icon
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    color_id = primaryColor;
                    break;
            }
            indicator.setColorFilter(color_id, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets repeat mode to given value, updates UI elements, saves state, and optionally
     * displays a toast confirming the change
     *
     * @param repeatmode         either OFF, ONE_TRACK or ALL_TRACKS
     * @param toast_confirmation if not null, will be displayed as a Toast
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String toast_confirmation) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatmode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatmode;
        }

        // Update UI as appropriate
        setRepeatIndicator(repeatmode);

        // Save the preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor repeatEditor = prefs.edit();
            if (repeatEditor != null) {
                repeatEditor.putString(REPEAT_MODE, repeatmode.name());
                repeatEditor.commit();
            }
        }

        if ((toast_confirmation != null) && (toast_confirmation.length() > 0)) {
            showToast(toast_confirmation);
        }
    }

    /**
     * builds and shows a confirmation dialog with the given message,
     * DialogInterface.OnClickListener and DialogInterface.OnCancelListener
     *
     * @param message            string displayed as the prompt in the dialog
     * @param clickListener      DialogInterface.OnClickListener or null
     * @param cancelListener     DialogInterface.OnCancelListener or null
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Now, show the dialog
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows play or pause glyph based on current service state.
     *
     * @param force_update : true to show the pause glyph if this playlist is playing
     */
    private void updatePlayButtons(boolean force_update) {
        boolean playing = false;

        // Without force_update, playing stays false and the play glyph is shown whatever the
        // service is doing. Exactly one of play and pause is visible after this call.
        if (force_update) {
            playing = isPlayingThisPlaylist();
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            // Show or hide glyphs as appropriate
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
            // Show or hide glyphs as appropriate
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Assessment whether we need to re-get metadata from the server
     *
     * @param html to process
     * @return true if different from html that returned empty
     */
    private boolean isNewHtml(String html) {
        boolean changed = false;
        if (html != null) {
            // A null html never counts as new, so no server query is started for it.
            changed = !html.equals(lastBadHtml);
        }
        return changed;
    }

    /**
     * Runs a cache sync once both the cache service and the playlist are there, unless one is
     * still running.
     */
    private void startCacheSync() {
        if (cacheService != null && currentPlaylist != null && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Asks the user to allow changing system settings, then opens the settings screen for it
     *
     * @param requestType 1 for ringtone, 2 for notification sound, 3 for alarm sound
     * @param trackIndex  position of selected item
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        // Remember the current request so we can respond appropriately to settings permission request results
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        // Prompt for permission to change settings
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // User does not want to set ringtone/notification, reset pending stuff
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Writing settings is granted on the system Settings screen,
                                // the result arrives in onActivityResult()
                                Intent intent_permission = new Intent(
                                        android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri opens the system write-settings page for this
                                // app. Request code 50 is matched in onActivityResult.
                                intent_permission.setData(Uri.parse("package:com.ZenbeRel.QiroaahMummarLengkap"));
                                startActivityForResult(intent_permission, 50);
                                break;
                            default:
                                // Reset pending stuff so we won't be tempted to set a ringtone later
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dialog was cancelled outside button presses, reset pending stuff so we won't be
                        // tempted to set a ringtone later
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Toast reference
    private Toast toast = null;

    /**
     * Display a Toast notification
     *
     * @param message to be displayed
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // If first run, create the toast
            if (toast == null) {
                // One Toast is reused so that quick repeated changes replace the text shown
                // instead of queuing several toasts.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            // Set the toast text and display it
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Theme colors, white with reduced opacity until the theme color is known
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Applies the specified color to the player controls; -1 means take it from the toolbar theme
     *
     * @param primaryColor color to apply, or -1
     */
    private void applyThemeColor(int primaryColor) {
        // -1 asks for the primary text color of the toolbar theme. If the theme attribute is
        // unset, the previous primaryColor stays in use.
        if (primaryColor == -1) {
            int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, theme));
                this.primaryColor = primaryColor;
            }
        } else {
            this.primaryColor = primaryColor;
        }

        // This version currently uses primary color for all main screen elements
        secondaryColor = this.primaryColor;

        // Find out how we should handle secondary text
        int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, theme), this.primaryColor);
        }

        // Apply the primary color
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.primaryColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.primaryColor);
        }
    }

    /**
     * Sets the item at the specified index as ringtone, notification or alarm sound
     *
     * @param trackIndex position of the item in the playlist
     * @param type       RingtoneManager type to set
     */
    private void setAsRingtone(int trackIndex, int type) {
        // Grab the external storage state
        Boolean storageMounted = isStorageMounted();

        // If we have media we can write to, start a SetRingtoneService to do the work
        if (storageMounted) {
            // First, make sure we have a playlist
            if (currentPlaylist != null) {
                AudioItem audioItem = null;
                if (currentPlaylist.isValidIndex(trackIndex)) {
                    audioItem = currentPlaylist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    // A live stream cannot be used as a ringtone
                    if (!audioItem.type.isLiveStream()) {
                        // Only the ringtone type needs telephony. Notification and alarm sounds
                        // are attempted on any device.
                        if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
                            // Start the service, it will handle the rest and notify us of success / failure
                            Intent setRingtoneIntent = new Intent(this,
                                    SetRingtoneService.class);
                            setRingtoneIntent.putExtra(KEY_AUDIO_ITEM,
                                    audioItem);
                            setRingtoneIntent.putExtra(KEY_AUDIO_FOLDER,
                                    currentPlaylist.folder);
                            setRingtoneIntent.putExtra(KEY_RINGTONE_TYPE,
                                    type);
                            startService(setRingtoneIntent);
                        } else {
                            // Setting a ringtone on a device without telephony does not work
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Could not get the audio item for the specified index
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            // No external storage available
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets total time text on info portion of button bar
     *
     * @param timeString : string showing total time
     */
    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Service connection for control playback
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // get service
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // serviceBound is set before refreshing, because later calls such as playTrack use it
            // to decide whether to bind again.
            serviceBound = true;

            // refresh button bar GUI
            refreshPlaybackState();

            // If player was paused when bound, start blinking time display
            if (audioService != null) {
                if (isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Always load player with current playlist
            if (currentPlaylist != null) {
                if (audioService != null) {
                    Playlist playlist = audioService.getPlaylist();
                    if ((playlist != null) && (playlist.size() != 0)) {
                        // Service already has this playlist, so use the service's copy
                        if (currentPlaylist.matches(playlist)) {
                            // From here on the activity and the service work on the same Playlist
                            // object, so index and mode changes made on either side are seen by
                            // both.
                            currentPlaylist = playlist;
                            // Reset flag
                            audioService.errorCount = 0;
                            audioService.setResumePending(false);

                            // Refresh UI
                            PlaylistAdapter myAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (myAdapter != null) {
                                myAdapter.setPlaylist(playlist);
                            }
                        }
                    } else {
                        // Service has no playlist, so pass it the current playlist
                        audioService.setPlaylist(currentPlaylist);
                        // Reset flag
                        audioService.errorCount = 0;
                        audioService.setResumePending(false);
                    }

                    // Now that the AudioService is working with the correct playlist, determine if
                    // we need to autoplay.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        playFirstPending = false;
                    } else if (playFirstPending) {
                        // Play the first track of the playlist
                        playTrack(0);
                        playFirstPending = false;
                    }
                }
            }

            // Update indicators using current audioplayer settings
            setShuffleIndicator(getShuffleMode());
            setRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Service connection for file download and caching
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // get service
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Set current cache file and merge the activity's own cache file into it
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Audio223266_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheStatus = null;
        }
    };

    // Controls blinking time display while paused
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        // Each tick flips the visibility, so the time shows on every second tick
                        // while paused.
                        currentTimeView.setVisibility(blinkVisible ?
                                View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Sets "current time" text on info portion of button bar
     *
     * @param timeString : string showing current time
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Forms a string suitable for use as an analytics event, uses
     * lowercase version of the given label with _event appended
     *
     * @return the string to use as the event
     */
    private static String getAnalyticsEvent() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + ANALYTICS_EVENT_SUFFIX;
    }

    /**
     * Returns a string name for the type of ringtone described by the given int
     *
     * @param ringtone_type : type to name
     * @return string with name of type
     */
    private String getRingtoneTypeName(int ringtone_type) {
        String type_name = null;

        switch (ringtone_type) {
            case RingtoneManager.TYPE_RINGTONE:
                type_name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                type_name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                type_name = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three RingtoneManager types used in this class are accepted. Any other
                // value throws, so new types must be added here before being passed to
                // setAsRingtone or its error toasts.
                throw new IllegalArgumentException("Invalid type: " + ringtone_type);
        }

        return (type_name);
    }

    private String statusText;

    /**
     * Sets text on position-indicator bar
     *
     * @param title : string showing track title info
     */
    private void setTrackTitle(String title) {
        // Save current title
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Starts the PlaylistManager expanding the playlist from the resources and shows a progress indicator
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223266.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio223266_PlaylistManager.class);

        // Create playlist from scratch and start the service
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.name = "Audio223266/playlist_30";
        pb.source = Playlist.PlaylistSource.AUTOMATIC;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = getRepeatMode();
        pb.activityClassName = getClass().getName();
        // The playlist is handed to the manager through a static field before the service starts.
        // The service reads it from there rather than from the intent.
        Audio223266_PlaylistManager.setCurrentPlaylist(pb.build());

        i.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio223266_track_files);
        i.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio223266_track_titles);
        i.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio223266_track_descriptions);
        i.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio223266_track_types);
        i.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME",
                "Audio223266_playlist.json");
        // The manager saves the expanded playlist itself, which is why the expanded broadcast is
        // not followed by savePlaylist.
        i.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(i);

        // Show progress while expanding
        startRefreshAnimation();
    }

    /**
     * Refreshes UI list to match adapter, either by setting a new adapter
     * if none exists, or by passing the current playlist to the existing one
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio223266));
            } else {
                PlaylistAdapter myAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (myAdapter != null) {
                    myAdapter.setPlaylist(currentPlaylist);
                }
            }

            // Restore the previous list position
            restoreListPosition();
            startCacheSync();

            // Autoplay indicated track, or first track if requested
            if (currentPlaylist != null) {
                if (audioService != null) {
                    if (autoPlayTrack >= 0) {
                        // Start playing new playlist from track appropriate to triggering event
                        boolean isThisPlaylist = true;
                        if (audioService != null) {
                            isThisPlaylist = currentPlaylist.matches(audioService.getPlaylist());
                        }
                        // Playback starts only when the service is stopped, or is paused on
                        // another playlist. A track already playing, or paused on this playlist,
                        // is never interrupted. The pending flags are cleared either way.
                        if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        playFirstPending = false;
                    } else if (playFirstPending) {
                        // Start playing new playlist from first track
                        boolean isThisPlaylist = true;
                        if (audioService != null) {
                            isThisPlaylist = currentPlaylist.matches(audioService.getPlaylist());
                        }
                        if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
                            playTrack(0);
                        }
                        playFirstPending = false;
                    }
                }
            }
        }
    }

    // SharedPreferences
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    // Shared pref name
    private static final String SHARED_PREFS = "com.ZenbeRel.QiroaahMummarLengkap.AudioActivity";

    /**
     * Retrieve application's private SharedPreferences
     *
     * @return SharedPreferences object for the audio activity
     */
    private SharedPreferences getPrefs() {
        // Mode 0 is MODE_PRIVATE.
        return (getSharedPreferences(SHARED_PREFS, 0));
    }

    /**
     * Retrieves saved repeat mode, if available, from SharedPreferences
     *
     * @return Playlist.RepeatMode
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws if the stored string is not a RepeatMode name. With nothing stored
            // the default is OFF.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Retrieves saved shuffle mode, if available, from SharedPreferences
     *
     * @return Playlist.ShuffleMode to set
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Returns repeat mode setting to use
     *
     * @return Playlist.RepeatMode to set
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        // The saved preference always wins. The playlist or service mode is used only when no
        // preferences are available.
        if (repeatMode == null) {
            // Use current playlist or audioService setting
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
     * Returns shuffle mode setting to use
     *
     * @return Playlist.ShuffleMode to set
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            // Use current playlist or audioService setting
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
     * Restores previous position of RecyclerView list from the activity's SharedPreferences.
     */
    private void restoreListPosition() {
        // Retrieve stored entries
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int first = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                // Scroll to the specified position
                layoutManager.scrollToPosition(first);
            }
        }
    }

    /**
     * Saves position of first visible item in RecyclerView list and, if a playlist
     * exists, the state of the current playlist. Called by onPause().
     */
    private void saveListPosition() {
        // Position and modes use different stores: the list position goes to the activity's own
        // preferences, the modes to the SHARED_PREFS file.
        if (layoutManager != null) {
            // Find the first full visible item in the current layout, using 0 as a default in case list is empty
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is completely visible, for example an empty list. It is stored as 0
            // so restoring scrolls to the top.
            if (index == -1) {
                index = 0;
            }

            // Save that position for use when this activity becomes active again
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // can be killed after onPause.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Return true if the current playlist is the one loaded into the audio service
     *
     * @return true if the current playlist is the one loaded into the audio service
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlaying = false;

        if ((audioService != null) && (currentPlaylist != null)) {
            isPlaying = currentPlaylist.matches(audioService.getPlaylist());
        }
        return isPlaying;
    }

    /**
     * Returns true if the app may change system settings
     *
     * @return true if writing settings is allowed
     */
    private boolean canWriteSettings() {
        // Writing system settings needs explicit approval only from API 23 (M) on. Earlier
        // versions always report true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Returns true if we are running on devices with telephony hardware, false if
     * we are running on a tablet
     *
     * @return true if phone / false if not
     */
    private boolean hasTelephony() {
        TelephonyManager tm =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone. Only an explicit PHONE_TYPE_NONE marks the
        // device as having no telephony.
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Returns true if the external storage is mounted, false otherwise
     *
     * @return true if external storage is mounted
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Starts the refresh item's progress animation
     */
    private void startRefreshAnimation() {
        // Can only do this if refresh item is already available
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            // Set pending flag so we'll do it in activity's onCreateOptionsMenu()
            progressWhenReady = true;
        }
    }

    /**
     * Stops the refresh item's progress animation
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Reset pending flag
        progressWhenReady = false;
    }

    /**
     * Helper method called to get the player state and update the UI accordingly
     */
    private void refreshPlaybackState() {
        // Update button bar only if we're currently playing this playlist
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // seekBar is looked up again on every call because onStop sets it to null.
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                // Has the player been loaded with a track?
                if (audioService.isPrepared()) {
                    // We have a track, so make it usable
                    seekBar.setMax(audioService.getDuration());

                    // Update track title
                    if ((titleView == null) ||
                            (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Get and display the appropriate time values
                    String timeString = "0:00";
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(timeString);

                    // Update total time value, if it is available
                    timeString = "0:00";
                    // A duration of -1 means it is unknown and shows as "0:00". The bar maximum
                    // above was already set from the same call.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        timeString = TimeFormatter.format(duration);
                    }
                    setTotalTime(timeString);

                    // If player is playing, update progress bar once a second
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Attach progress bar listener so user can seek
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        // Only user drags seek the player, and only when it is playing this
                        // playlist. Progress set by code never seeks. The time text follows the
                        // drag even when no seek is sent.
                        if (fromTouch) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                // Refresh current time right away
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

                updatePlayButtons(audioService.isPlaying());
            } else {
                // No player running, display "0:00" twice with "no track" title
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlinking();

                // Refresh the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Calls PlaylistManager to save playlist JSON to cache
     */
    private void savePlaylist() {
        Intent service_intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223266.PlaylistManager.action.SAVE",
                null, this, Audio223266_PlaylistManager.class);
        service_intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME",
                "Audio223266_playlist.json");

        // Hand the playlist to the manager
        Audio223266_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        startService(service_intent);
    }

    /**
     * Stops the blinking of the time display and leaves it visible
     */
    private void startBlinking() {
        // Stopping the timer can leave the text invisible mid-blink, so it is set visible
        // explicitly.
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();

            // Force time to visible state, in the case we were blinking before
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Brings the service's playlist in line with a freshly loaded playlist and hands it to the service
     *
     * @param playlist the loaded playlist
     */
    private void mergeLoadedPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                // When the service already holds a different playlist object, the new one is
                // accepted only if it is the same playlist; any other playlist makes this method
                // return before anything is handed to the service. The caller has already stored
                // the new playlist in currentPlaylist, so the identity test compares the service's
                // copy with the freshly loaded one.
                if (!servicePlaylist.isSame(currentPlaylist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    // Continue with the track the service is on
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept when it still points at the item the service
                    // is on. If the index is -1 or points at another item, the item is looked up
                    // in the new playlist, first as an object and then by uri. The result is -1
                    // when it cannot be found or the service has no current item.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new playlist, leaves the loaded
                    // playlist's own current index unchanged rather than moving it to an arbitrary
                    // track.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The loaded playlist takes over the service's playback state, so a playing or
                // paused track does not look stopped after a reload.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Receives activity-specific messages from corresponding Service via LocalBroadcastManager
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only handle these messages when current playlist is also player playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.STATE");
                intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        startBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshPlaybackState();
                        updatePlayButtons(true);
                        startBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        // Blink time display while paused
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        startBlinking();
                        // On stop a real track title is cleared to an empty string. The no-track
                        // text is left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Streaming title updated
                String titleText = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.NOW_PLAYING_TEXT");

                // A missing or empty text shows the no-track string. A new text arriving after a
                // stop is blanked, unless the title already shows no track.
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    titleText = "";
                }

                setTrackTitle(titleText);
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR".equals(action)) {
                // Display error message in title text
                String error_message = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.ERROR_MESSAGE");

                if (error_message != null) {
                    setTrackTitle(error_message);
                }
            }
        }
    }

    /**
     * Receiver for background caching operation updates
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives messages from corresponding SetRingtoneService via LocalBroadcastManager
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Receives intent messages sent back by PlaylistManager worker thread
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223266.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is decided before currentPlaylist is replaced below, so it compares the
                // service with the playlist that was current before loading. A service with no
                // playlist counts as playing this one, and an unbound service counts as not
                // playing it.
                boolean is_this_playlist = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().matches(currentPlaylist))) {
                    is_this_playlist = false;
                }

                // Grab repeat and shuffle modes settings
                Playlist.RepeatMode repeat_mode = getRepeatMode();
                Playlist.ShuffleMode shuffle_mode = getShuffleMode();

                Playlist playlist = Audio223266_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;

                    // Set repeat and shuffle modes from saved preferences
                    currentPlaylist.repeatMode = repeat_mode;
                    currentPlaylist.shuffleMode = shuffle_mode;

                    // Keep the service's current track and state
                    mergeLoadedPlaylist(currentPlaylist);

                    // Start UI content
                    refreshList();

                    // Set shuffle and repeat indicators
                    setShuffleIndicator(getShuffleMode());
                    setRepeatIndicator(getRepeatMode());
                    // Only the loaded branch saves here. The expanded branch below does not,
                    // because expandPlaylist already asks the manager to save after expanding.
                    savePlaylist();

                    // Update player playlist if necessary
                    if (is_this_playlist) {
                        if (audioService != null) {
                            audioService.setPlaylist(currentPlaylist);
                            // Reset flag
                            audioService.errorCount = 0;
                        }
                    }

                    refreshPlaybackState();

                    // If player is paused, start blinking time display
                    if (audioService != null) {
                        if (isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223266.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so build it from the resources
                expandPlaylist();
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223266.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // PlaylistManager expanded the playlist
                boolean is_this_playlist = true;
                // Same test as for a loaded playlist, and it is also taken before currentPlaylist
                // is overwritten.
                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().matches(currentPlaylist))) {
                    is_this_playlist = false;
                }

                // Grab repeat and shuffle modes settings
                Playlist.RepeatMode repeat_mode = getRepeatMode();
                Playlist.ShuffleMode shuffle_mode = getShuffleMode();

                Playlist playlist = Audio223266_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;

                    // Set shuffle and repeat mode
                    currentPlaylist.repeatMode = repeat_mode;
                    currentPlaylist.shuffleMode = shuffle_mode;
                    mergeLoadedPlaylist(currentPlaylist);

                    refreshList();

                    // Update shuffle and repeat indicators
                    setShuffleIndicator(getShuffleMode());
                    setRepeatIndicator(getRepeatMode());

                    // Update player playlist if necessary
                    if (is_this_playlist) {
                        if (audioService != null) {
                            audioService.setPlaylist(currentPlaylist);
                            // Reset flag
                            audioService.errorCount = 0;
                        }
                    }
                }

                // Expanding is done, stop the progress indicator
                stopRefreshAnimation();
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223266.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223266.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status_string = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.STATUS");
                if (status_string != null) {
                    // valueOf throws if the status is not a PlaylistStatus name. Only
                    // ERROR_EXPANDING has an effect: it ends the refresh animation started by
                    // expandPlaylist.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status_string);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            // Could not expand the playlist, stop the progress indicator
                            stopRefreshAnimation();
                        }
                        break;
                        default: {
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Selects the track at the given position and starts playing it
     *
     * @param position within playlist for track to play
     */
    private void playTrack(int position) {
        AudioItem item = null;

        // Set position in current playlist
        if (currentPlaylist != null) {
            // The selection is moved before the item is fetched, so the highlighted row changes
            // even when the service is not bound and nothing plays.
            currentPlaylist.setCurrentIndex(position);
        }

        // Grab the audio item
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null && audioService != null) {
            // Passes playlist to player
            audioService.setPlaylist(currentPlaylist);
            audioService.errorCount = 0;
            audioService.setResumePending(false);

            // Start the service with the play action for the selected track
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", position);
            startService(i);
            // Forces the title view to be looked up again on the next title update.
            titleView = null;

            // Only try binding if service is not already bound
            if (!serviceBound) {
                bindPending = true;
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackState();
            }
        }
    }

    /**
     * View.OnClickListener
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();

            if (viewId == R.id.play) {
                // Start playback
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    // Reset flag
                    audioService.errorCount = 0;

                    Intent service_intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    service_intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX",
                            (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0);
                    service_intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
                    startService(service_intent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // While the service plays this playlist it moves tracks itself. Otherwise only the
                // selection in the list moves and nothing plays.
                if (isPlayingThisPlaylist()) {
                    // audioService is loaded with this playlist, so let it go back
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                } else {
                    // Select the previous playlist item
                    if (currentPlaylist != null) {
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    // audioService is loaded with this playlist, so let it advance
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                } else {
                    // Select the next playlist item
                    if (currentPlaylist != null) {
                        currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggle the shuffle mode
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycle through the repeat modes
                Playlist.RepeatMode repeat_mode = getRepeatMode();
                // Each press moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS and back
                // to OFF.
                switch (repeat_mode) {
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
            }
        }
    }

    /**
     * List row tapped, play that track
     */
    @Override
    public void onItemClick(int index) {
        // Check for out-of-range index and exit if found
        if (index < 0) {
            return;
        }

        // Jump to the specified audio track and start playing
        playTrack(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Fills the context menu for the list row at the given index
     *
     * @param menu  ContextMenu to fill
     * @param index row position
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        // Every menu item carries the row index as its item id so onContextItemSelected can find
        // the track. An invalid index adds no items at all.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(index)) {
            AudioItem item = currentPlaylist.getItem(index);

            if (item != null) {
                // Use the track title as menu title and offer track info
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add actions, using the row position as the item ID so it can be retrieved later
            if (ringtoneEnabled && hasTelephony()) {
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
        return getString(R.string.Audio223266_activity_title);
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettingsPermission. The system screen reports
        // no useful result code, so canWriteSettings is checked again instead of resultCode.
        if (requestCode == 50) {
            // Back from the write settings screen
            if (canWriteSettings()) {
                // The pending values are replayed through setRingtoneWithPermission, so the
                // storage permission may still be requested after write settings was granted.
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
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
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu items use the row index as their item id and the action as their group id,
        // as set up in onCreateItemContextMenu. An id of -1 belongs to no row and is left to the
        // superclass.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Group 6 only opens the progress dialog. onPrepareDialog for id 3 then starts fetching
        // metadata for pendingItem.
        if (groupId == 6) {
            // Show track info for the selected row
            if (currentPlaylist != null) {
                AudioItem audioItem = currentPlaylist.getItem(itemId);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        // Groups 1 to 4 come from onCreateItemContextMenu. Groups 11 to 19 are also handled here,
        // and any other group falls through to the superclass.
        switch (groupId) {
            case 1:
                // Setting a sound first needs permission to write system settings and then storage
                // permission. Each step stores the request type and row so it can resume after the
                // user answers.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(itemId);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            // Falls back to the app name when the built text is empty.
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppNames.getAppName(this, appId)) : text;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
            case 11:
                // Download the track and play it when done
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Two separate request codes are used, one for the play intent and one for
                        // the playlist load intent. PendingIntents for the same component that
                        // differ only in extras would otherwise be treated as the same and reuse
                        // each other's extras.
                        int requestCode = RequestCodes.next();
                        Playlist playlist = currentPlaylist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio223266_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio223266_PlaylistManager.createLoadIntent(this, "Audio223266_playlist.json");
                        // The load intent travels with the play intent so the playlist file can be
                        // loaded again before playing, in case the activity is gone when the
                        // download finishes.
                        playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // With the cache service bound, the download is requested directly.
                            // Otherwise the service is started with an intent carrying the same
                            // uri and autoplay PendingIntent.
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download the track
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancel the download
                if (currentPlaylist != null && cacheService != null) {
                    AudioItem audioItem = currentPlaylist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause the selected track if it is the current one
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId)) {
                    audioService.errorCount = 0;
                    audioService.setResumePending(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // Stop the selected track if it is the current one
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId)) {
                    audioService.errorCount = 0;
                    audioService.setResumePending(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Restart the selected track from the beginning
                if (audioService != null && currentPlaylist != null) {
                    boolean changed = false;
                    // Restarting the current track also seeks the player to 0. Any other row only
                    // has its saved position reset to 0 in the cache, which needs a bound cache
                    // service.
                    if (currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId)) {
                        audioService.errorCount = 0;
                        audioService.setResumePending(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(currentPlaylist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(currentPlaylist.getItemUri(itemId), 0);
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
            case 19:
                // Delete the downloaded file
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteItem(audioItem.uri);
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio223266_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // With NO_ID the inflated layout keeps its own root id. onToolbarSwatchReady looks the
            // controls up by R.id.music_controls after inflation.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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

        // The layout must contain R.id.recycler. recyclerView is used without a null check here
        // and in several other methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app id as not yet looked up. It is used later for the share fallback text.
        if (appId == -1) {
            appId = AppNames.getAppNameResId(this);
        }

        // Restore saved state
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending metadata request in the saved state counts as restoring track info even
            // when the dialog itself was not showing. This changes the maximum age passed to the
            // playlist load below.
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;

        // The manager already holding a playlist means no load is started. playlistExpandable and
        // needRefreshAction are recomputed only on a fresh start, because after recreation they
        // come back from the saved state.
        if (!Audio223266_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio223266_track_types,
                    R.array.Audio223266_track_files);
            if (playlistExpandable) {
                // Load the saved playlist, accepting an old one only when not restoring track info
                needRefreshAction = true;
                // Loads the saved playlist file with a maximum age. 86400000 ms = 24 h × 3600 s ×
                // 1000 ms, so a file up to one day old is accepted on a fresh start. While track
                // info is being shown or restored, a maximum age of 0 is passed instead.
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Build the playlist from the resources
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
                pb.name = "Audio223266/playlist_30";
                Playlist.PlaylistBuilder resourceBuilder = pb.fromResources(this,
                        R.array.Audio223266_track_files,
                        R.array.Audio223266_track_titles,
                        R.array.Audio223266_track_descriptions,
                        R.array.Audio223266_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                currentPlaylist = resourceBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio223266_track_types,
                        R.array.Audio223266_track_files);
            }
            if (Audio223266_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current rotation
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            // Read from the default display when the activity is created.
            lastRotation = defaultDisplay.getRotation();
        }
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Track info dialog
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                // Clearing the flag on close or cancel keeps onSaveInstanceState
                                // from reopening the track info after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: {
                // Progress dialog while getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        // Cancelling stops the running metadata task and drops pendingItem, so its
                        // result can no longer show the info dialog. removeDialog makes the next
                        // request build a fresh progress dialog.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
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
        if (shareMenuEnabled) {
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
        // The refresh item is kept only for expandable playlists. Otherwise it is removed and
        // refreshItem set to null so the animation calls become no-ops.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
        super.onDestroy();
    }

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
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // The share text is the service's now-playing text, when it has one that is not
                // the no-track string, with a url item's uri appended after a space. Without a
                // loaded track it is built from the playlist's current item instead.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(currentPlaylist.getCurrentItem());
                }
                // Empty text falls back to listening to the app's name, so the share intent never
                // carries an empty message.
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppNames.getAppName(this, appId)) : text;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && infoView != null) {
                TextView titleText = (TextView) infoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = infoView.findViewById(R.id.artist_heading);
                View artistLine = infoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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

                View albumHeading = infoView.findViewById(R.id.album_heading);
                View albumLine = infoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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

                View yearHeading = infoView.findViewById(R.id.year_heading);
                View yearLine = infoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) infoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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

                View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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

                View descriptionHeading = infoView.findViewById(R.id.description_heading);
                View descriptionLine = infoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the previous scroll position
                        final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the description text has been
                            // laid out. Scrolling before layout would clamp to 0.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // Returning here skips nothing further; it only avoids the description's
                        // GONE branch after the scroll is scheduled.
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
            // Start getting the track info for the pending item
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose uri last returned no information is not queried again;
                    // it shows the item's own details with empty server statistics. isNewHtml is
                    // false for a null uri, so such an item never starts a query.
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        // pendingItem stays set while the task runs and is saved in
                        // onSaveInstanceState, so a recreated activity can restart the request.
                        MetadataTask2 task = new MetadataTask2(new Audio223266MetadataListener(this, item));
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoCallback listener = new Audio223266TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    metadataTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                        // The asset path is the playlist folder joined to the item uri. For
                        // example folder "audio" and uri "track.mp3" give "audio/track.mp3". An
                        // empty or null folder uses the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio223266ShowTrackInfoTask(this, item));
                        }
                        return;
                    }
                }
                FileMetadataTask urlTask = new FileMetadataTask(listener);
                metadataTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is removed.
            // The removal is posted because it runs inside dialog preparation.
            if (handler != null) {
                handler.post(new Audio223266UnableTrackInfoTask(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from setRingtoneWithPermission, where they equal the request
        // type. A denied or empty result sets nothing, and the pending values are cleared in every
        // case, including unknown codes passed to super.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reset pending stuff
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only managed playlists are refreshed on restart. A finished expansion is run again. A
        // saved playlist is loaded with the same one-day maximum age as a fresh start, 86400000
        // ms.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio223266_PlaylistManager.getStatus(this);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only while a request is running. onCreate treats its presence
        // as restoring track info.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is showing. Otherwise the value from the
        // last showing is saved.
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register receivers
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.Audio223266.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223266.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223266.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223266.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223266.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshed here so the controls show the stopped state until the service connects and
        // onServiceConnected refreshes again.
        refreshPlaybackState();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist that the manager reports as not saved is saved on stop, so the
        // next start can load it from file.
        if (playlistExpandable && !Audio223266_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cleared so the views are looked up again after the activity is started again.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 leaves the controls' background unchanged. The text color is passed
        // on as is, so -1 there also means the theme color.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Event/action type to use in analytics calls
    private static final String ANALYTICS_EVENT_SUFFIX = "_event";
    private int lastRotation = -1;

    // Extras for SetRingtoneService
    private static final String KEY_AUDIO_ITEM = "com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_ITEM";
    private static final String KEY_AUDIO_FOLDER = "com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_FOLDER";
    private static final String KEY_RINGTONE_TYPE = "com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Synchronizes the playlist items with the download cache status
     */
    final class CacheSyncTask extends AsyncTask {

        // Reference to Audio223266 class instance
        Audio223266 activity;

        /**
         * Override of AsyncTask.doInBackground()
         *
         * @param arguments to task
         * @return true if any cache item was changed
         */
        @Override
        protected Object doInBackground(Object[] arguments) {
            boolean hasUpdate = false;
            Playlist currentPlaylist = activity.currentPlaylist;
            AudioService audioService = activity.audioService;

            // activity must be assigned before execute. The whole pass is skipped without a
            // playlist or a bound cache service, and then reports no update.
            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                boolean diskCacheEnabled = CachePolicy.isCachingEnabled();
                boolean autoDownloadEnabled = CachePolicy.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean is_this_playlist = currentPlaylist.matches(audioService.getPlaylist());

                    // The item the player is on, if it plays this playlist
                    AudioItem audioItem = is_this_playlist ? audioService.getCurrentItem() : AudioItem.empty();

                    // Synchronize status of each item with the current disk cache status
                    int playlistSize = currentPlaylist.size();
                    // isCancelled is checked before each item, so cancelling in onStop ends the
                    // pass between items.
                    for (int i = 0; (i < playlistSize) && !isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String filespec = item.uri;
                            boolean is_current_track = item.matches(audioItem);

                            if (activity.cacheService.isItemAvailable(filespec)) {
                                CacheItem cacheItem = activity.cacheService.getItem(filespec);

                                // Persistent items whose file has gone are unflagged. Downloaded
                                // items are flagged or reset to NONE depending on whether the file
                                // still exists.
                                if (cacheItem.downloaded) {
                                    // See if the file has vanished from disk
                                    boolean fileExists = has_file(diskCacheEnabled, activity, cacheItem);
                                    if (!fileExists) {
                                        activity.cacheService.setItemFlag(filespec, false);
                                        hasUpdate = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    // See if the file has vanished from disk
                                    boolean fileExists = has_file(diskCacheEnabled, activity, cacheItem);
                                    if (fileExists) {
                                        activity.cacheService.setItemFlag(filespec, true);
                                    } else {
                                        // File has vanished from disk
                                        activity.cacheService.setItemStatus(filespec, CacheItem.CacheState.NONE);
                                    }
                                    hasUpdate = true;
                                }

                                // Restart queued downloads, and stop items marked playing that are not
                                CacheItem.CacheState cacheState = cacheItem.status;
                                if (autoDownloadEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.download(item.uri);
                                        }
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!is_this_playlist || !is_current_track) {
                                        activity.cacheService.setItemStatus(filespec, CacheItem.CacheState.STOPPED);
                                        hasUpdate = true;
                                    }
                                }
                            }

                            // Set the current track's status from the player state
                            if (is_this_playlist && is_current_track) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(filespec, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(filespec, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(filespec, CacheItem.CacheState.PAUSED);
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // cache status and does not count as an update.
                                    continue;
                                }
                                hasUpdate = true;
                            }
                        }
                    }
                } else {
                    // Just take care of the downloads, ignore playback related items
                    int playlistSize = currentPlaylist.size();
                    for (int i = 0; (i < playlistSize) && !isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String filespec = item.uri;
                            if (activity.cacheService.isItemAvailable(filespec)) {
                                CacheItem cacheItem = activity.cacheService.getItem(filespec);

                                if (cacheItem.downloaded) {
                                    // See if the file has vanished from disk
                                    boolean fileExists = has_file(diskCacheEnabled, activity, cacheItem);
                                    if (!fileExists) {
                                        activity.cacheService.setItemFlag(filespec, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    // See if the file has vanished from disk
                                    boolean fileExists = has_file(diskCacheEnabled, activity, cacheItem);
                                    if (fileExists) {
                                        activity.cacheService.setItemFlag(filespec, true);
                                    } else {
                                        // File has vanished from disk
                                        activity.cacheService.setItemStatus(filespec, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                hasUpdate = true;
                            }
                        }
                    }
                }
            } else if (currentPlaylist != null) {
                // No cache service, nothing to synchronize
            }

            return hasUpdate;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Override of AsyncTask.onPostExecute()
         *
         * @param result true if there was an update to the cache, false otherwise
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean hasUpdate = (Boolean) result;

            // A cancelled task never touches the list. The cast assumes doInBackground returned a
            // Boolean, which it always does.
            if (!isCancelled() && hasUpdate) {
                // Update the list so new cache status is visible
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Returns true if disk caching is enabled and the cached file of the item exists
     */
    private static boolean has_file(boolean diskCacheEnabled, Audio223266 activity, CacheItem cacheItem) {
        // False when disk caching is off, the cache service is gone, or the item has no file name;
        // only then is the file on disk checked.
        return diskCacheEnabled && (activity.cacheService != null) &&
                ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                        (new File(activity.cacheService.getItemPath(cacheItem.fileName))).exists());
    }
}
