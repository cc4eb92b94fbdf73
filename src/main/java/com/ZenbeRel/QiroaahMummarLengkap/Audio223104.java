/*
 * Shows one fixed set of audio tracks as a list with a player bar, and drives playback through a
 * bound AudioService and cache state through a bound AudioCacheService. The track list is built
 * either directly from resource arrays or by a playlist-manager service that loads a saved file or
 * expands the list and answers with local broadcasts. Either way the result ends up in
 * currentPlaylist, which feeds the RecyclerView adapter and is handed to the playback service. The
 * service reports state, position, now-playing text and errors by local broadcast to receivers
 * that exist only between onStart and onStop, when both service bindings are also held. Shuffle
 * and repeat modes are kept in a private preferences file and applied to both the activity's
 * playlist and the service's. Long-pressing a row offers track info through background metadata
 * tasks, sharing, and setting the track as ringtone, notification or alarm sound after a chain of
 * permission steps.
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
 * Acts as its own click listener for the player bar and as the adapter's row-click and
 * context-menu listener, so row taps come back through onItemClick and long-presses through
 * onCreateContextMenu.
 */
public class Audio223104
        extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener
{
    /**
     * -1 means the app-name resource has not been looked up yet; onCreate fills it once, and it is
     * used only to build the fallback share text.
     */
    int appIndex = -1;
    private static boolean firstRun = true;
    /**
     * Set only from onToolbarSwatchReady when a swatch color arrives, and used as the player bar
     * background.
     */
    private int toolbarColor;
    /**
     * Static, so every instance of this activity shares one checker for isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Together with pendingIndex this carries a "set as sound" request across the permission
     * dialog, the system settings screen and their callbacks; both at -1 means nothing is pending.
     * The value doubles as the permission request code, so it must be one of the
     * PERMISSIONS_REQUEST_* constants.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Stays null until playerConnection delivers the service and is cleared again in onDestroy,
     * which is why nearly every method checks it before use.
     */
    private AudioService audioService;
    /**
     * Default tint until applyColors replaces it with the toolbar theme's text colors or the
     * swatch title color.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * True only between onServiceConnected and a disconnect or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called so that onStart does not bind a second time while the
     * connection is still on its way; onStop unbinds when either this or serviceBound is set.
     */
    private boolean bindRequested = false;
    /**
     * Set when cacheConnection connects and read from the background cache task as well as from
     * menu handlers.
     */
    private AudioCacheService audioCache;
    /**
     * Initially taken from the return value of bindService in onStart, so a failed bind leaves it
     * false and the next onStart tries again.
     */
    private boolean cacheBound;
    /**
     * These flags decide both which entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on a pick; the share-action flag controls how the share item
     * appears in the options menu.
     */
    private boolean showRingtone = true;
    private boolean showNotification = true;
    private boolean showAlarm = true;
    private boolean showShare = true;
    private boolean showShareAction = true;

    /**
     * Obtained in onCreate and required by onStart and onStop for registering and unregistering
     * the three receivers.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart registers
     * only when the field is null and onStop unregisters and clears it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Last text passed to setTrackTitle; compared with the R.string.no_track text to tell a real
     * title from the placeholder, and saved under "StatusText".
     */
    private String currentTitle;
    /**
     * The playlist this activity shows; replaced when the playlist manager reports a load or
     * expansion, and possibly swapped for the service's own instance when it matches.
     */
    private Playlist currentPlaylist;
    private CacheStatus cacheStatus;
    private boolean blinkVisible = false;
    /**
     * These views are looked up lazily; seekBar and titleView are cleared in onStop and playTrack
     * so the next use finds them again.
     */
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Created on the thread that constructs the activity, so work posted to it, such as showing
     * the track info dialog, runs there.
     */
    private final Handler handler = new Handler();
    /**
     * The running cache sync, if any; startCacheTask starts a new one only when this is null or
     * finished, and onStop cancels it.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * One Toast is reused so a new message replaces the text of the previous one instead of
     * queueing another toast.
     */
    private Toast toast = null;
    private int displayRotation = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; consumed once,
     * either when the service connects or when refreshList runs with both service and playlist
     * present.
     */
    private int autoPlayIndex = -1;
    /**
     * The track info fields hold what the info dialog shows, so onSaveInstanceState can carry them
     * across recreation and onPrepareDialog can refill the view.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The running metadata lookup; cancelled from the progress dialog's cancel listener and from
     * onDestroy, and cleared when showTrackInfo runs.
     */
    MetadataTask metadataTask;
    /**
     * The item whose info is being fetched; non-null means a lookup is in progress, which is saved
     * as "GettingTrackInfo" and read back in onCreate.
     */
    AudioItem pendingItem;
    /**
     * Volatile because it may be read from the metadata result path as well as the UI; isNewHtml
     * compares a stream URL against it.
     */
    volatile String lastHtml;
    /**
     * Whether the track list must go through the playlist manager rather than being built directly
     * from resources; decides the onRestart and onStop save/reload steps.
     */
    private boolean playlistExpandable;
    /**
     * Asks for the first track to play once both playlist and service are ready; refreshList and
     * the service connection clear it after acting.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * The refresh menu item whose action view is expanded to show progress; null when the menu has
     * not been created or the item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show refresh progress made before the options menu existed, so
     * onCreateOptionsMenu can start it later.
     */
    private boolean startProgress;
    /**
     * Whether the refresh item stays in the options menu; set when the playlist is expandable.
     */
    private boolean needRefresh;

    /**
     * Target of the bindService calls in onStart and playTrack; it wires the service in and
     * performs the one-time playlist sync.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            // The binder holds a reference rather than the service itself, so get() can yield
            // null, which the checks below allow for.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // Runs before the sync so the seek bar, times and title show the service's state as
            // soon as it is available.
            updateControls();
            // A pause on this playlist is shown by blinking the current time, as the Paused
            // broadcast does.
            if (audioService != null &&
                    isPlaylistActive() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null) blinkTimer.start();
            }

            // One-time sync of the service playlist with the playlist created in the activity
            if (currentPlaylist != null && audioService != null)
            {
                // A non-empty service playlist that matches this one replaces currentPlaylist, so
                // the list shows the service's current index and state; a non-matching one is left
                // in the service untouched.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (currentPlaylist.matches(servicePlaylist)) // Same playlist, so use the one in the service
                    {
                        currentPlaylist = servicePlaylist;
                        // errorCount is reset and pending resume cleared at every point in this
                        // file where a playlist is (re)attached to the service.
                        audioService.errorCount = 0;
                        audioService.setResumePending(false);

                        // The adapter must point at the same instance now held by the service,
                        // otherwise row highlights would follow the discarded copy.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // The service had no playlist or an empty one, so this activity's playlist
                    // becomes the service's.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.errorCount = 0;

                    audioService.setResumePending(false);
                }

                // Autoplay runs only inside the block above, so with no playlist yet at connection
                // time the request stays for refreshList. An explicit index wins over the
                // play-first request; both requests are cleared once one is acted on.
                if (autoPlayIndex >= 0)
                {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // getShuffleMode and getRepeatMode prefer the saved preferences, so the icons reflect
            // the stored choice rather than the service's fields.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag drops; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binding target for AudioCacheService in onStart; once connected, the first cache sync can
     * run.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCache = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            // These file calls come before startCacheTask so the sync task runs against the cache
            // set up here.
            audioCache.setCurrentFile(ACTIVITY_CACHE_FILENAME);
            audioCache.mergeAndDeleteFile(ACTIVITY_MERGE_FILENAME);
            // The sync needs both audioCache and currentPlaylist; whichever of this and
            // refreshList comes second actually starts it.
            startCacheTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // cacheStatus is cleared together with the flag; audioCache itself keeps its
            // reference.
            cacheBound = false;
            cacheStatus = null;
        }
    };

    /**
     * Each tick applies the current flag and then flips it, so the current-time text alternates
     * between shown and hidden. Started for paused playback and stopped through resetBlink.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds the share text as the title followed by the parts in parentheses. For example, title
     * "T", artist "B" and year "1999" give "T (B, 1999)". Missing parts are skipped without stray
     * commas. A link adds a space and the URL. With no title only the URL is used. A non-empty
     * result goes through R.string.listening_to; an empty one is returned as "".
     */
    private String getListeningText(AudioItem item)
    {
        String listeningText = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean haveAlbum = album != null && album.length() > 0;
                final boolean haveArtist = artist != null && artist.length() > 0;
                final boolean haveYear = year != null && year.length() > 0;

                if (haveAlbum || haveArtist || haveYear)
                {
                    title += " (";

                    if (haveAlbum)
                    {
                        title += album;
                        if (haveArtist)
                        {
                            title += ", " + artist;
                        }

                        if (haveYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (haveArtist)
                    {
                        title += artist;

                        if (haveYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                listeningText = title;
                if (item.isRemote())
                {
                    if (listeningText.length() > 0)
                    {
                        listeningText += " ";
                    }

                    listeningText += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                listeningText = item.uri;
            }
        }

        if (listeningText.length() > 0) listeningText = getString(R.string.listening_to, listeningText);
        return listeningText;
    }

    /**
     * Entry point once the write-settings step is satisfied. The pending fields are written first
     * because onRequestPermissionsResult receives only the request code and must find the track
     * index there.
     */
    private void setSoundWithPermission(int type, int index)
    {
        pendingType = type;
        pendingIndex = index;

        // Only WRITE_EXTERNAL_STORAGE is checked here; the separate write-settings step is handled
        // by requestWriteSettings and onActivityResult.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When Android says a rationale should be shown, the request is made only after the
            // user confirms; Cancel, any other button and dismissing the dialog all clear the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // pendingType serves as the request code, so the answer arrives in
                                // the matching PERMISSIONS_REQUEST_* case of
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio223104.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);

                                break;
                            }

                            default:
                            {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            }
            else
            {
                // No rationale needed: ask right away; pending fields stay set for the result
                // callback.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else // Permission was granted earlier
        {
            // The request code constants are 1, 2 and 3 while the sound types are 1, 2 and 4, so
            // the type must be mapped through this switch and not passed on as is; a value outside
            // the three cases does nothing.
            switch (type)
            {
                case PERMISSIONS_REQUEST_RINGTONE:
                {
                    setAsSound(index, SOUND_TYPE_RINGTONE);
                    break;
                }

                case PERMISSIONS_REQUEST_NOTIFICATION:
                {
                    setAsSound(index, SOUND_TYPE_NOTIFICATION);
                    break;
                }

                case PERMISSIONS_REQUEST_ALARM:
                {
                    setAsSound(index, SOUND_TYPE_ALARM);
                    break;
                }
            }

            // Nothing asynchronous remains in this branch, so the pending request is cleared here.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file with the given maximum
     * age. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * latter starts expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        // Action, extras and component must match what Audio223104_PlaylistManager expects; the
        // filename constant is shared with savePlaylist and expandPlaylist so all three use one
        // file.
        Intent playlistIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223104.PlaylistManager.action.LOAD", null, this, Audio223104_PlaylistManager.class); // Explicit intent
        playlistIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", Audio223104_PLAYLIST_FILENAME);
        playlistIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(playlistIntent);
    }

    /**
     * Result callback for a finished metadata lookup. It clears the task and pending item at once,
     * then does the dialog work in a post to the handler, so it may be called from a non-UI
     * thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        metadataTask = null;

        pendingItem = null;

        if (handler != null)
        {
            // The progress dialog is removed before the info dialog is shown, and removal means
            // the next showDialog for it creates a fresh dialog and runs onPrepareDialog again.
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    String title;
                    String shoutcast = "";

                    // No stream data: only the item title is shown and the listener section stays
                    // empty, so onPrepareDialog hides it.
                    if (info == null || info == TrackInfo2.empty())
                    {
                        title = item.title;
                    }
                    else
                    {
                        // System line separator is used so the title and the stats block break
                        // into lines in the dialog's TextView.
                        final String newline = System.getProperty("line.separator");

                        title = info.getSongTitle();
                        if (title.length() > 0)
                        {
                            // The stream's current song is appended under the item title after a
                            // blank line, e.g. item "Radio" and song "Song" give "Radio", an empty
                            // line, then "Song".
                            title = item.title + newline + newline + info.getSongTitle();
                        }
                        else
                        {
                            title = item.title;
                        }

                        // Builds five lines: online or offline (online when streamStatus is
                        // non-zero), current and unique listeners, peak, maximum and bitrate, each
                        // through its own formatted string resource.
                        shoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared so values from an earlier lookup are not
                    // shown with this result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0; // Scroll back to top
                    showingTrackInfo = true;

                    // showDialog triggers onPrepareDialog, which reads the fields set just above,
                    // so they must be assigned first.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sequential and unknown modes use the secondary color; shuffle switches to the primary color
     * and keeps whatever drawable the indicator already has.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

                    break;
                }

                case SHUFFLE:
                {
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

                    break;
                }

                default:
                {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to both the activity's and the service's playlist, updates the icon,
     * stores the choice and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast)
    {
        if (currentPlaylist != null)
        {
            // The mode is set on the playlist before shuffle() is called, and only SHUFFLE
            // triggers a reorder; switching to SEQUENTIAL leaves the current order to the Playlist
            // class.
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                currentPlaylist.shuffle();
            }
        }

        // The service's playlist is changed directly, so a playing queue picks up the new mode
        // without another hand-over.
        Playlist playlist = (audioService != null ? audioService.getPlaylist() : null);
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            // The service's playlist is reshuffled only when there is no activity playlist or
            // sameTracks reports a difference; when it reports the same tracks, the shuffle done
            // above is left as is instead of shuffling again.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (currentPlaylist != null ? !playlist.sameTracks(currentPlaylist) : true))
            {
                playlist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        final SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored by enum name and read back with valueOf in getSavedShuffleMode, so
                // renaming a ShuffleMode constant makes a stored value throw
                // IllegalArgumentException on read.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // The options-menu path passes null to switch without a toast, while the indicator button
        // passes a message.
        if (toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }

    /**
     * OFF and unknown modes use the secondary color; ONE_TRACK shows the repeat-one drawable and
     * ALL_TRACKS the plain repeat drawable, both in the primary color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (repeatMode)
            {
                case OFF:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

                    break;
                }

                case ONE_TRACK:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

                    break;
                }

                case ALL_TRACKS:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

                    break;
                }

                default:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

                    break;
                }
            }
        }
    }

    /**
     * Repeat mode reaches the service through its setter and the activity's playlist through its
     * field; then the icon, the stored preference and the optional toast follow, as in
     * setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (currentPlaylist != null)
        {
            currentPlaylist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Stored under "REPEAT_MODE" by enum name, matching what getSavedRepeatMode reads back
        // with valueOf.
        final SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }

    /**
     * The same click listener serves OK and Cancel, so it must tell them apart by the which
     * argument; the cancel listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel)
    {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause; the button views are looked up lazily because the
     * player bar comes from a ViewStub.
     */
    private void updatePlayPause(boolean isPlaying)
    {
        // Playback of a playlist that does not match this one counts as not playing, so this
        // screen offers play instead of pause.
        isPlaying = (isPlaying && isPlaylistActive());

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true only for a non-null URL that differs from lastHtml; a null URL gives false, and
     * while lastHtml is null any non-null URL counts as new.
     */
    private boolean isNewHtml(String url)
    {
        boolean isNewHtml = false;

        if (url != null)
        {
            if (!url.equals(lastHtml))
            {
                isNewHtml = true;
            }
        }

        return isNewHtml;
    }

    /**
     * Explains why the system write-settings permission is needed, then opens the settings screen
     * for this package; the answer returns through onActivityResult with
     * REQUEST_CODE_WRITE_SETTINGS, which resumes the pending request.
     */
    private void requestWriteSettings(int type, int index)
    {
        pendingType = type;
        pendingIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // The package URI opens the screen for this app directly rather than the
                        // list of all apps.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ZenbeRel.QiroaahMummarLengkap"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    }

                    default:
                    {
                        pendingType = -1;
                        pendingIndex = -1;

                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * Null or empty text is ignored; otherwise the shared Toast gets the new text and is shown
     * again.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Picks the primary and secondary tints and applies them to the player bar. A titleColor of -1
     * means no swatch color is available: the primary color then comes from the toolbar theme's
     * text color, or keeps its previous value when the theme attribute is missing.
     */
    private void applyColors(int titleColor)
    {
        if (titleColor == -1)
        {
            int attributeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (attributeId != 0)
            {
                titleColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, attributeId));
                primaryColor = titleColor;
            }
        }
        else
        {
            primaryColor = titleColor;
        }

        // Secondary starts equal to primary and is replaced only when the toolbar theme attribute
        // exists.
        secondaryColor = primaryColor;

        int attributeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (attributeId != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, attributeId), primaryColor);
        }

        // The tints go to views that may be absent from the layout, so each lookup is
        // null-checked.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) title.setTextColor(primaryColor);

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) currentTime.setTextColor(primaryColor);

        ImageView previous = (ImageView)findViewById(R.id.prev);
        if (previous != null) previous.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat start in the secondary color; updateShuffleIcon and updateRepeatIcon
        // later switch active modes to the primary color.
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) totalTime.setTextColor(primaryColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Checks, in this order, external storage, a playlist, a valid index, that the item is not a
     * live stream and, for ringtones, that the device has a phone; each failure shows its own
     * toast. Only when all pass does SetRingtoneService receive the item, playlist folder and
     * sound type.
     */
    private void setAsSound(int index, int type)
    {
        // The storage check comes first, so without mounted storage even a missing playlist
        // reports the storage message.
        if (isStorageMounted())
        {
            if (currentPlaylist != null)
            {
                AudioItem audioItem = currentPlaylist.isValidIndex(index) ? currentPlaylist.getItem(index) : null;

                if (audioItem != null)
                {
                    // getSoundName throws for values other than the three SOUND_TYPE constants, so
                    // type must be one of them here.
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundName(type)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (!hasPhone() && type == SOUND_TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // The service works from the item and the playlist folder passed in
                            // the extras; its replies are RINGTONE_SET or ERROR broadcasts to
                            // SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up only once and then reuses it; a layout without the view makes this a
     * no-op.
     */
    private void setTotalTime(String trackTime)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(trackTime);
        }
    }

    /**
     * Starts the track at the given index. currentPlaylist's index is moved first, the item is
     * then read through the adapter, and nothing is sent when the adapter has no such item or the
     * service is not yet connected.
     */
    private void playTrack(int index)
    {
        // The index is moved before the hand-over so the service receives a playlist already
        // pointing at the chosen track.
        if (currentPlaylist != null) currentPlaylist.setCurrentIndex(index);

        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) audioItem = adapter.getItem(index);
        if (audioItem != null)
        {
            if (audioService != null)
            {
                // The whole playlist is handed over, replacing whatever the service was playing.
                audioService.setPlaylist(currentPlaylist);
                audioService.errorCount = 0;
                audioService.setResumePending(false);

                // startService with the service's own play action keeps playback running
                // independently of this binding; TRACK_INDEX tells it which track to start.
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass()); // Explicit intent
                playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", index);

                startService(playIntent);

                // Cleared so the next setTrackTitle looks the view up again.
                titleView = null;

                // Reached when the service reference survives but the binding is gone, for example
                // after a disconnect; binding again with the same play intent restores the
                // connection.
                if (!serviceBound)
                {
                    bindRequested = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateControls();
                }
            }
        }
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * Always returns "audio_event", built from the activity type word in lower case plus a suffix.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps SOUND_TYPE_NOTIFICATION, SOUND_TYPE_RINGTONE or SOUND_TYPE_ALARM to its display name;
     * any other value throws IllegalArgumentException.
     */
    private String getSoundName(int type)
    {
        final String soundName;

        switch (type)
        {
            case SOUND_TYPE_NOTIFICATION:
            {
                soundName = getString(R.string.notification_sound);
                break;
            }

            case SOUND_TYPE_RINGTONE:
            {
                soundName = getString(R.string.ringtone);
                break;
            }

            case SOUND_TYPE_ALARM:
            {
                soundName = getString(R.string.alarm_sound);
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return soundName;
    }

    /**
     * currentTitle is updated even when the view is missing, so saved state and the no-track
     * comparisons stay correct before the layout is ready.
     */
    private void setTrackTitle(String title)
    {
        currentTitle = title;

        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save the
     * result, and starts the refresh progress indicator. The outcome arrives as PLAYLIST_EXPANDED
     * or as ERROR with ERROR_EXPANDING, and both stop the indicator again.
     */
    private void expandPlaylist()
    {
        // Uses the application context, unlike loadPlaylist and savePlaylist, which use the
        // activity.
        Intent playlistIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223104.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio223104_PlaylistManager.class); // Explicit intent

        // The configuration carries name, source, current modes and this class name; it travels
        // through the manager's static setLoadedPlaylist, so it must be set before startService.
        Playlist.PlaylistBuilder configuration = new Playlist.PlaylistBuilder(this);
        configuration.name = PLAYLIST_NAME;
        configuration.source = Playlist.PlaylistSource.AUTOMATIC;
        configuration.shuffleMode = getShuffleMode();
        configuration.repeatMode = getRepeatMode();
        configuration.activityClassName = getClass().getName();
        Audio223104_PlaylistManager.setLoadedPlaylist(configuration.build());
        // The four resource arrays are passed by ID and the manager reads them itself; they must
        // be parallel arrays with one entry per track.
        playlistIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio223104_track_files);
        playlistIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio223104_track_titles);
        playlistIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio223104_track_descriptions);
        playlistIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio223104_track_types);
        playlistIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", Audio223104_PLAYLIST_FILENAME);
        // Saving after expanding is why the PLAYLIST_EXPANDED handler does not call savePlaylist
        // itself.
        playlistIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistIntent);

        startRefreshProgress();
    }

    /**
     * Both are created in onCreate; layoutManager is also what saveScroll and restoreScroll read
     * and move.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Points the list at currentPlaylist, restores the saved scroll, starts a cache sync and then
     * runs any pending autoplay.
     */
    private void refreshList()
    {
        if (recyclerView != null)
        {
            // The first call creates the adapter with this activity as click and context-menu
            // listener; later calls only swap the playlist so the adapter object is kept.
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this,
                        this,
                        currentPlaylist,
                        R.layout.audio_list_row_audio223104));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(currentPlaylist);
            }

            // Scroll is restored after the data is set, otherwise there would be no rows to scroll
            // to.
            restoreScroll();
            startCacheTask();

            // Autoplay waits for both playlist and service; without the service the requests stay
            // for onServiceConnected.
            if (currentPlaylist != null && audioService != null)
            {
                // Autoplay never interrupts active playback: it starts only when the service is
                // stopped, or paused on a different playlist. For example, paused on this same
                // playlist means the requested index is dropped without playing.
                if (autoPlayIndex >= 0)
                {
                    boolean playlistIsSame = currentPlaylist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistIsSame))
                    {
                        playTrack(autoPlayIndex);
                    }
                    // The index is consumed whether or not it played, so a later refresh cannot
                    // start it unexpectedly.
                    autoPlayIndex = -1;
                }
                else if (autoPlayPending)
                {
                    boolean playlistIsSame = currentPlaylist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistIsSame))
                    {
                        playTrack(0);
                    }
                }

                // Cleared in both branches once playlist and service exist.
                autoPlayPending = false;
            }
        }
    }

    /**
     * Mode settings live in a named preferences file separate from getPreferences, which holds
     * this activity's scroll and track position.
     */
    private SharedPreferences getPlayerPrefs()
    {
        SharedPreferences playerPrefs = getSharedPreferences("com.ZenbeRel.QiroaahMummarLengkap.AudioActivity", MODE_PRIVATE);
        return playerPrefs;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode(); // Returns null if the preferences are missing
        // Only a null preferences object reaches these fallbacks, because a missing key yields OFF
        // through the getString default rather than null.
        if (repeatMode == null)
        {
            if (currentPlaylist != null)
            {
                repeatMode = currentPlaylist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode(); // Returns null if the preferences are missing
        if (shuffleMode == null)
        {
            if (currentPlaylist != null)
            {
                shuffleMode = currentPlaylist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException when the stored text is not a RepeatMode constant
     * name.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        final SharedPreferences prefs = getPlayerPrefs();

        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        final SharedPreferences prefs = getPlayerPrefs();

        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the top-most fully visible row that saveScroll stored, or to row 0 when nothing
     * was stored.
     */
    private void restoreScroll()
    {
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0); // Top-most visible item
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row plus the playlist's player state and current index in
     * this activity's preferences.
     */
    private void saveScroll()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION occurs when no row is fully visible, for example with an empty list, and
            // is stored as row 0.
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    // Player state is stored by enum name, so renaming a constant changes what is
                    // written.
                    if (currentPlaylist != null)
                    {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The gate used by most controls: true only when the service is bound and its playlist matches
     * this one.
     */
    private boolean isPlaylistActive()
    {
        return (audioService != null &&
                currentPlaylist != null &&
                currentPlaylist.matches(audioService.getPlaylist()));
    }

    /**
     * Runs a cache sync once both the cache service and the playlist are there, unless one is
     * still running.
     */
    private void startCacheTask()
    {
        if (audioCache != null && currentPlaylist != null && (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED))
        {
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * Background pass that brings each track's cache entry in line with the files on disk and the
     * service's playback. Downloaded flags are cleared when caching is off or the file is gone,
     * DOWNLOADED entries gain the flag or fall back to NONE, queued items start downloading when
     * auto-download is on, and stale PLAYING or STREAMING marks become STOPPED. The result says
     * whether the list needs a redraw.
     */
    final class PlaylistCacheTask
            extends AsyncTask
    {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist, service and
         * cache fields through it.
         */
        Audio223104 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean refreshAdapter = false;
            // Playlist and service are read once at the start, so later replacements in the
            // activity do not affect this pass.
            Playlist playlist = activity.currentPlaylist;
            AudioService service = activity.audioService;

            if (playlist != null && activity.audioCache != null)
            {
                // Both policy flags are read once per pass, so a change during the pass applies
                // from the next one.
                final boolean cacheIsActive = CachePolicy.isCachingEnabled();
                final boolean downloadQueuedFiles = CachePolicy.isAutoDownloadEnabled();

                if (service != null)
                {
                    final boolean isPlaylistPlaying = playlist.matches(service.getPlaylist());
                    // When this playlist is not the service's, the service's item is replaced by
                    // AudioItem.empty(); isCurrentTrack is then used only together with
                    // isPlaylistPlaying, which is false in that case.
                    final AudioItem trackInService = (isPlaylistPlaying ? service.getCurrentItem() : AudioItem.empty());

                    final int len = playlist.size();
                    // The loop condition checks for cancellation so onStop's cancel ends the pass
                    // between tracks.
                    for (int index = 0; index < len && !isCancelled(); index++)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            final String url = audioItem.uri;
                            final boolean isCurrentTrack = audioItem.matches(trackInService);

                            // Tracks without a cache entry skip the reconciliation and only get
                            // the playback-status step below.
                            if (activity.audioCache.isItemAvailable(url))
                            {
                                CacheItem cacheItem = activity.audioCache.getItem(url);
                                // A downloaded entry is kept only with caching enabled, a
                                // non-empty file name and the file present; e.g. turning caching
                                // off clears the flag even though the file still exists.
                                if (cacheItem.downloaded)
                                {
                                    // The audioCache null check repeats the check made before the
                                    // loop and reads the field again, because the activity may
                                    // change it meanwhile.
                                    boolean keepFile = (cacheIsActive && activity.audioCache != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCache.getItemPath(cacheItem.fileName)).exists());
                                    if (keepFile)
                                    {
                                        // Keep file in cache
                                    }
                                    else
                                    {
                                        activity.audioCache.setItemFlag(url, false);
                                        refreshAdapter = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean localFile = (cacheIsActive && activity.audioCache != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCache.getItemPath(cacheItem.fileName)).exists());
                                    if (localFile)
                                    {
                                        activity.audioCache.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCache.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    refreshAdapter = true;
                                }

                                final CacheItem.CacheState state = cacheItem.status;
                                // A queued item starts downloading only when auto-download is on,
                                // the item is cacheable and it is not a live stream.
                                if (downloadQueuedFiles && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.audioCache.download(audioItem.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    if (!isPlaylistPlaying || !isCurrentTrack) // Previously playing, not current track
                                    {
                                        activity.audioCache.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        refreshAdapter = true;
                                    }
                                }
                            }

                            // The current track of an active playlist takes its status from the
                            // service: STREAMING or PLAYING while playing, PAUSED while paused; a
                            // stopped service leaves the status as found.
                            if (isPlaylistPlaying && isCurrentTrack)
                            {
                                if (service.isPlaying())
                                {
                                    if (service.isStreaming())
                                    {
                                        activity.audioCache.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        refreshAdapter = true;
                                    }
                                    else
                                    {
                                        activity.audioCache.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        refreshAdapter = true;
                                    }
                                }
                                else if (service.isPaused())
                                {
                                    activity.audioCache.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    refreshAdapter = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file reconciliation runs; there are no playback
                    // statuses to clear and queued items are not started.
                    final int len = playlist.size();
                    for (int index = 0; index < len && !isCancelled(); index++)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            final String url = audioItem.uri;

                            if (activity.audioCache.isItemAvailable(url))
                            {
                                CacheItem cacheItem = activity.audioCache.getItem(url);
                                // fileExists follows the same three-part rule as keepFile and
                                // localFile in the branch above.
                                boolean fileExists = (cacheIsActive && activity.audioCache != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCache.getItemPath(cacheItem.fileName)).exists());
                                if (cacheItem.downloaded)
                                {
                                    if (fileExists)
                                    {
                                        // Unchanged entries continue without setting
                                        // refreshAdapter, so a pass that changes nothing causes no
                                        // redraw.
                                        continue;
                                    }

                                    activity.audioCache.setItemFlag(url, false);
                                }
                                else
                                {
                                    // Entries that are neither flagged nor DOWNLOADED are left
                                    // alone.
                                    if (cacheItem.status != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (fileExists)
                                    {
                                        activity.audioCache.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCache.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                refreshAdapter = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService audioCache = activity.audioCache;
            }

            // Boxed to Boolean so onPostExecute can cast it back.
            return refreshAdapter;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Runs on the UI thread, so the adapter can be notified directly.
            final Boolean refreshAdapter = (Boolean)result;

            // A cancelled pass never redraws, even when it had already changed entries.
            if (!isCancelled() && refreshAdapter)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * Empty, so a cancelled pass leaves the list as it is.
         */
        @Override
        protected final void onCancelled()
        {
        }
    }


    /**
     * Asks the playlist manager to write currentPlaylist to the playlist file; the answer is a
     * PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist()
    {
        Intent playlistIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223104.PlaylistManager.action.SAVE", null, this, Audio223104_PlaylistManager.class); // Explicit intent
        playlistIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", Audio223104_PLAYLIST_FILENAME);
        // The playlist reaches the manager through its static setLoadedPlaylist rather than the
        // intent, so it must be set before startService.
        Audio223104_PlaylistManager.setLoadedPlaylist(currentPlaylist);

        startService(playlistIntent);
    }

    /**
     * Stops blinking and forces the time visible, so it is not left hidden halfway through a
     * blink.
     */
    private void resetBlink()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Polls the service's position once a second and reposts itself only while the service is
     * playing; a null service or seek bar ends the chain.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                // seekBar is cleared in onStop, so a runnable that fires after that stops quietly.
                if (seekBar == null) return;

                int progress = audioService.getCurrentPosition();
                // -1 means the service has no position; the time text then shows "0:00" and
                // SeekBar clamps the negative progress to its minimum.
                if (progress != -1)
                {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
                else
                {
                    seekBar.setProgress(progress);
                    setCurrentTime("0:00");
                }

                // Reposted on the seek bar's own queue, so the next update runs on the UI thread.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so this returns
     * true there.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * True when no TelephonyManager is available or the phone type is anything but NONE; a device
     * without telephony reports NONE, which hides the ringtone entry and refuses ringtones in
     * setAsSound.
     */
    private boolean hasPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    /**
     * Handles the playback service's broadcasts for this screen; registered in onStart and removed
     * in onStop.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this activity's playlist, so
            // playback started from another screen does not move these controls.
            if (!isPlaylistActive()) return;

            if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED".equals(action))
            {
                final String playbackState = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.STATE");
                intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; valueOf throws for null or
                // unknown text.
                switch (AudioService.PlaybackState.valueOf(playbackState))
                {
                    // Preparing resets position and time, shows pause and stops any blink before
                    // playback starts.
                    case Preparing:
                    {
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPause(true);
                        resetBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        break;
                    }

                    // updateControls re-reads duration and position and restarts the one-second
                    // progress polling.
                    case Playing:
                    {
                        updateControls();

                        updatePlayPause(true);
                        resetBlink();

                        break;
                    }

                    // A pause is shown by blinking the current time until resetBlink is called.
                    case Paused:
                    {
                        updatePlayPause(false);
                        if (blinkTimer != null) blinkTimer.start();

                        break;
                    }

                    // The seek bar may have been cleared by onStop, so it is looked up again
                    // before resetting.
                    case Stopped:
                    {
                        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        updatePlayPause(false);
                        resetBlink();

                        // A real title is blanked on stop, while the "no track" placeholder is
                        // kept as it is.
                        if (currentTitle != null && !currentTitle.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;
                    }
                }

                // Every state change redraws the rows, which show per-track playback status.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }

            else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates only move the bar and time text; the maximum stays as
                // updateControls set it.
                if (seekBar != null)
                {
                    int seekProgress = intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekProgress);
                    setCurrentTime(TimeFormatter.format(seekProgress));
                }
            }

            else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes the "no track" placeholder; when the service is stopped and a
                // real title is showing, the title is blanked instead of updated.
                String text = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (currentTitle != null && !currentTitle.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);
            }

            else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR".equals(action))
            {
                // Error text replaces the title; a broadcast without a message changes nothing.
                final String message = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }

            else if ("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles the playlist manager's replies to load, expand and save requests.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223104.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before currentPlaylist is replaced: true when the service has no
                // playlist or holds one matching the old playlist, and only then is the newly
                // loaded one pushed into the service below.
                boolean playlistIsSame = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(currentPlaylist)));

                // The modes are read before currentPlaylist is replaced, so any fallback inside
                // them uses the previous playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the result over through its static field rather than the
                // broadcast; null leaves everything as it was.
                Playlist loadedPlaylist = Audio223104_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // The sync comes before refreshList so that any autoplay triggered there runs
                    // with the service's current index already applied.
                    syncServicePlaylist(currentPlaylist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist is written back right away, carrying the modes and index
                    // applied above.
                    savePlaylist();
                    // playlistIsSame already includes the non-null service check, so audioService
                    // can be used here.
                    if (playlistIsSame)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.errorCount = 0;
                    }

                    updateControls();

                    if (audioService != null &&
                            isPlaylistActive() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }
            }
            else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }

            else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223104.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as for a load, except that nothing is saved here, because the expand
                // request asked the manager to save, and updateControls and the blink check are
                // not run.
                boolean playlistIsSame = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(currentPlaylist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio223104_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(currentPlaylist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playlistIsSame)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.errorCount = 0;
                    }
                }

                // Progress stops even when no playlist came back.
                stopRefreshProgress();
            }

            else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223104.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }

            else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223104.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING needs handling, to stop the progress that expandPlaylist
                // started; the status text must be a PlaylistStatus name for valueOf.
                String statusString = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshProgress();
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    // Keeps the current track position when the service already holds the same playlist, then hands the playlist to the service
    private void syncServicePlaylist(Playlist playlist)
    {
        // Without a service or playlist nothing is synced or handed over.
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // Called before the isSame comparison below.
                Playlist.prepareComparison();
                // Compares with currentPlaylist rather than the argument; every call in this file
                // passes currentPlaylist, so they are the same object.
                if (!servicePlaylist.isSame(currentPlaylist))
                {
                    // A service that holds an unrelated playlist keeps it: the method returns
                    // without handing anything over.
                    if (!servicePlaylist.matches(playlist))
                    {
                        return;
                    }

                    // The service's own index is trusted only when it points at the item the
                    // service is playing; otherwise the item is searched in the new playlist,
                    // first as an item and then by URI. For example, index 3 pointing at another
                    // track while the service plays X at position 5 gives 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem trackInService = audioService.getCurrentItem();
                        if (trackInService != null)
                        {
                            // indexOf returns -1 when the item is absent, which triggers the URI
                            // search.
                            currentIndex = playlist.indexOf(trackInService);
                            if (currentIndex == -1)
                            {
                                currentIndex = playlist.indexOfUri(trackInService.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    // A -1 or out-of-range result leaves the playlist's own index unchanged.
                    if (playlist.isValidIndex(currentIndex))
                    {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }

                // The service's state is copied so the playlist saved later records whether
                // playback was running.
                playlist.playerState = audioService.getState();
            }

            // errorCount is set to 0 right after every hand-over in this file. Keep the
            // two calls together.
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Handles the player bar buttons; views without a handled ID fall through to the empty default
     * case.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            switch (v.getId())
            {
                case R.id.play:
                {
                    // Play needs only a service reference and does not bind; with no service it
                    // does nothing.
                    if (audioService != null)
                    {
                        // Play always hands the activity's playlist to the service, even one that
                        // was playing something else.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.errorCount = 0;

                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass()); // Explicit intent
                        // Starts at the playlist's current index, or 0 when there is no playlist.
                        playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);

                        startService(playIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }

                    break;
                }

                case R.id.pause:
                {
                    if (audioService != null)
                    {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass())); // Explicit intent
                    }

                    break;
                }

                case R.id.stop:
                {
                    if (audioService != null)
                    {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass())); // Explicit intent
                    }

                    break;
                }

                case R.id.prev:
                {
                    // Previous and next go through the service only when it plays this playlist;
                    // otherwise only the local index moves and the rows redraw, without starting
                    // playback.
                    if (isPlaylistActive())
                    {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass())); // Explicit intent
                    }
                    else if (currentPlaylist != null)
                    {
                        currentPlaylist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;
                }

                case R.id.next:
                {
                    if (isPlaylistActive())
                    {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass())); // Explicit intent
                    }
                    else if (currentPlaylist != null)
                    {
                        currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;
                }

                case R.id.indicator_shuffle:
                {
                    // Any mode other than SEQUENTIAL is treated as on, so a press turns shuffle
                    // off.
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }

                    break;
                }

                case R.id.indicator_repeat:
                {
                    final Playlist.RepeatMode repeatMode = getRepeatMode();

                    // Each press cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
                    // naming the new mode.
                    switch (repeatMode)
                    {
                        case OFF:
                        {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }

                        case ONE_TRACK:
                        {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }

                        case ALL_TRACKS:
                        {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }

                    break;
                }

                default:
                {
                    break;
                }
            }
        }
    }

    /**
     * Binds both services and registers the three receivers; onStop undoes each of these steps.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Refreshed on every start so a preference change made elsewhere is picked up.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding uses the START action and BIND_AUTO_CREATE, which creates the service if needed;
        // playerConnection completes the set-up when it connects.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            Intent playIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.audio.action.START", null, this, AudioService.class); // Explicit intent
            playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache binding needs no extras; cacheConnection starts the first cache sync once it
        // connects.
        if (!cacheBound)
        {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers go through LocalBroadcastManager, so they only receive broadcasts sent inside
        // this app's process.
        if (audioServiceReceiver == null)
        {
            IntentFilter mediaIntentFilter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED");
            mediaIntentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            mediaIntentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED");
            mediaIntentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED");
            mediaIntentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR");
            mediaIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, mediaIntentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter playlistIntentFilter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.Audio223104.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223104.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223104.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223104.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
            }
        }

        // Shows whatever is known now; with the service not yet connected this resets the controls
        // to the no-track state.
        updateControls();
    }


    /**
     * The list position is stored on each pause so restoreScroll can return to it.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveScroll();
        retainingInstance = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        return;
    }


    /**
     * Marks that a configuration-change retain is under way; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Each key written here is read back in onCreate, so the key strings must stay the same in
     * both places.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // A pending item means a lookup was running; onCreate reads it back to decide on a fresh
        // playlist load.
        if (pendingItem != null) savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll position is captured only while it is showing; otherwise the last
        // stored value is saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // The current title is saved so onCreate can show it before the service reconnects.
        savedInstanceState.putString("StatusText", currentTitle);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * For an expandable playlist, a restart repeats the step matching the manager's last status:
     * EXPANDED expands again and SAVED reloads with a one-day maximum age; any other status does
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.reset();

            PlaylistStatus status = Audio223104_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DAY_MILLIS);
            }
        }
    }

    /**
     * Releases everything onStart acquired, after saving an expandable playlist when the manager
     * is not already busy with it.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Save an expandable playlist unless it was already saved
        if (playlistExpandable && !Audio223104_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Cancelling with interruption lets the loop's isCancelled check end the pass, and its
        // onPostExecute will not redraw.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even when the connection has not arrived yet, because bindService was already
        // called.
        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so views from a stopped screen are not kept; the next update looks them up
        // again.
        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * Cancels a running lookup, stops the blink timer and drops the pending item and service
     * reference before the superclass teardown.
     */
    @Override
    public void onDestroy()
    {
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        if (blinkTimer != null) blinkTimer.stop();
        audioService = null;

        super.onDestroy();
    }

    /**
     * Without a menu item the request stays in startProgress and onCreateOptionsMenu replays it
     * once the refresh item exists.
     */
    private void startRefreshProgress()
    {
        startProgress = true;
        // Expanding the item's action view is what shows the progress indicator; the flag is
        // cleared once it has been shown.
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            startProgress = false;
        }
    }

    /**
     * Collapses the refresh item's action view and clears any deferred start.
     */
    private void stopRefreshProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgress = false;
    }

    /**
     * Syncs the seek bar, times, title and play/pause buttons with the service, or resets them all
     * when this playlist is not the one the service holds.
     */
    private void updateControls()
    {
        // Looked up on every call because onStop clears it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlaylistActive())
            {
                seekBar.setEnabled(true);
                // Duration and position are read only when the service reports it is prepared;
                // otherwise the bar is left at 0.
                if (audioService.isPrepared())
                {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The title is replaced with the service's text unless a real title is already
                    // on screen; e.g. current "Song A" with the view present is kept, while the
                    // "no track" placeholder is replaced.
                    if (titleView == null || !(currentTitle != null && !currentTitle.equals(getString(R.string.no_track))))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // -1 means no position yet and is shown as 0 and "0:00".
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // The duration is read again for the total label, with -1 shown as "0:00".
                    duration = audioService.getDuration();
                    String time = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTime(time);

                    // Polling restarts only while playing; progressRunnable then keeps reposting
                    // itself.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call; only changes made by the user seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                                                        int progress,
                                                        boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                // A drag seeks only if this playlist is still the service's one at
                                // that moment, while the time text follows the thumb either way.
                                if (isPlaylistActive()) audioService.seekTo(progress);
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {

                    }
                });

                boolean isPlaying = audioService.isPlaying();
                updatePlayPause(isPlaying);
            }
            else // audioService is null or no active playlist
            {
                // Inactive state: the bar is disabled at 0, play is offered, both times read
                // "0:00", the title is the placeholder and blinking stops.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPause(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();

                // Rows are redrawn so per-track status marks drop when another playlist takes
                // over.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ACTIVITY_TYPE;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio223104_activity_title);
    }

    /**
     * Uses the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the screen and decides how the playlist is obtained. broadcastManager must be set
     * here because onStart registers receivers with it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio223104_activity_title);

        // The player bar is inflated from a ViewStub; when inflation returns nothing the stub is
        // hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the ID that the inflated layout declares for its root view.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Every control routes to onClick; missing buttons are simply skipped.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton previousButton = (ImageButton)findViewById(R.id.prev);
        if (previousButton != null) previousButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // Set when a lookup was in flight, so the playlist load below skips the one-day maximum
        // age.
        boolean getTrackInfo = false;
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size means adapter changes do not resize the RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appIndex == -1) appIndex = AppNames.getAppNameResId(this);

        // Restores the dialog and title state written by onSaveInstanceState; on a fresh start
        // these fields keep their defaults.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item is kept so the progress dialog's preparation can restart the
            // lookup.
            getTrackInfo = pendingItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            currentTitle = savedInstanceState.getString("StatusText");
            // Shown at once so the title survives rotation before the service reconnects.
            if (currentTitle != null) setTrackTitle(currentTitle);
            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreating the activity does not
        // start the track again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Only the explicit index can request autoplay here; the play-first request starts out
        // off.
        autoPlayPending = false;

        // When the manager is already loading or expanding, the result arrives by broadcast once
        // onStart has registered the receiver, so no new request is made.
        if (!Audio223104_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio223104_track_types, R.array.Audio223104_track_files);

            if (playlistExpandable)
            {
                needRefresh = true;
                // A one-day maximum age is used normally and 0 when track info is showing or
                // pending.
                loadPlaylist(showingTrackInfo || getTrackInfo ? 0 : DAY_MILLIS);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown right away, without the manager service.
                Playlist.PlaylistBuilder configuration = new Playlist.PlaylistBuilder(this);
                configuration.name = PLAYLIST_NAME;
                Playlist.PlaylistBuilder playlistConfiguration = configuration.fromResources(this, R.array.Audio223104_track_files, R.array.Audio223104_track_titles, R.array.Audio223104_track_descriptions, R.array.Audio223104_track_types);
                playlistConfiguration.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistConfiguration.shuffleMode = getShuffleMode();
                playlistConfiguration.repeatMode = getRepeatMode();
                playlistConfiguration.activityClassName = getClass().getName();
                currentPlaylist = playlistConfiguration.build();

                refreshList();
            }
        }
        else
        {
            // The manager is busy: on a fresh start expandability is worked out here, while after
            // recreation it comes from the saved state.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio223104_track_types, R.array.Audio223104_track_files);
                needRefresh = playlistExpandable;
            }

            // An expansion already in progress shows the refresh indicator, deferred until the
            // menu exists if needed.
            if (Audio223104_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 selects theme colors until onToolbarSwatchReady supplies a swatch.
        applyColors(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * A color of -1 leaves the player bar background as is; the title color is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int titleColor)
    {
        if (color != -1)
        {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(titleColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Creates the track info dialog and the lookup progress dialog; any other ID goes to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // The view is inflated with each dialog creation and kept in trackInfoView so
                // onPrepareDialog and onSaveInstanceState can reach it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both clear the flag, so a closed dialog is not
                                // reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            }

            // An indeterminate spinner shown while a metadata task runs; its preparation, below,
            // starts the task.
            case DIALOG_TRACK_INFO_PROGRESS:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling stops the lookup, clears the pending item and removes the dialog, so
                // the next request creates it again and restarts a lookup.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;

                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });

                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Fills the info dialog from the stored fields and, for the progress dialog, starts the
     * metadata lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // The view is filled only while the flag is set.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    // An empty or null title shows the "no title" text.
                    if (textView != null) textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));

                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section, with its heading and divider, is shown only when its text is
                    // non-empty and otherwise hidden; the same pattern repeats for album, year,
                    // stream stats and description.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll view is looked up only when a description is shown, so
                            // the saved offset is restored only in that case.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll runs after the dialog has laid out its
                                // content.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }

                break;
            }

            case DIALOG_TRACK_INFO_PROGRESS:
            {
                final AudioItem trackItem = pendingItem; // Can be set to null by another thread

                if (trackItem != null)
                {
                    // Live streams fetch stream stats; other tracks read file or asset tags.
                    if (trackItem.type.isLiveStream())
                    {
                        // A stream is fetched only when its URL differs from lastHtml; otherwise
                        // the dialog opens with no stream stats.
                        if (isNewHtml(trackItem.uri))
                        {
                            pendingItem = trackItem;
                            MetadataTask.OnTrackInfoListener streamResultHandler = new Audio223104MetadataListener(this, trackItem);

                            MetadataTask2 streamTask = new MetadataTask2(streamResultHandler);
                            metadataTask = streamTask;
                            streamTask.execute(new String[]{trackItem.uri}); // Stream URL
                        }
                        else
                        {
                            // With the empty marker, showTrackInfo shows only the item title and
                            // description.
                            showTrackInfo(trackItem, TrackInfo2.empty());
                        }
                    }
                    else
                    {
                        // Stored again before the task starts so onSaveInstanceState records the
                        // lookup.
                        pendingItem = trackItem;
                        TrackInfoCallback resultHandler = new Audio223104TrackInfoCallback(this, trackItem);

                        // Asset tracks are opened as file descriptors from the APK's assets; other
                        // URIs are passed to the file task as a path.
                        if (trackItem.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(resultHandler);
                            metadataTask = assetTask;
                            try
                            {
                                String url = trackItem.uri;
                                // A folder is joined in front of the URL, so folder "audio" with
                                // URL "a.mp3" opens "audio/a.mp3".
                                String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                                if (folder != null && !"".equals(folder))
                                {
                                    StringBuilder builder = new StringBuilder();
                                    builder.append(folder);
                                    builder.append('/');
                                    builder.append(url);
                                    url = builder.toString();
                                }

                                // openFd can throw IOException, for example for a missing asset,
                                // which leads to the catch below.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)}); // Path relative to assets
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, the lookup is abandoned and the
                                // item's own title and description are shown. This is posted
                                // because this code is still inside the dialog's own preparation.
                                e.printStackTrace();
                                // Cleared before the post so a later save does not record a lookup
                                // that never started.
                                metadataTask = null;
                                pendingItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Audio223104ShowTrackInfoTask(this, trackItem));
                                }
                            }
                        }
                        else
                        {
                            // The URI is passed as a file path.
                            FileMetadataTask fileTask = new FileMetadataTask(resultHandler);
                            metadataTask = fileTask;
                            fileTask.execute(new String[]{trackItem.uri}); // File path
                        }
                    }
                }
                else // Task was canceled before the progress dialog was dismissed
                {
                    // Removal and its toast are posted so they run after this preparation and
                    // the show that follows it.
                    if (handler != null)
                    {
                        handler.post(new Audio223104UnableTrackInfoTask(this));
                    }
                }

                break;
            }

            default:
            {
                break;
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Checks the submenu entries for the current shuffle and repeat modes before the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null)
            {
                // Any mode other than SEQUENTIAL checks the "on" entry.
                MenuItem selectedMenuItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedMenuItem != null)
                {
                    selectedMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null)
            {
                final int selectedId;

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                // Unknown repeat modes check the "off" entry.
                switch (repeatMode)
                {
                    case ALL_TRACKS:
                    {
                        selectedId = R.id.repeat_mode_all;
                        break;
                    }

                    case ONE_TRACK:
                    {
                        selectedId = R.id.repeat_mode_single;
                        break;
                    }

                    default:
                    {
                        selectedId = R.id.repeat_mode_off;
                        break;
                    }
                }

                MenuItem selectedMenuItem = repeatMenu.findItem(selectedId);
                if (selectedMenuItem != null)
                {
                    selectedMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu, adapts the share and refresh entries, and replays a deferred
     * progress request.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its icon; with the flag off it is removed
        // from the menu.
        if (showShareAction)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when the playlist can be refreshed; otherwise it is removed
        // and refreshItem cleared, so the progress calls do nothing.
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            // A progress request made before the menu existed is started now that refreshItem is
            // set.
            if (startProgress)
            {
                startRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Builds the long-press menu for a row. Every entry stores the row index as its item ID and
     * the action as its group ID, which onContextItemSelected reads back.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) // From PlaylistAdapter
    {
        // Invalid indexes produce an empty menu.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(index))
        {
            AudioItem item = currentPlaylist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // The track info entry is offered only when the row has an item.
                menu.add(CONTEXT_GROUP_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a phone, matching the refusal in setAsSound.
            if (showRingtone && hasPhone())
            {
                menu.add(CONTEXT_GROUP_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (showNotification)
            {
                menu.add(CONTEXT_GROUP_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarm)
            {
                menu.add(CONTEXT_GROUP_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (showShare)
            {
                menu.add(CONTEXT_GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the row index from the item ID and the action from the group ID.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        boolean consume = false;

        // An item ID of -1 cannot be a row, so such items go straight to the superclass.
        int index = menuItem.getItemId();
        if (index != -1)
        {
            consume = true; // Set to false when default case executes the super call

            int groupNum = menuItem.getGroupId();
            switch (groupNum)
            {
                case CONTEXT_GROUP_RINGTONE:
                {
                    // The sound entries are guarded by the same flags that added them.
                    if (showRingtone)
                    {
                        // Setting a sound takes up to three steps: the write-settings screen if
                        // needed, then the storage permission, then setAsSound.
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(PERMISSIONS_REQUEST_RINGTONE, index);
                        }
                        else
                        {
                            // Without write access, the settings screen comes first and
                            // onActivityResult continues with setSoundWithPermission.
                            requestWriteSettings(PERMISSIONS_REQUEST_RINGTONE, index);
                        }
                    }

                    break;
                }

                case CONTEXT_GROUP_NOTIFICATION:
                {
                    if (showNotification)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(PERMISSIONS_REQUEST_NOTIFICATION, index);
                        }
                        else
                        {
                            requestWriteSettings(PERMISSIONS_REQUEST_NOTIFICATION, index);
                        }
                    }

                    break;
                }

                case CONTEXT_GROUP_ALARM:
                {
                    if (showAlarm)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(PERMISSIONS_REQUEST_ALARM, index);
                        }
                        else
                        {
                            requestWriteSettings(PERMISSIONS_REQUEST_ALARM, index);
                        }
                    }

                    break;
                }

                // Shares the track's listening text; an empty text falls back to the app name.
                case CONTEXT_GROUP_SHARE:
                {
                    if (showShare)
                    {
                        Intent sendIntent = null;

                        if (currentPlaylist != null)
                        {
                            AudioItem item = currentPlaylist.getItem(index);
                            if (item != null)
                            {
                                String content = getListeningText(item);
                                // getListeningText returns "" rather than null, so length() is
                                // enough here.
                                if (content.length() == 0)
                                {
                                    content = getString(R.string.listening_to, AppNames.getAppName(this, appIndex));
                                }

                                sendIntent = new Intent("android.intent.action.SEND");
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, content);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null)
                        {
                            startActivity(sendIntent);
                        }
                    }

                    break;
                }

                case CONTEXT_GROUP_TRACK_INFO:
                {
                    if (currentPlaylist != null)
                    {
                        AudioItem item = currentPlaylist.getItem(index);
                        if (item != null)
                        {
                            pendingItem = item; // Set before showing the dialog so its preparation finds it
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }

                    break;
                }

                // Downloads a cacheable, non-live track and has the cache service start playback
                // when done, through a prepared PendingIntent.
                case CONTEXT_GROUP_CACHE_DOWNLOAD_AND_PLAY:
                {
                    if (currentPlaylist != null)
                    {
                        AudioItem item = currentPlaylist.getItem(index);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream())
                        {
                            // Separate request codes keep the play and load PendingIntents
                            // distinct, since PendingIntents with the same request code and equal
                            // intents are reused.
                            final int requestCode = RequestCodes.next();

                            Playlist playlist = currentPlaylist;
                            String title = item.title;
                            Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.audio.action.PLAY", null, this, AudioService.class); // Explicit intent
                            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", index);
                            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
                            if (playlist != null) intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_ID", playlist.id);
                            // The manager prefix and the nested load intent let the service reload
                            // this playlist when it starts from the cache callback.
                            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio223104_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TITLE", title);

                            // The load intent uses the same playlist file as loadPlaylist.
                            Intent loadIntent = Audio223104_PlaylistManager.createLoadIntent(this, Audio223104_PLAYLIST_FILENAME);
                            // Flags 0 mean no update or cancel behaviour is requested for an
                            // existing match.
                            PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

                            if (pendingIntent != null)
                            {
                                // A bound cache is called directly; otherwise the same request
                                // goes out as a DOWNLOAD intent with the autoplay extras.
                                if (audioCache != null)
                                {
                                    audioCache.downloadItem(item.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY_INTENT", pendingIntent);

                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;
                }

                // Download only, with no playback afterwards; cacheable non-live items only.
                case CONTEXT_GROUP_CACHE_DOWNLOAD:
                {
                    if (currentPlaylist != null)
                    {
                        AudioItem item = currentPlaylist.getItem(index);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream())
                        {
                            // Without a bound cache the request goes through startService with
                            // AUTOPLAY false.
                            if (audioCache == null)
                            {
                                Intent downloadIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY", false);

                                startService(downloadIntent);
                            }
                            else
                            {
                                audioCache.download(item.uri);
                            }
                        }
                    }

                    break;
                }

                // Cancelling needs the bound cache; without it nothing happens.
                case CONTEXT_GROUP_CACHE_CANCEL:
                {
                    if (currentPlaylist != null && audioCache != null)
                    {
                        AudioItem item = currentPlaylist.getItem(index);
                        if (item != null)
                        {
                            audioCache.cancelDownload(item.uri);
                        }
                    }

                    break;
                }

                // Both play groups start the row's track through playTrack.
                case CONTEXT_GROUP_PLAY:
                case CONTEXT_GROUP_PLAY_TRACK:
                {
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;
                }

                // Pause and stop act only when this row is the current track of the playlist the
                // service is playing.
                case CONTEXT_GROUP_PLAY_PAUSE:
                {
                    if (audioService != null && currentPlaylist != null)
                    {
                        // isCurrentTrack combines the playlist match with the row being the
                        // current index, so another row of the same playlist is ignored.
                        boolean isCurrentTrack = currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index);
                        if (isCurrentTrack)
                        {
                            audioService.errorCount = 0;
                            audioService.setResumePending(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                            startService(intent);
                        }
                    }

                    break;
                }

                case CONTEXT_GROUP_PLAY_STOP:
                {
                    if (audioService != null && currentPlaylist != null)
                    {
                        boolean isCurrentTrack = currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index);
                        if (isCurrentTrack)
                        {
                            audioService.errorCount = 0;
                            audioService.setResumePending(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                            startService(intent);
                        }
                    }

                    break;
                }

                // Seeks the playing track to 0 and resets the stored cache progress for the row;
                // rows redraw when either happened.
                case CONTEXT_GROUP_PLAY_SEEK_TO_START:
                {
                    if (audioService != null && currentPlaylist != null)
                    {
                        boolean isCurrentTrack = currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index);
                        if (isCurrentTrack)
                        {
                            audioService.errorCount = 0;
                            audioService.setResumePending(false);
                            audioService.seekTo(0);
                        }

                        // The stored progress is reset for any row with a bound cache, even one
                        // that is not playing.
                        if (audioCache != null) audioCache.setItemProgress(currentPlaylist.getItemUri(index), 0);
                        if (isCurrentTrack || audioCache != null)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }

                    break;
                }

                // Deletion goes directly through the bound cache, or through a DELETE intent when
                // it is not bound.
                case CONTEXT_GROUP_CACHE_DELETE:
                {
                    if (currentPlaylist != null)
                    {
                        AudioItem item = currentPlaylist.getItem(index);
                        if (item != null)
                        {
                            if (audioCache == null)
                            {
                                Intent deleteIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                deleteIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", item.uri);

                                startService(deleteIntent);
                            }
                            else
                            {
                                audioCache.deleteItem(item.uri);
                            }
                        }
                    }

                    break;
                }

                // Unknown groups go to the superclass, whose result replaces the earlier true.
                default:
                {
                    consume = super.onContextItemSelected(menuItem);
                }
            }
        }
        else // (index == -1)
        {
            // Items without a row index are left to the superclass.
            consume = super.onContextItemSelected(menuItem);
        }

        return consume;
    }

    /**
     * Handles the toolbar and overflow entries; anything not consumed here goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean consume = false;

        switch (menuItem.getItemId())
        {
            case R.id.share:
            {
                String message = "";

                // While the service is prepared, the share text comes from its now-playing text,
                // even when that service plays another playlist.
                if (audioService != null && audioService.isPrepared())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem playlistItem = audioService.getCurrentItem();
                    if (playlistItem != null)
                    {
                        // Remote tracks add their URI after a space; local ones share only the
                        // text.
                        if (playlistItem.isRemote())
                        {
                            if (message.length() > 0) message += " ";
                            message = message + playlistItem.uri;
                        }
                    }
                }
                else
                {
                    // Without a prepared service the current item of this playlist is described,
                    // when it has one.
                    if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
                    {
                        message = getListeningText(currentPlaylist.getCurrentItem());
                    }
                }

                // Nothing to describe: the app name goes into the listening-to text instead.
                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to, AppNames.getAppName(this, appIndex));
                }

                final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                consume = true;
                break;
            }

            // Saves the scroll first so the expanded list can return to the same row.
            case R.id.refresh:
            {
                saveScroll();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                consume = true;
                break;
            }

            // This entry shows a toast and changes nothing.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consume = true;
                break;
            }

            // The shuffle entries leave consume false, so the superclass also receives them.
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            // The repeat entries act only when a playlist exists.
            case R.id.repeat_mode_off:
            {
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consume = true;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consume = true;
                }

                break;
            }

            case R.id.repeat_mode_all:
            {
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consume = true;
                }

                break;
            }

            // Stop is consumed even without a service.
            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass())); // Explicit intent
                }

                consume = true;
                break;
            }

            default:
            {
                break;
            }
        }

        // Consumed picks return true at once; others ask the superclass.
        return consume || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Finishes the storage-permission step of a "set as sound" request with the index saved in
     * pendingIndex.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code identifies the sound type, while the track index comes from the pending
        // field.
        switch (requestCode)
        {
            case PERMISSIONS_REQUEST_RINGTONE:
            {
                // If the request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingIndex, SOUND_TYPE_RINGTONE);
                }

                break;
            }

            case PERMISSIONS_REQUEST_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingIndex, SOUND_TYPE_NOTIFICATION);
                }

                break;
            }

            case PERMISSIONS_REQUEST_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingIndex, SOUND_TYPE_ALARM);
                }

                break;
            }

            // Unknown request codes go to the superclass, and still clear this activity's pending
            // request below.
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Clear the pending action
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Only the fully mounted state counts; read-only media and other states return false.
     */
    private static boolean isStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Returning from the system write-settings screen: with access now granted and a request
     * pending, the flow continues into the storage-permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Other request codes pass straight to the superclass.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                // Both pending fields must be set, since a cancelled dialog clears them.
                if (pendingType != -1 && pendingIndex != -1)
                {
                    setSoundWithPermission(pendingType, pendingIndex);
                }
            }
            else // Permission was not granted
            {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A row tap plays that track.
     */
    @Override
    public void onItemClick(int index)
    {
        // Negative values, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0) return;
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    // == Constants ==
    private static final String ACTIVITY_TYPE = "Audio";

    /**
     * Cache file names used by cacheConnection: the shared file is selected and this activity's
     * file is merged into it.
     */
    private static final String ACTIVITY_CACHE_FILENAME = "audio_cache.dat";
    private static final String ACTIVITY_MERGE_FILENAME = "Audio223104_cache.dat";
    /**
     * The file that loadPlaylist, savePlaylist and expandPlaylist all pass to the playlist
     * manager.
     */
    private static final String Audio223104_PLAYLIST_FILENAME = "Audio223104_playlist.json";
    /**
     * Name set on every playlist built here.
     */
    private static final String PLAYLIST_NAME = "Audio223104/playlist_16";

    /**
     * IDs given to showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Sound types given to SetRingtoneService and getSoundName; they differ from the request
     * codes, so ALARM is 4 here but 3 as a request code.
     */
    private static final int SOUND_TYPE_RINGTONE = 1;
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 4;

    /**
     * Request codes for the storage permission, also stored in pendingType.
     */
    private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_ALARM = 3;

    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000, used as the maximum playlist age
     * for loads.
     */
    private static final long DAY_MILLIS = 86400000L;

    // Context menu groups
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    /**
     * Group IDs name the context action because the item ID already carries the row index; each
     * value must stay distinct.
     */
    private static final int CONTEXT_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_ALARM = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;

    /**
     * Cache and playback groups handled by onContextItemSelected, kept apart from the lower group
     * numbers.
     */
    private static final int CONTEXT_GROUP_CACHE_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_GROUP_CACHE_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_CACHE_CANCEL = 13;
    private static final int CONTEXT_GROUP_PLAY = 14;
    private static final int CONTEXT_GROUP_PLAY_TRACK = 15;
    private static final int CONTEXT_GROUP_PLAY_PAUSE = 16;
    private static final int CONTEXT_GROUP_PLAY_STOP = 17;
    private static final int CONTEXT_GROUP_PLAY_SEEK_TO_START = 18;
    private static final int CONTEXT_GROUP_CACHE_DELETE = 19;
}
