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
 * Activity class for music player and playlist.
 */
public class Audio223094 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Shared preferences for the activity.
    private static final String PREFS_NAME = "com.ZenbeRel.QiroaahMummarLengkap.AudioActivity";

    // Preference key for the playlist mode (shuffle, sequential).
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    // Preference key for the repeat mode (on, off, one).
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    // The name of the file for the saved playlist.
    private static final String PLAYLIST_FILENAME = "Audio223094_playlist.json";

    // Preference key for the current list position.
    private static final String PREF_LIST_INDEX = "listIndex";

    // Preferences related to the player.
    private static final String PREF_PLAYER_STATE = "playerState";
    /**
     * Both player keys are written by saveListPosition into the activity's own getPreferences
     * file, which is separate from the PREFS_NAME file that holds the shuffle and repeat modes.
     */
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    // Broadcast receiver for the audio service.
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Dispatches on the action of each local broadcast it was registered for in onStart.
         * STATE_CHANGED updates the play and pause buttons, seek bar, time text and blink.
         * POSITION_CHANGED moves the seek bar. NOW_PLAYING_TEXT_CHANGED and ERROR replace the
         * track title.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Get the action that caused the broadcast.
            final String action = intent.getAction();

            // Drops every broadcast unless the service is running a playlist that matches this
            // activity's, so playback of some other list never moves these controls. It also
            // covers the time before the service connects, while audioService is still null.
            if (isCurrentPlaylistActive() == false) {
                return;
            }

            if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED".equals(action)) {
                // Get the new playback state.
                final String stateAsString = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.STATE");
                intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);

                // Enum valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the STATE extra is missing, so the sender must always
                // put a valid PlaybackState name.
                final AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateAsString);
                switch (newState) {
                    // While preparing, the pause button is shown as if playing, the blink stops
                    // and the time goes back to zero, so the old track's position isn't left on
                    // screen during the load.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // A paused player leaves the time text blinking. titleBlinker toggles
                    // currentTimeView on each tick until resetTitleBlink stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    // updatePlaybackUi re-reads duration and position and, while playing, posts
                    // progressUpdater, which then keeps the seek bar moving once a second.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;

                    case Stopped:
                        // onStop clears the seekBar field, so a Stopped broadcast that arrives
                        // before the next updatePlaybackUi has to look the view up again.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTitleBlink();

                        // Clear the track title unless it already shows "no track".
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // Every state change rebinds all rows so each can reflect the new playback state.
                // recyclerView is set in onCreate and is taken to be non-null here.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED".equals(action)) {
                // The position goes straight into the seek bar, whose maximum updatePlaybackUi
                // takes from audioService.getDuration, so the service must report both in the same
                // unit that TimeFormatter formats.
                if (seekBar != null) {
                    // Update seek bar and current time.
                    final int position = intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.NOW_PLAYING_TEXT");
                // An empty or missing title always becomes the no-track string, even when stopped.
                // A non-empty title is blanked only while the service is stopped and the shown
                // status is something other than the no-track string; when the status already
                // reads no-track, the new title replaces it.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                    // Keep the title blank while stopped.
                    title = "";
                }
                setTrackTitle(title);
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do for a track change.
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR".equals(action)) {
                // Show the error message.
                final String message = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.ERROR_MESSAGE");
                // The message goes through setTrackTitle, so it also lands in statusText. A later
                // updatePlaybackUi only overwrites the title when statusText is null or the
                // no-track string, or when trackTitleView was cleared as playTrack does, so
                // otherwise the error stays on screen.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Broadcast receiver for the audio cache service.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {

        }
    }

    // Broadcast receiver for the set ringtone service.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Get the action that caused the broadcast.
            final String action = intent.getAction();

            if ("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Broadcast receiver for the playlist manager service.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's results. For LOADED and EXPANDED the new list is read
         * from Audio223094_PlaylistManager.getCurrentPlaylist rather than from the intent. It is
         * then given the current modes, handed to the service and shown, and for LOADED only it is
         * saved back.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Get the action that caused the broadcast.
            final String action = intent.getAction();

            if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223094.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so matches compares the
                // service's list with the old one. It is true when the service has no list or is
                // running this activity's list, and decides below whether the service is switched
                // to the new list.
                boolean isPlaying = false;
                if (audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
                        isPlaying = true;
                    }
                }

                // The modes come from the saved preferences when they exist and are stamped onto
                // the loaded list, so a reload keeps the user's shuffle and repeat choice rather
                // than the modes stored with the list.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loadedPlaylist = Audio223094_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Must run after the playlist field is replaced, because syncServicePlaylist
                    // compares the service's list against that field with isSame.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Sends the list, now carrying the user's modes, back through the manager. The
                    // EXPANDED branch skips this because expandPlaylist already asks the manager
                    // to save after expanding.
                    savePlaylist();

                    // Hands the new list over again and resets the service's error count. When
                    // audioService is null, isPlaying stayed false, so this dereference never
                    // happens without a service.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updatePlaybackUi();

                    // A list loaded while the service is paused on it gets its blinking time back,
                    // since setPlaylist and updatePlaybackUi don't start the blinker.
                    if (audioService != null && isCurrentPlaylistActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused && titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Run the full playlist expander.
                expandPlaylist();
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223094.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, except that nothing is saved here and the refresh
                // spinner stops even when the manager returned no playlist.
                boolean isPlaying = false;
                if (audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
                        isPlaying = true;
                    }
                }

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist newPlaylist = Audio223094_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                stopRefreshSpinner();
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223094.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // The playlist was saved. Do nothing.
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223094.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra uses the PlaylistManager extra prefix without the activity
                // name. valueOf throws for an unknown name. Only ERROR_EXPANDING stops the
                // spinner, and other statuses leave it as it is.
                final String status = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.STATUS");
                if (status != null) {
                    final PlaylistStatus s = PlaylistStatus.valueOf(status);
                    switch (s) {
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

    // Runnable that updates the seek bar and current time while playing.
    private Runnable progressUpdater = new Runnable() {
        // Runs on the UI thread through seekBar.postDelayed and re-posts itself every 1000 ms only
        // while the service reports playing. The chain therefore ends by itself on pause or stop
        // and is restarted by updatePlaybackUi. Once onStop clears seekBar, the next run posts
        // nothing.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // A position of -1 means the service can't report one, so the time text shows
                    // "0:00" instead of a formatted -1.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        // Show a zero time for an unknown position.
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Only post the next update if we are still playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Service connection for the audio player.
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // The binder is a ServiceBinder whose serviceRef may already hold null, which is why
        // audioService is checked before use. The UI is refreshed first, then the two playlists
        // are reconciled, then any pending auto-play runs, so playTrack sees the reconciled list.
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null) {
                if (isCurrentPlaylistActive()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list or an empty one is given this activity's list, and its
                // resume flag is cleared. A matching list is adopted instead, so the activity
                // shares the service's object and sees its current index and state. A list that
                // doesn't match is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service has no playlist yet: give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setResumePending(false);
                } else {
                    if (playlist.matches(servicePlaylist)) {
                        // The service playlist is the same as ours.
                        // Use the service playlist so that we get the track currently being played.
                        playlist = servicePlaylist;

                        audioService.errorCount = 0;
                        audioService.setResumePending(false);

                        // Now update the list view to show the current track.
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // If we chose a track to play from the list go to it.
                // Otherwise see if we should do auto play.

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;

                    // Make sure auto-play doesn't interfere with this play.
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);

                    // Only do this once.
                    autoPlayPending = false;
                }
            }
            // The indicators are refreshed even when serviceRef held null, because getShuffleMode
            // and getRepeatMode can answer from preferences alone.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    // Service connection for the cache service.
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The shared file "audio_cache.dat" is chosen first, then entries from this activity's
            // own cache file are merged into it. startCacheSync runs only if the playlist already
            // exists; otherwise refreshPlaylistView starts it when the list arrives.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");

            // Transfer items downloaded previously by this same feature.
            cacheService.mergeAndDeleteFile("Audio223094_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Clearing cacheBound lets the next onStart bind again.
            cacheBound = false;
            cacheStatus = null;
        }
    };

    // Task for refreshing the cache state of the playlist items.
    /**
     * Runs a cache sync once both the cache service and the playlist are there, unless one is
     * still running.
     */
    private void startCacheSync() {
        // Called from the cache connection and from refreshPlaylistView, so whichever of service
        // and playlist arrives second triggers the run. A stored task that is still pending or
        // running blocks a new one. onStop cancels and clears it, so the next start can begin
        // afresh.
        if (cacheService != null && playlist != null && (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheTask = new CacheRefreshTask();
            // The task reads the activity's fields from its background thread, so this
            // back-reference must be set before execute.
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * doInBackground runs off the UI thread and returns true when it changed any cache entry;
     * onPostExecute then rebinds the rows on the UI thread. A cancel from onStop is checked before
     * each item, so a stopped activity ends the loop early.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
        Audio223094 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(final Void... params) {
            boolean itemAdapterNeedsUpdate = false;
            // Takes local copies of playlist and service so a field change during the run doesn't
            // switch lists halfway. cacheService is still read through the activity on each use.
            final Playlist playlist = activity.playlist;
            final AudioService audioService = activity.audioService;

            if (playlist == null || activity.cacheService == null) {
                return itemAdapterNeedsUpdate;
            }

            // Both policies are read once per run, so a change made during the run takes effect on
            // the next one.
            final boolean cacheAllowed = CachePolicy.isCachingEnabled();
            final boolean downloadAllowed = CachePolicy.isDownloadAllowed();

            if (audioService != null) {
                // We have an audio service. See if our playlist is the current playlist.
                final boolean ourPlaylistIsCurrent = playlist.matches(
                        audioService.getPlaylist());

                // This will hold the current song or the empty song if our playlist is not current.
                final AudioItem currentItem = ourPlaylistIsCurrent ? audioService.getCurrentItem() : AudioItem.empty();

                final int count = playlist.size();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    final AudioItem audioItem = playlist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }

                    final String uri = audioItem.uri;
                    final boolean currentItemMatches = audioItem.matches(currentItem);

                    // Only items that already have a cache entry are checked. Two cases repair the
                    // entry. A downloaded flag whose file is gone is cleared. A DOWNLOADED status
                    // without the flag is confirmed by setting the flag when the file exists, or
                    // reset to NONE when it doesn't.
                    if (activity.cacheService.isItemAvailable(uri)) {
                        final CacheItem item = activity.cacheService.getItem(uri);
                        if (item.downloaded) {
                            // This item is set to play from cache.
                            // Check whether that is still possible.
                            boolean validCachedSongExists = cacheAllowed && activity.cacheService != null &&
                                    item.fileName != null &&
                                    item.fileName.length() > 0 &&
                                    (new File(activity.cacheService.getItemPath(item.fileName)).exists());
                            if (!validCachedSongExists) {
                                activity.cacheService.setItemFlag(uri, false);
                                itemAdapterNeedsUpdate = true;
                            }
                        } else if (item.status == CacheItem.CacheState.DOWNLOADED) {
                            // This is marked as downloaded but check if that is really true.
                            boolean validCachedSongExists = cacheAllowed && activity.cacheService != null &&
                                    item.fileName != null &&
                                    item.fileName.length() > 0 &&
                                    (new File(activity.cacheService.getItemPath(item.fileName)).exists());
                            if (validCachedSongExists) {
                                activity.cacheService.setItemFlag(uri, true);
                            } else {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                            itemAdapterNeedsUpdate = true;
                        }

                        // state is the status read from the entry fetched above. A queued item is
                        // downloaded only when downloads are allowed and the item is cacheable and
                        // not a live stream.
                        final CacheItem.CacheState state = item.status;
                        if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                            // If the item is queued and we can download then download it.
                            if (audioItem.isCacheable() && audioItem.type.isLiveStream() == false) {
                                activity.cacheService.download(audioItem.uri);
                            }
                        } else if ((state == CacheItem.CacheState.PLAYING ||
                                state == CacheItem.CacheState.STREAMING) &&
                                (ourPlaylistIsCurrent == false || currentItemMatches == false)) {
                            // This is not the playing item, so stop showing it as playing.
                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                            itemAdapterNeedsUpdate = true;
                        }
                    }

                    // The current item's status follows the service: STREAMING or PLAYING while
                    // playing, PAUSED while paused. Any other service state leaves the status
                    // unchanged.
                    if (ourPlaylistIsCurrent && currentItemMatches) {
                        // The item is the current item. Set its state to match the audio service.
                        if (audioService.isPlaying()) {
                            if (audioService.isStreaming()) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                            }
                            itemAdapterNeedsUpdate = true;
                        } else if (audioService.isPaused()) {
                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                            itemAdapterNeedsUpdate = true;
                        }
                    }
                }
            } else {

                // We don't have an audio service. Only check the cached files.

                final int count = playlist.size();
                // Without a service only the file checks run: no queued download starts and no
                // status follows playback.
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    final AudioItem audioItem = playlist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }
                    final String uri = audioItem.uri;
                    if (activity.cacheService.isItemAvailable(uri) == false) {
                        continue;
                    }
                    final CacheItem item = activity.cacheService.getItem(uri);
                    if (item.downloaded) {
                        boolean validCachedSongExists = cacheAllowed && activity.cacheService != null &&
                                item.fileName != null &&
                                item.fileName.length() > 0 &&
                                (new File(activity.cacheService.getItemPath(item.fileName)).exists());
                        if (validCachedSongExists == false) {
                            activity.cacheService.setItemFlag(uri, false);
                            itemAdapterNeedsUpdate = true;
                        }
                    } else if (item.status == CacheItem.CacheState.DOWNLOADED) {
                        boolean validCachedSongExists = cacheAllowed && activity.cacheService != null &&
                                item.fileName != null &&
                                item.fileName.length() > 0 &&
                                (new File(activity.cacheService.getItemPath(item.fileName)).exists());
                        if (validCachedSongExists) {
                            activity.cacheService.setItemFlag(uri, true);
                        } else {
                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                        }

                        itemAdapterNeedsUpdate = true;
                    }
                }
            }

            return itemAdapterNeedsUpdate;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            if (isCancelled()) {
                // Ignore the result.
            } else {
                // Only a run that changed an entry rebinds the rows, so an unchanged cache costs
                // no redraw.
                if (result == true) {
                    // The cache items have been updated so we need to update the adapter.
                    if (activity.recyclerView != null) {
                        final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    // Blinks the current time view while paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    // Data shown in the track info dialog.
    int trackInfoScrollY;
    /**
     * These fields are filled by showTrackInfo and shown by onPrepareDialog for dialog 2.
     * onSaveInstanceState and onCreate carry them across recreation, and trackInfoScrollY restores
     * the description's scroll position.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // The URL of a live stream for which no new metadata is fetched.
    volatile String lastBadHtml;
    /**
     * Set when the resource arrays describe an expandable playlist. It selects the manager path in
     * onCreate and enables saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate and after any auto-play. When set, refreshPlaylistView and
     * onServiceConnected play track 0 once.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;

    // Background color of the music controls.
    private int toolbarColor;

    // The status text displayed as the track title.
    private String statusText;

    // Data for the track info dialog box.
    boolean showingTrackInfo;
    /**
     * showingTrackInfo is true from showTrackInfo until the dialog's OK or cancel. trackInfoView
     * is that dialog's inflated layout, which supplies the field views and the scroll position.
     */
    View trackInfoView;

    /**
     * The item whose info is being fetched and the task fetching it. A non-null pendingItem is
     * saved as a parcelable and, after recreation, forces a playlist load that expires at once in
     * onCreate.
     */
    AudioItem pendingItem;
    MetadataTask pendingTask;

    // Recycler view and layout manager for the playlist.
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Saved item for spinning progress when expanding the playlist.
    private MenuItem refreshItem;
    /**
     * refreshItem is the menu's refresh entry, or null when the menu isn't built or has no refresh
     * entry. progressPending records a spinner request made while refreshItem was null, which
     * onCreateOptionsMenu replays.
     */
    private boolean progressPending;

    private boolean needsRefresh; // set if playlist is expandable for optional refresh action

    // The current play list.
    private Playlist playlist;

    private CacheStatus cacheStatus;

    // Ringtone variables.
    private int pendingRingtoneType = -1;
    /**
     * pendingRingtoneType holds the menu group code 1 to 3, not the sound type, and both fields
     * are -1 when nothing is pending. They carry the request across the permission dialog and the
     * settings screen.
     */
    private int pendingTrackIndex = -1;

    // Player type from the podcast preferences.
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast, so quick repeated toggles replace its text rather than
     * queue new toasts.
     */
    private Toast toast = null;
    private boolean shareAllowed = true;
    private boolean shareInActionBar = true;
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;

    /**
     * Both colors are replaced in applyColorTheme, which onCreate calls. primaryColor keeps this
     * start value only when that method gets -1 and finds no toolbar theme.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;

    // Bound interface to the audio service.
    private AudioService audioService;
    /**
     * bindRequested stops onStart from calling bindService again while a bind is in flight. onStop
     * unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // Bound interface to the cache service.
    private AudioCacheService cacheService;
    private boolean cacheBound;

    // Broadcast receivers.
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheRefreshTask cacheTask;

    // UI items useful to cache.
    private boolean titleBlinkVisible = false;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private static boolean initialized = true;

    /**
     * Created on the thread that builds the activity, so runnables posted to it run on the UI
     * thread. Dialog work from showTrackInfo and onPrepareDialog goes through it.
     */
    private final Handler handler = new Handler();

    /**
     * Holds the value from AppNames.getAppNameResId, set in onCreate only while still -1, and
     * passed to AppNames.getAppName for the fallback share text.
     */
    int defaultColor = -1;

    private int displayRotation = -1;

    // The index of the track to be played when the activity is started.
    private int autoPlayTrack = -1;

    /**
     * Shared by all instances. isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio223094_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // Starts the SetRingtoneService when the correct permission has been granted.
    // This requires WRITE_EXTERNAL_STORAGE permission. If the permission has not
    // been granted then it is requested.
    private void setSoundWithPermission(int ringtoneType, final int trackIndex) {
        // The menu group code 1 to 3 doubles as the permission request code, so
        // onRequestPermissionsResult can tell which sound was wanted; code 3 maps to sound type 4.
        // Pending values are stored first so the dialog and the result callback can use them.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        // Check that we have permission to write files.

        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission. Tell the user we need it and get it.

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == false) {
                // Reached when there is no rationale to show, either on a first request or after
                // the user chose not to be asked again, so the system request goes out at once.
                // Otherwise a confirm dialog explains first, and only OK sends the request.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            } else {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okCancelListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the stored field rather than the parameter, so the request
                                // code matches what onRequestPermissionsResult checks.
                                ActivityCompat.requestPermissions(Audio223094.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, okCancelListener, cancelListener);
            }
        } else {
            // Request codes 1-3 map to sound types 1 (ringtone), 2 (notification) and 4 (alarm).
            switch (ringtoneType) {
                case 1:
                    startSetRingtoneService(trackIndex, 1);
                    break;

                case 2:
                    startSetRingtoneService(trackIndex, 2);
                    break;

                case 3:
                    startSetRingtoneService(trackIndex, 4);
                    break;

                default:
                    break;
            }
            // Permission was already held, so the service has been started and nothing stays
            // pending.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    // Starts a ringtone service for a track.
    private void startSetRingtoneService(int trackIndex, int soundType) {
        // Every refusal is shown as a toast naming the sound type. getSoundTypeName throws for a
        // type other than 1, 2 or 4, so callers must map the menu code first.
        if (isExternalStorageMounted() == false) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Start the ringtone service.

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                AudioItem audioItem = item;

                // A live stream can't be set as a sound.

                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Also can't set ringtone if phone service is not available.

                if (hasPhoneService() == false) {
                    // Only ringtones need phone service. Notification and alarm sounds can still
                    // be set on a device without it.
                    if (soundType == 1) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                // The service gets the item, the playlist folder and the sound type. It replies
                // with broadcasts that SetRingtoneReceiver is registered for.
                Intent setSoundIntent = new Intent(this, SetRingtoneService.class);
                setSoundIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_ITEM", audioItem);
                setSoundIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setSoundIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(setSoundIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    // Asks the playlist manager to load the saved playlist.
    private void loadPlaylist(long maxAgeMsecs) {
        // A max age of 0, which onCreate uses when track info is being restored, makes the saved
        // file count as expired. The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
        // and the latter leads to expandPlaylist.
        Intent intent = new Intent(
                "com.ZenbeRel.QiroaahMummarLengkap.Audio223094.PlaylistManager.action.LOAD",
                null,
                this,
                Audio223094_PlaylistManager.class);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsecs);
        startService(intent);
    }

    // Starts the Audio223094_PlaylistManager to expand the current
    // playlist. Displays a spinning progress icon until
    // the playlist expanded broadcast is received, or
    // an error occurs during expansion.
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.ZenbeRel.QiroaahMummarLengkap.Audio223094.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio223094_PlaylistManager.class);
        // The manager is handed a playlist built from these fields alone. The resource arrays
        // travel in the intent instead. The name is the same one onCreate uses when it builds the
        // playlist from resources.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio223094/playlist_8";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();

        // The playlist reaches the manager through its static slot. It is set before startService,
        // so it is in place when the manager handles the intent.
        Audio223094_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio223094_track_files);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio223094_track_titles);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio223094_track_descriptions);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio223094_track_types);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // With this flag the manager saves the expanded list itself, which is why the
        // PLAYLIST_EXPANDED branch doesn't call savePlaylist.
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stops on PLAYLIST_EXPANDED, on an ERROR_EXPANDING status, or in onStop.
        startRefreshSpinner();
    }

    // Saves the playlist by sending it to the PlaylistManager.
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.ZenbeRel.QiroaahMummarLengkap.Audio223094.PlaylistManager.action.SAVE",
                null,
                this,
                Audio223094_PlaylistManager.class);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist travels through the manager's static slot, not the intent, so it must be
        // set before startService. A null playlist is passed on as null.
        Audio223094_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands a newly loaded playlist to the audio service. If the service holds an older
    // version of it, the track the service is on stays selected in the new playlist.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // prepareComparison is called before isSame and matches. Example: the service is on an
        // item at index 5 of an older list, and the same item sits at 7 in newPlaylist. indexOf,
        // or indexOfUri if that fails, gives 7, and newPlaylist is moved there before the
        // handover.
        if (audioService != null && newPlaylist != null) {
            final Playlist playlistInService = audioService.getPlaylist();
            if (playlistInService != null) {
                Playlist.prepareComparison();
                // By this point every caller has already stored the new playlist in the playlist
                // field, so this check compares the service's playlist with the new one. If they
                // are the same list, only playerState is copied before the handover. If the service
                // playlist is neither that list nor matches the new one, the method returns and
                // the service keeps its own playlist.
                if (playlistInService.isSame(playlist) == false) {
                    if (playlistInService.matches(newPlaylist) == false) {
                        return;
                    }
                    // The service's stored index is trusted only when it isn't -1 and its item is
                    // the same as the service's current item. Otherwise the current item is looked
                    // up in the new list, and having no current item gives -1.
                    int currentTrack = playlistInService.getCurrentIndex();
                    if (currentTrack == -1 || AudioItem.areSame(playlistInService.getItem(currentTrack), audioService.getCurrentItem()) == false) {
                        final AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            currentTrack = newPlaylist.indexOf(currentAudioItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    // An invalid index, such as -1 when the item isn't in the new list, leaves
                    // newPlaylist's own current index unchanged.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // Runs whenever the service already had a list, whether or not it differed. The
                // handover after this block also runs when the service had no list at all.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    // The current time view also blinks while paused.
    private void setCurrentTimeText(String text) {
        // Looked up lazily because some callers run before the view has been cached.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    // Set the track title view and remember the text.
    private void setTrackTitle(String text) {
        // statusText is stored even when the view can't be found, so the no-track checks still see
        // the last text.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // Sends a track to the audio service for playing.
    private void playTrack(int trackIndex) {
        // The index is set first so the list handed to the service already points at the track.
        // The adapter lookup only confirms the index is valid there. Without a service, only the
        // playlist's index changes.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter == null ? null : adapter.getItem(trackIndex);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setResumePending(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Make sure the title updates soon.
                trackTitleView = null;

                // Clearing trackTitleView makes updatePlaybackUi replace the title with the
                // service's now-playing text, even when statusText holds an error. When not yet
                // bound, the play intent doubles as the bind intent, and bindRequested stops
                // onStart from binding again.
                if (serviceBound) {
                    updatePlaybackUi();
                } else {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Looks the seek bar up on every call. With no service, or a service running another list,
     * every control is reset and the rows are rebound. Otherwise a prepared player sets max, title
     * and both times and, while playing, posts progressUpdater; an unprepared one just zeroes the
     * progress.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || isCurrentPlaylistActive() == false) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.isPrepared() == true) {
                // We have a valid duration and current position.
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when the view isn't cached, no status is stored, or
                // the status is the no-track string. This keeps an error from the ERROR broadcast
                // on screen.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getCurrentPosition();
                String currentTimeString;
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    currentTimeString = TimeFormatter.format(currentPosition);
                }
                else {
                    seekBar.setProgress(0);
                    currentTimeString = "0:00";
                }
                setCurrentTimeText(currentTimeString);
                // A duration of -1 shows "0:00" rather than a formatted negative value.
                int totalDuration = audioService.getDuration();
                String totalTimeString;
                if (totalDuration != -1) {
                    totalTimeString = TimeFormatter.format(totalDuration);
                }
                else {
                    totalTimeString = "0:00";
                }
                setTotalTimeText(totalTimeString);
                if (audioService.isPlaying()) {
                    // Playing, so update progress later on.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener replaces the old one on each call. Only user drags seek, so progress
            // set by progressUpdater or a POSITION_CHANGED broadcast never feeds back into seekTo.
            // A drag while another list is active only moves the time text.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isCurrentPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playing look needs both the argument and this list being active. Example: when another
     * list is playing, true still shows the play button. The buttons are found lazily and cached.
     */
    private void updatePlayPauseButtons(boolean showAsPlaying) {
        // Show play and hide pause when not playing.
        // Hide play and show pause when playing.
        if (showAsPlaying && isCurrentPlaylistActive()) {
            // Show the pause button and hide the play button.
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            // The opposite.

            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Types 1, 2 and 4 map to the ringtone, notification and alarm names, and any other value
     * throws IllegalArgumentException. Menu code 3 must therefore become 4 before it reaches here.
     */
    private String getSoundTypeName(int soundType) {
        String typeName = null;
        switch (soundType) {
            case 1:
                typeName = getString(R.string.ringtone);
                break;

            case 2:
                typeName = getString(R.string.notification_sound);
                break;

            case 4:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return typeName;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState()
        );
    }

    /**
     * A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE reports
     * none.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds the title with album, artist and year in brackets, each part only when non-empty, and
     * wraps the result in R.string.listening_to. For title "Intro", album "Live" and artist
     * "Band", the inner text is "Intro (Live, Band)"; with only the artist set it is "Intro
     * (Band)". Link items get the uri appended after a space. Without a title the uri is used
     * alone, and an empty inner text, e.g. from a null item, gives an empty string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            boolean hasAlbum = false;
            boolean hasArtist = false;
            boolean hasYear = false;
            String title = item.title;
            if (title != null && title.length() > 0) {
                nowPlaying = title;
                String album = item.album;
                hasAlbum = album != null && album.length() > 0;
                String artist = item.artist;
                hasArtist = artist != null && artist.length() > 0;
                String year = item.year;
                hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying += " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        String nowPlayingText = nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
        return nowPlayingText;
    }

    /**
     * An argument of -1 means the primary color is derived from the toolbar theme's primary text
     * color; any other value is used as is. The accent is that theme's secondary text color for
     * the primary, or the primary itself when there is no theme. Controls and times take the
     * primary color and the two indicators take the accent; the indicator updates later switch
     * active modes to primary.
     */
    private void applyColorTheme(int colorValue) {
        if (colorValue == -1) {
            final int baseThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // With -1 and no toolbar theme, primaryColor keeps its previous value.
            if (baseThemeId != 0) {
                colorValue = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, baseThemeId));
                primaryColor = colorValue;
            }
        } else {
            primaryColor = colorValue;
        }

        // Derive the accent color from the toolbar theme.
        accentColor = primaryColor;
        final int baseThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (baseThemeId != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, baseThemeId), primaryColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    // Is the current playlist being run by the audio service?
    private boolean isCurrentPlaylistActive() {
        // Uses matches rather than identity, so a different Playlist object counts as active when
        // matches accepts it.
        boolean active = audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
        return active;
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        // The scroll position is read from the live dialog only while it is showing. Otherwise it
        // isn't saved, and onCreate restores 0.
        super.onSaveInstanceState(savedInstanceState);

        // Save all required data so that we can be restored in onCreate.

        if (pendingItem != null) {
            // Only a non-null pendingItem is saved. Its presence on restore forces a fresh
            // playlist load.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // Saved even when null; getString then restores null.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Carrying these over lets the menu, the refresh entry and a pending spinner come back as
        // they were after recreation.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio223094_activity_title);

        // Set up the player control buttons.
        final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the music_controls layout. With NO_ID, the inflated root keeps
        // the id from its own layout.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(ViewStub.NO_ID);
            View musicControls = viewStub.inflate();
            if (musicControls == null) {
                viewStub.setVisibility(View.GONE);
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

        // Set up the shuffle mode and repeat mode indicators.

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Set up the list view.

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is taken to exist from here on, since several methods call getAdapter on it
        // without a null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppNames.getAppNameResId(this);
        }
        boolean restoringTrackInfo = false;
        // restoringTrackInfo is true when the track info dialog was open or a metadata lookup was
        // pending. Either case forces a fresh playlist load below.
        if (savedInstanceState != null) {
            // showingTrackInfo and pendingItem are restored first so the load below can expire the
            // saved playlist.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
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
                // The restored status text is shown at once, before any service broadcast arrives.
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Process the parameters from the intent (if any).

        final Intent i = getIntent();
        // Extras are read only on first creation, so recreation after a rotation doesn't replay
        // the auto-play track.
        if (i != null && savedInstanceState == null) {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable list is loaded with a one-day limit of 1000 * 60
        // * 60 * 24 = 86,400,000 ms, or 0 while track info is shown or being restored. A plain
        // list is built from the resource arrays and shown at once.
        if (Audio223094_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio223094_track_types,
                    R.array.Audio223094_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                long expirationPeriodMsecs = 1000L * 60L * 60L * 24L; // 1 day
                if (showingTrackInfo || restoringTrackInfo) {
                    expirationPeriodMsecs = 0; // always expired.
                }
                loadPlaylist(expirationPeriodMsecs);
            } else {
                // A non-expandable playlist is built straight from the resource arrays, with the
                // same name expandPlaylist uses, and shown without the playlist manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio223094/playlist_8";
                builder = builder.fromResources(
                        this,
                        R.array.Audio223094_track_files,
                        R.array.Audio223094_track_titles,
                        R.array.Audio223094_track_descriptions,
                        R.array.Audio223094_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, its broadcast will bring the list. Expandability is
            // recomputed only on a fresh start, because after recreation the restored flags
            // already hold it.
            if (savedInstanceState == null) {
                // The playlist manager is already loading or expanding a playlist.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio223094_track_types,
                        R.array.Audio223094_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Audio223094_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Display ads.

        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        // The rotation is stored once, at creation.
        final Display display = ((WindowManager) this.getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            int rotation = display.getRotation();
            displayRotation = rotation;
        }

        // -1 picks theme-derived colors. onToolbarSwatchReady may apply a swatch color later.
        applyColorTheme(-1);
    }

    private void showConfirmDialog(
            final String prompt,
            final DialogInterface.OnClickListener listener,
            final DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the which value.
        new AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(
                R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
    }

    @Override
    public void onStart() {
        // The stream preference is re-read on every start. Then both services are bound and the
        // receivers registered, and onStop undoes each of these.
        super.onStart();

        // Get streaming preference.

        streamMode = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service.

        if (serviceBound == false && bindRequested == false) {
            bindRequested = true;
            Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheBound == false) {
            // bindService's result is kept, so a failed bind leaves cacheBound false and is
            // retried on the next start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Add our broadcast listeners.

        if (audioServiceReceiver == null) {
            // Each receiver is created and registered only while its field is null. onStop
            // unregisters and clears it, so each start registers a fresh one.
            final IntentFilter filter = new IntentFilter(
                    "com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.ZenbeRel.QiroaahMummarLengkap.Audio223094.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223094.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223094.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223094.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the service connects, this shows the reset state. onServiceConnected calls it
        // again once audioService is set.
        updatePlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed here. An EXPANDED status starts a new expansion
        // and SAVED reloads with the one-day limit; other statuses leave the list as it is.
        if (playlistExpandable) {
            AdHelper.reset();
            final PlaylistStatus status = Audio223094_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long expirationPeriodMsecs = 1000L * 60L * 60L * 24L; // 1 day
                loadPlaylist(expirationPeriodMsecs);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the scroll position plus the playlist's state and index each time the activity
        // leaves the foreground.
        saveListPosition();
        configChanging = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist so that it can be reloaded.
        if (playlistExpandable && Audio223094_PlaylistManager.isSavingOrExpanding(this) == false) {
            // Saved only for an expandable list and only when the manager isn't already saving or
            // expanding.
            savePlaylist();
        }

        // Cancelling lets doInBackground stop at its next isCancelled check.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // Remove our broadcast listeners.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Remove references to cached views.
        trackTitleView = null;
        // With seekBar null, the next progressUpdater run posts nothing, which ends the
        // once-a-second chain.
        seekBar = null;

        // Remove the spinning progress item.
        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // Cancels a running metadata fetch and stops the blinker before the service reference is
        // dropped.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 comes back from the write-settings screen opened by
        // requestWriteSettingsPermission. The result code isn't consulted; canWriteSettings
        // decides. On success, setSoundWithPermission may still ask for storage permission.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Now we can set a ringtone.
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                // We still can't set a ringtone.
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the menu group codes passed by setSoundWithPermission and map
        // to sound types 1, 2 and 4. The pending values are cleared afterwards in every case,
        // including a denial.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreateContextMenu(
            final ContextMenu menu,
            final int position) {
        // Group ids encode the action and item ids carry the row position, which
        // onContextItemSelected reads back. An invalid position adds nothing. Group 6 shows track
        // info, groups 1 to 3 set sounds and group 4 shares.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only with phone service, matching the refusal in
            // startSetRingtoneService.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        // In these menus the item id is the track index, as set in onCreateContextMenu. An id of -1
        // is left to the superclass.
        int id = item.getItemId();

        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();
        switch (groupId) {
            // Storing pendingItem before showDialog(3) lets onPrepareDialog start the fetch for
            // that item.
            case 6:
                // Show the track info.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 1:
                if (ringtoneAllowed) {
                    // Write-settings access is checked first. Without it,
                    // requestWriteSettingsPermission stores the choice and onActivityResult
                    // resumes it.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                break;

            // The share text is getNowPlayingText for the row's item. When that is empty, the app
            // name is wrapped in the listening-to string instead.
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String nowPlaying = getNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppNames.getAppName(this, defaultColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // The two PendingIntents each get their own request code from RequestCodes.next. The
            // play intent carries the track index, playlist id, manager prefix and title, plus a
            // pending load intent for the saved playlist file, and it becomes the download's
            // auto-play intent. Items that aren't cacheable, or are live streams, are ignored.
            case 11:
                // Download the item and play it when done.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isCacheable() && audioItem.type.isLiveStream() == false) {
                        int requestCode = RequestCodes.next();
                        Playlist autoPlayList = playlist;
                        String trackTitle = audioItem.title;
                        Intent playIntent = new Intent(
                                "com.ZenbeRel.QiroaahMummarLengkap.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
                        if (autoPlayList != null) {
                            playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_ID", autoPlayList.id);
                        }
                        playIntent.putExtra(
                                "com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio223094_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && trackTitle.isEmpty() == false) {
                            playIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio223094_PlaylistManager.createLoadIntent(
                                this,
                                PLAYLIST_FILENAME);
                        playIntent.putExtra(
                                "com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        RequestCodes.next(),
                                        loadIntent,
                                        0));
                        PendingIntent intentToPlayCachedResource =
                                PendingIntent.getService(
                                        this,
                                        requestCode,
                                        playIntent,
                                        0);
                        // With the cache service bound, the download is requested directly.
                        // Otherwise a DOWNLOAD intent with AUTOPLAY set starts the service and
                        // carries the same pending intent.
                        if (intentToPlayCachedResource != null) {
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.uri, false, true, intentToPlayCachedResource);
                            } else {
                                Intent downloadIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY_INTENT", intentToPlayCachedResource);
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

            case 12:
                // Download the item.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isCacheable() && audioItem.type.isLiveStream() == false) {
                        // Same split as group 11: a bound service downloads directly, and
                        // otherwise a DOWNLOAD intent with AUTOPLAY false starts it.
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.download(audioItem.uri);
                        }
                    }
                }
                break;

            case 13:
                // Cancel the download of the item.
                if (playlist != null && cacheService != null) {
                    // Cancelling needs a bound cache service; without one this group does nothing.
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Both groups play the row through playTrack.
            case 14:
            case 15:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop apply only when the service runs this list and the row is its current
            // track. The error count and resume flag are cleared before the intent is sent.
            case 16:
                // Pause the item if it is the current one.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.errorCount = 0;
                    audioService.setResumePending(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                // Stop the item if it is the current one.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.errorCount = 0;
                    audioService.setResumePending(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18:
                // Reset the progress of the item.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the current track the player also seeks to 0. For other rows only the
                    // stored progress resets, which needs the cache service. The rows are rebound
                    // only when something changed.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.errorCount = 0;
                        audioService.setResumePending(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(id), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUri(id), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Delete the downloaded item.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        // With the cache service bound, the item is deleted directly. Otherwise a
                        // DELETE intent starts the service.
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", audioItem.uri);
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

    /**
     * OK opens the system page for this package's write-settings access with request code 50,
     * which onActivityResult answers. Cancel or dismiss clears the pending values.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
        // Store values so that the sound can be set once the permission is granted.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        // Request permission to change settings.

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okCancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ZenbeRel.QiroaahMummarLengkap"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, okCancelListener, cancelListener);
    }

    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }

        final int viewId = view.getId();
        switch (viewId) {
            case R.id.play: {
                if (audioService != null) {
                    // The service gets this activity's list first, so play starts from its current
                    // index. With no playlist, the index sent is 0.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    i.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", trackIndex);
                    i.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
                    startService(i);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }

            case R.id.pause: {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            // When the service runs this list, the service moves to the previous track. Otherwise
            // only the local index moves and the rows rebind, so the next play starts from the new
            // track.
            case R.id.prev:
                if (isCurrentPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    // Move to the previous track.
                    playlist.previous();

                    // Update the UI.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            // Same split as previous, with advance given MANUAL as the reason.
            case R.id.next:
                if (isCurrentPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    // Move to the next track.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    // Update the UI.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
                // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Taps cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    // Called when the user selects a row from the list view: play the track.
    @Override
    public void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: {
                final LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        showingTrackInfo = false;
                    }
                };

                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };

                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setOnCancelListener(cancelListener)
                        .create();
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the task and clears the pending item, and removeDialog discards
                // the managed dialog. With no task pending, the dialog just closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is filled only while showingTrackInfo is set. Each optional field hides its
        // heading, line and text when empty, so only the fields that were found are shown.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv;

                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View label;
                    View line;

                    label = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    label = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    label = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    label = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    label = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout. It restores
                            // trackInfoScrollY only when there is a description.
                            final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                scroller.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3: {
                final AudioItem item = pendingItem;
                // With no pending item, the dialog is removed on the next handler pass instead of
                // during its own preparation, with a toast that no info came.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                    break;
                }
                // A live stream whose URL equals lastBadHtml skips the network and shows basic
                // info through TrackInfo2.empty(); other streams start MetadataTask2 on the URL.
                // Assets are opened under the playlist folder and read by AssetInfoTask, and
                // anything else goes to FileMetadataTask.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri) == false) {
                        showTrackInfo(item, TrackInfo2.empty());
                        break;
                    }
                    pendingItem = item;
                    TrackLoadListener listener = new TrackLoadListener(this, item);
                    MetadataTask2 streamTask = new MetadataTask2(listener);
                    pendingTask = streamTask;
                    streamTask.execute(new String[]{item.uri});
                } else {
                    pendingItem = item;
                    TrackInfoDialogCallback listener = new TrackInfoDialogCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        pendingTask = assetTask;

                        // Execute the task to get the metadata.

                        try {
                            // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3". A null
                            // or empty folder keeps the uri alone.
                            String uriString = item.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && "".equals(audioFolder) == false) {
                                uriString = audioFolder + "/" + uriString;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uriString)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // If the asset can't be opened, pending state is cleared at once and
                            // the item's own title and description are shown through the handler.
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        FileMetadataTask fileTask = new FileMetadataTask(listener);
                        pendingTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
                break;
            }

            default:
                break;
        }

    }

    /**
     * Compares against lastBadHtml, which is saved and restored under "LastBad7Html". Example:
     * with lastBadHtml "x", the URL "y" is new and "x" is not. A null URL is never new.
     */
    private boolean isNewHtml(String url) {
        boolean newHtml = false;
        if (url != null && url.equals(lastBadHtml) == false) {
            newHtml = true;
        }
        return newHtml;
    }

    /**
     * Clears the pending task and item at once. Then, on the handler, it removes the progress
     * dialog, fills the info fields and shows dialog 2. Artist, album and year are always blank
     * here, the description comes from the item, and the scroll starts at the top.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // TrackInfo2.empty() is compared by reference, so only that instance counts as
                    // having no metadata.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        // Example: item title "Radio" and song title "News" give "Radio", two line
                        // separators, then "News".
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle += lineSeparator + lineSeparator + trackInfo.getSongTitle();
                        }
                        // A non-zero streamStatus picks the online text. The listener counts and
                        // the bitrate follow, one per line.
                        int stringId = trackInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        trackInfoShoutcast =
                                getString(stringId) + lineSeparator +
                                getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)) + lineSeparator +
                                getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)) + lineSeparator +
                                getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // Initialize the options menu.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share shows in the action bar when shareInActionBar is set; otherwise its item is
        // removed.
        if (shareInActionBar) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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

        // Keep the refresh item only if the playlist can be refreshed.

        if (needsRefresh) {
            // The refresh entry is kept only when needsRefresh is set. A spinner requested before
            // the menu existed is started now.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // Handles menu choices from the options menu (see onCreateOptionsMenu).
    // These include choices from submenus.
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // The list position is saved before the expansion replaces the list, so
                // restoreListPosition can scroll back to it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.share:
                String nowPlaying = "";
                // The service's text is used whenever it is prepared, whichever list it runs, and
                // a remote item's uri is appended. Otherwise the playlist's current item is
                // described. An empty result falls back to the app name.
                if (audioService != null && audioService.isPrepared() == true) {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (title.equals(getString(R.string.no_track)) == false) {
                            nowPlaying = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppNames.getAppName(this, defaultColor));
                }

                // Create the intent.

                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                // Start the activity.

                startActivity(shareIntent);

                handled = true;
                break;

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on:
                // Leaves handled false, so the superclass also sees the selection.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat options apply only when there is a playlist.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;


            case R.id.stop:
                // Stop counts as handled even without a service.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                break;
        }

        if (handled == false) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Set shuffle mode checkbox
        final MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            final SubMenu submenu = shuffleModeMenu.getSubMenu();
            if (submenu != null) {
                // Checks the submenu entries that match the current modes. Any repeat mode other
                // than ONE_TRACK and ALL_TRACKS checks the off entry.
                final int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;

                MenuItem modeMenu = submenu.findItem(id);
                if (modeMenu != null) {
                    modeMenu.setChecked(true);
                }
            }
        }

        final MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            final SubMenu submenu = repeatModeMenu.getSubMenu();
            if (submenu != null) {
                final Playlist.RepeatMode mode = getRepeatMode();
                final int id;
                switch (mode) {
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

                MenuItem modeMenu = submenu.findItem(id);
                if (modeMenu != null) {
                    modeMenu.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The adapter is created once, with this activity as context and both listeners, and
     * afterwards only gets the new playlist. After the scroll is restored and a cache sync
     * started, pending auto-play runs only when the service is stopped or paused on another list,
     * so current playback is never interrupted.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio223094));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        startCacheSync();

        if (playlist != null && audioService != null) {
            // Example: AutoPlayTrack=2 while the service plays another list leaves that playback
            // alone. The field is reset to -1 either way, so the request isn't retried.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && samePlaylist == false)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && samePlaylist == false)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, this returns early and skips the reset below.
                return;
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioPrefs() {
        SharedPreferences audioPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        return audioPrefs;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The saved preference wins. Since getSavedRepeatMode falls back to OFF whenever the
        // preferences exist, the playlist and service fallbacks apply only when getAudioPrefs
        // returns null.
        Playlist.RepeatMode repeat = getSavedRepeatMode();
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode, with SEQUENTIAL as the stored default.
        Playlist.ShuffleMode shuffle = getSavedShuffleMode();
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences settings = getAudioPrefs();
        if (settings != null) {
            final String shuffleModeStr = settings.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws if the stored string isn't a ShuffleMode name.
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
        }
        return shuffleMode;
    }

    private void setShuffleMode(
            Playlist.ShuffleMode shuffleMode,
            String message) {
        // The activity's list and the service's list may be the same object after
        // onServiceConnected adopts it, and each is set separately. The choice is then stored with
        // commit, which writes synchronously. Menu choices pass a null message and show no toast.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Skipped when sameTracks reports the service playlist already in this playlist's
            // order, so the two aren't shuffled apart.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || servicePlaylist.sameTracks(playlist) == false)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        final SharedPreferences settings = getAudioPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            // SHUFFLE keeps its current drawable and takes the primary color. Every other mode
            // shows the shuffle drawable in the accent color.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getAudioPrefs();
        if (settings != null) {
            String repeatModeStr = settings.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
        }

        return repeatMode;
    }

    private void setRepeatMode(
            Playlist.RepeatMode repeatMode,
            String message) {
        // The service, the playlist, the indicator and the stored preference are updated in that
        // order. A null message shows no toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        final SharedPreferences settings = getAudioPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // ONE_TRACK gets the repeat-one drawable in the primary color, ALL_TRACKS gets the
            // repeat drawable in primary, and OFF gets the repeat drawable in the accent.
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Save the current list position and player state to the activity preferences
    // so that they can be restored when the list is shown again.
    private void saveListPosition() {
        if (layoutManager != null) {
            // Uses the first fully visible row, and stores 0 when there is none (NO_POSITION). The
            // value goes into getPreferences, the activity's own file, not PREFS_NAME. playerState
            // must be non-null for name().
            int itemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemPosition == RecyclerView.NO_POSITION) {
                itemPosition = 0;
            }
            // Now save the list position.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, itemPosition);

                    // Save the player state and current track.

                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Scrolls to the saved row, or to row 0 when none was saved.
            int itemPosition = preferences.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(itemPosition);
            }
        }
    }

    private boolean canWriteSettings() {
        // API 23 and later need Settings.System.canWrite; earlier versions always allow it.
        boolean can = Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
        return can;
    }

    private void startRefreshSpinner() {
        // Example: a refresh requested before onCreateOptionsMenu finds refreshItem null and sets
        // progressPending, which onCreateOptionsMenu replays. When the item is present, the action
        // view expands and the flag clears.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
        progressPending = refreshItem == null;
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    private void resetTitleBlink() {
        // Does nothing until currentTimeView has been looked up.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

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

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A color of -1 means there is no swatch, and the control background stays as it is. The
        // text color is applied either way, and -1 there picks theme-derived colors.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
