/*
 * Keeps one active audio cache map, named by activeFileName, and coordinates the helper services
 * that download items into it and load and save it as files. Requests arrive as start intents or
 * through the bound CacheStatus methods, and work goes out by intent to FileDownloader,
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater. Their local broadcasts come back to
 * four inner receivers, which update the map and re-broadcast results under this service's own
 * actions. The receivers and request methods share the load, save and queued file names, the
 * pending download set, a foreground counter and the change and save timestamps. Each download
 * started by downloadItem raises the counter and puts the service in the foreground; completion,
 * cancel and error broadcasts for active or pending keys lower it, and at zero the map is saved if
 * it changed and the foreground state ends.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The CacheStatus methods forward each call to the active map and return an empty or false default
 * while the map is null, which is the case after onDestroy.
 */
public class AudioCacheService extends Service implements CacheStatus {

    /**
     * Handles AudioCacheLoader replies. A reply flagged as merge-and-delete folds the loaded map
     * into the active one. Any other reply counts only when its name matches activeFileName (for a
     * load) or loadingFileName (for a cancel, not-found or error), and then loadingFileName is
     * cleared.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        // constructor
        public AudioCacheLoaderReceiver() { }
        // method
        @Override
        public void onReceive(Context context, Intent intent) {
            String fileName;
            String action = intent.getAction();
            if ("com.ZenbeRel.QiroaahMummarLengkap.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // Get the file name
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Replies with a null or empty name are dropped, so neither branch below runs for
                // them.
                if (fileName != null && fileName.length() > 0) {
                    // A merge-and-delete load is recognised only by this extra on the reply,
                    // because mergeAndDeleteFile never sets loadingFileName. When mergeCacheFile
                    // returns false (the name is unregistered or is the active file), nothing is
                    // recorded or broadcast.
                    if (intent.getBooleanExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.MERGE_AND_DELETE",
                            false) == true) {

                        // If here, then this is cache to be merged and deleted.
                        if (mergeCacheFile(fileName) == true) {
                            // Update last change time
                            lastChangeTime = System.currentTimeMillis();
                            // Broadcast loaded!
                            broadcastLoaded(fileName);
                        }

                    } else if (fileName.equals(activeFileName) == true) {

                        // Go through change file
                        switchToFile(fileName, true);
                        // If with queued file
                        if (fileName.equals(queuedFileName)) {
                            // Only a queued name equal to the loaded file is cleared here; a
                            // different queued file stays for the saver receiver to start.
                            queuedFileName = "";
                        }
                        // Update last change time
                        lastChangeTime = System.currentTimeMillis();
                        // Broadcast loaded!
                        broadcastLoaded(fileName);
                        // Cleared only after switchToFile. While loadingFileName still equals
                        // fileName, the loadFile call inside switchToFile (made when no map is
                        // registered under the name) returns without starting a second load of the
                        // same file.
                        loadingFileName = "";

                    }
                }
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Get the file name
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // If it is the file being loaded
                if (fileName != null && fileName.equals(loadingFileName) == true) {

                    // Now broadcast cancelled
                    broadcastCancelled(fileName);
                    // A cancel whose name differs from loadingFileName is ignored; the merge flag
                    // is not checked in this branch.
                    loadingFileName = "";

                }
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // Get the file
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // For a merge-and-delete the missing file is remembered in preferences, so later
                // mergeAndDeleteFile calls for it do nothing. Listeners are not told, because no load they
                // asked for failed.
                if (intent.getBooleanExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.MERGE_AND_DELETE", false)) {

                    // If this is a merge&delete, do not broadcast error actions.
                    // Just mark this file not found in case it looks up again
                    markNotFound(AudioCacheService.this, fileName);

                } else if (fileName != null && fileName.equals(loadingFileName) == true) {

                    // Loading failed, broadcast error
                    broadcastError();
                    // Clearing the marker lets a later loadFile for the same name start again,
                    // since loadFile skips a name equal to loadingFileName.
                    loadingFileName = "";

                }

            } else if ("com.ZenbeRel.QiroaahMummarLengkap.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Get the file
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Errors from a merge-and-delete load are dropped silently. The file is not marked
                // not found, so a later mergeAndDeleteFile may try it again.
                if (intent.getBooleanExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.MERGE_AND_DELETE", false)) {

                    // If this is a merge&delete, do not broadcast error actions.

                } else if (fileName != null && fileName.equals(loadingFileName) == true) {

                    // Loading failed, broadcast error
                    broadcastError();
                    loadingFileName = "";

                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies, acting only on a reply for savingFileName. Each of the
     * three outcomes clears savingFileName and then starts the queued load if one is set. A load
     * waiting on a save therefore runs whether the save succeeded, was cancelled or failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        // constructor
        public AudioCacheSaverReceiver() { }
        // method
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent broadcastIntent;
            String action = intent.getAction();
            if ("com.ZenbeRel.QiroaahMummarLengkap.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Get the file
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // If it is the file being saved
                if (fileName != null && fileName.equals(savingFileName) == true) {

                    // Update last save time
                    lastSaveTime = System.currentTimeMillis();
                    // Now broadcast save
                    broadcastIntent = new Intent();
                    // Listeners get BROADCAST_SAVED with the file name. lastSaveTime, set just
                    // above when this reply arrives, is what hasChangedSinceSave compares against,
                    // so only status changes after this moment mark the map as changed again.
                    broadcastIntent.setAction(BROADCAST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    // Clearing the name lets startSaver accept a new save of the same file, which
                    // it refuses while the name still matches.
                    savingFileName = "";
                    // If there is queued file to be loaded
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // Load the file.
                        loadFile(queuedFileName);
                        // Clear it.
                        queuedFileName = "";
                    }

                }
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Get the file
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // If it is the file being saved
                if (fileName != null && fileName.equals(savingFileName) == true) {

                    // Now broadcast cancelled
                    broadcastCancelled(fileName);
                    // A cancelled save leaves lastSaveTime unchanged, so hasChangedSinceSave still
                    // reports the map as changed and the next saveCurrentIfChanged tries again.
                    savingFileName = "";
                    // If there is queued file to be loaded
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // Load the file.
                        loadFile(queuedFileName);
                        // Clear it.
                        queuedFileName = "";
                    }

                }
            } else if ("com.ZenbeRel.QiroaahMummarLengkap.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Get the file
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // If it is the file being saved
                if (fileName != null && fileName.equals(savingFileName) == true) {

                    // Saving failed, broadcast error
                    broadcastError();
                    // As with a cancel, lastSaveTime is not updated, so the map stays marked as
                    // changed.
                    savingFileName = "";
                    // If there is queued file to be loaded
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // Load the file.
                        loadFile(queuedFileName);
                        // Clear it.
                        queuedFileName = "";
                    }

                }
            }
        }
    }

    /**
     * The service starts AudioCacheUpdater for finished downloads whose cache file is not the
     * active one, and this receiver handles its replies. A reply whose key is in pendingDownloads
     * removes the key and releases one foreground hold. A SAVED reply for a non-pending key is
     * still broadcast as downloaded but releases nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        // constructor
        public AudioCacheUpdaterReceiver() {
        }

        // method
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ZenbeRel.QiroaahMummarLengkap.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                // Extract info
                String key = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.KEY");
                // A missing or empty key ends handling with no broadcast and no change to the
                // foreground count.
                if (key == null || key.length() == 0) {
                    return;
                }
                String path = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PATH");
                // The autoplay PendingIntent is sent before the pending check, so it fires even
                // when the key is not pending; a cancelled PendingIntent is silently ignored.
                if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                    // Autoplay requested
                    PendingIntent pendingIntent = (PendingIntent)intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if (pendingIntent != null) {
                        try {
                            // Just send the PendingIntent requested.
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException ex) {
                        }
                    }
                }
                // A non-pending key returns after its broadcast without touching foregroundCount
                // and without saving.
                if (isPending(key) == false) {
                    // Not pending. Just broadcast the result
                    broadcastDownloaded(key, path);
                    return;
                } else {
                    // Remove from pending downloads
                    pendingDownloads.remove(key);
                    // The set is dropped to null once empty; isPending and addPendingDownload both
                    // handle the null set.
                    if (pendingDownloads.isEmpty() == true) {
                        pendingDownloads = null;
                    }
                }

                // downloaded! broadcasting downloaded
                broadcastDownloaded(key, path);
                // Check for foreground
                foregroundCount--;
                // Clamping keeps the counter from going negative. Example: with one hold and two
                // matching replies the counter goes 1, 0, then -1 and is reset to 0, so a later
                // download's single reply still brings it back to zero.
                if (foregroundCount <= 0) {
                    // Stop removing foreground
                    foregroundCount = 0;
                    saveCurrentIfChanged();
                    // The map is saved, if changed, before leaving the foreground; passing true
                    // also removes the foreground notification.
                    stopForeground(true);
                }

            } else if ("com.ZenbeRel.QiroaahMummarLengkap.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                // Extract info
                String key = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.KEY");
                if (key == null || key.length() == 0) {
                    return;
                }
                // Cancel and error replies for a non-pending key return without any broadcast,
                // unlike SAVED.
                if (isPending(key) == false) {
                    // Not pending. No need to continue
                    return;
                } else {
                    // Remove from pending downloads
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty() == true) {
                            pendingDownloads = null;
                        }
                    }
                }

                // cancelled! release foreground
                foregroundCount--;
                if (foregroundCount <= 0) {
                    // Stop removing foreground
                    foregroundCount = 0;
                    saveCurrentIfChanged();
                    stopForeground(true);
                }

            } else if ("com.ZenbeRel.QiroaahMummarLengkap.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                // Extract info
                String key = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.KEY");
                if (key == null || key.length() == 0) {
                    return;
                }
                if (isPending(key) == false) {
                    // Not pending. No need to continue
                    return;
                } else {
                    // Remove from pending downloads
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty() == true) {
                            pendingDownloads = null;
                        }
                    }
                }

                // The above steps are similar to Cancelled steps.
                foregroundCount--;
                if (foregroundCount <= 0) {
                    // Stop removing foreground
                    foregroundCount = 0;
                    saveCurrentIfChanged();
                    stopForeground(true);
                }

            }

        }

    }

    /**
     * Handles FileDownloader broadcasts. A broadcast is listed when the cache file name it carries
     * equals activeFileName. Unlisted broadcasts are still handled when the active map reports the
     * key as available. The DOWNLOADED forwarding to the updater applies to every unlisted
     * broadcast that has a file name, key and path.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        // constructor
        public FileDownloaderReceiver() { }

        // method
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUDIO_CACHE_FILENAME");
            // downloadItem puts activeFileName into each request, so switching files while a
            // download runs makes that download's later broadcasts unlisted.
            boolean isListed = false;
            if (fileName != null && fileName.equals(activeFileName)) {
                // With filename match
                isListed = true;
            }

            if ("com.ZenbeRel.QiroaahMummarLengkap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                // Extract info
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                // Keys that belong to another cache file are skipped unless the active map reports
                // them available.
                if (key == null || key.length() == 0 || (isListed == false && cache.isAvailable(key) == false)) {
                    return;
                }
                String path = intent.getStringExtra(EXTRA_TO_PATH);
                // Update status and add pending downloads
                cache.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                // pendingDownloads is a set, so a key that downloadItem already added is kept only
                // once.
                addPendingDownload(key);
                // File is downloading. Broadcast the result
                Intent broadcastIntent = new Intent();
                // Listeners are told of the start under this service's own DOWNLOADING action,
                // with the key and the target path.
                broadcastIntent.setAction(BROADCAST_DOWNLOADING);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FROM_URI, key);
                broadcastIntent.putExtra(EXTRA_TO_PATH, path);
                localBroadcastManager.sendBroadcast(broadcastIntent);

            }
            if ("com.ZenbeRel.QiroaahMummarLengkap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                // Extract info
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key == null || key.length() == 0) {
                    return;
                }
                // The map update, autoplay and downloaded broadcast happen only for a listed or
                // available key; the forwarding step further down is decided separately.
                if (isListed == true || cache.isAvailable(key) == true) {

                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    // Download finished, add to map.
                    cache.setFlag(key, true);
                    // download is done
                    cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        // Autoplay requested
                        PendingIntent pendingIntent = (PendingIntent)intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                // Just send the PendingIntent requested.
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }

                    // Whether it is listed or pending
                    boolean wasForegroundActive = isListed || isPending(key);
                    // Remove from pending downloads
                    if (pendingDownloads != null) {
                        // wasForegroundActive was taken just above, before this removal; after the
                        // removal isPending would be false for this key.
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty() == true) {
                            pendingDownloads = null;
                        }
                    }

                    // downloaded! broadcasting downloaded
                    broadcastDownloaded(key, path);
                    // Check for foreground
                    if (wasForegroundActive == true) {
                        // Only a listed or pending download releases a hold. Example: with two
                        // downloads running the counter goes from 2 to 1, and the foreground stays
                        // until the second one finishes.
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            // Stop removing foreground
                            foregroundCount = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }

                }

                // An unlisted completion is handed to AudioCacheUpdater, so the map of the file
                // the download belonged to is updated outside the active map. This happens even
                // when the branch above also handled the key as available.
                if (isListed == false) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    if (fileName != null && fileName.length() > 0 &&
                            key != null && key.length() > 0 &&
                            path != null && path.length() > 0) {

                        // The cache file is not the active one, so update it in the background.
                        // Keep the extras, then add addition ones
                        Intent downIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // All incoming extras are copied first; the file name, key and path
                            // set below then replace any copied values under the same names.
                            downIntent.putExtras(intent.getExtras());
                        }
                        downIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUDIO_CACHE_FILENAME", fileName);
                        downIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.KEY", key);
                        // ContextCompat starts the updater with startForegroundService on Android
                        // 8 and later, and with startService before that.
                        downIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PATH", path);
                        // Start updater
                        ContextCompat.startForegroundService(AudioCacheService.this, downIntent);

                    }
                }

            } else if ("com.ZenbeRel.QiroaahMummarLengkap.FileDownloader.broadcast.PROGRESS".equals(action)) {

                // Extract info
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key == null || key.length() == 0 || (isListed == false && cache.isAvailable(key) == false)) {
                    return;
                }
                // Missing byte extras default to 0, and setProgress(0, 0, false) then shows no
                // progress bar.
                long progressBytes = intent.getLongExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PROGRESS_BYTES", 0l);
                long totalBytes = intent.getLongExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TOTAL_BYTES", 0l);
                String path = intent.getStringExtra(EXTRA_TO_PATH);

                // downloading... update notification with progress and file name
                String displayName = "";
                if (path != null) {
                    displayName = getFileName(path);
                }
                // Example: 300000 of 1200000 bytes gives a bar a quarter full. The builder is
                // shared, so the content text set here stays on it until downloadItem resets it to
                // empty.
                Notification notification = getNotificationBuilder()
                        .setContentText(displayName)
                        .setProgress((int)totalBytes, (int)progressBytes, false)
                        .build();
                // Posting under the id used by startForeground replaces the foreground
                // notification in place.
                notificationManager.notify(R.id.audio_download_notification, notification);

            } else if ("com.ZenbeRel.QiroaahMummarLengkap.FileDownloader.broadcast.CANCELLED".equals(action)) {

                // Extract info
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key == null || key.length() == 0 || (isListed == false && cache.isAvailable(key) == false)) {
                    return;
                }
                // Update status
                cache.setStatus(key, CacheItem.CacheState.CANCELLED);

                // Also, make sure if it is active / pending
                if (isListed == false && isPending(key) == false) {
                    // This is not a list item or pending download. No need to continue
                    return;
                } else {
                    // Remove from pending downloads
                    if (pendingDownloads != null) {
                        // The status was set to CANCELLED before the listed/pending check, so a
                        // key that returned there still shows as cancelled in the map.
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty() == true) {
                            pendingDownloads = null;
                        }
                    }
                }

                // cancelled! release foreground
                foregroundCount--;
                if (foregroundCount <= 0) {
                    // Stop removing foreground
                    foregroundCount = 0;
                    saveCurrentIfChanged();
                    stopForeground(true);
                }

            } else if ("com.ZenbeRel.QiroaahMummarLengkap.FileDownloader.broadcast.ERROR".equals(action)) {

                // Extract info
                final String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key == null || key.length() == 0 || (isListed == false && cache.isAvailable(key) == false)) {
                    return;
                }
                // Update status
                cache.setStatus(key, CacheItem.CacheState.ERROR);
                // Get the message
                String errMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                // Broadcast the error; the message is sent as the file extra
                if (errMessage != null && errMessage.length() > 0) {
                    // The downloader's message is sent in EXTRA_FILE, not in EXTRA_ERROR_MESSAGE
                    // as broadcastErrorMessage does, so listeners read it from the file extra.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ERROR);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILE, errMessage);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    // Without a message, the generic error broadcast is sent instead.
                    broadcastError();
                }

                // Also, make sure if it is active / pending
                if (isListed == false && isPending(key) == false) {
                    // This is not a list item or pending download. No need to continue
                    return;
                } else {
                    // Remove from pending downloads
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty() == true) {
                            pendingDownloads = null;
                        }
                    }
                }

                // error: release foreground
                foregroundCount--;
                if (foregroundCount <= 0) {
                    // Stop removing foreground
                    foregroundCount = 0;
                    saveCurrentIfChanged();
                    stopForeground(true);
                }

            }

        }
    }

    // Use LocalBroadcastManager for local (in-app) broadcasts
    LocalBroadcastManager localBroadcastManager;
    /**
     * Built once by getNotificationBuilder and reused for both the foreground and the progress
     * notifications.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Set in onCreate; used to post progress updates under the foreground notification id.
     */
    private NotificationManager notificationManager;
    // Keys of downloads in progress
    private Set<String> pendingDownloads;
    // Excl merge&delete
    private String loadingFileName;
    /**
     * A file to load once the current save finishes. The saver receiver starts and clears it, and
     * loadFile clears it when it starts that same name.
     */
    private String queuedFileName = "";

    /**
     * Name under which the active map is saved and registered. It is empty until setCurrentFile
     * picks a file, and while it is empty saves of the current map are skipped, because startSaver
     * refuses empty names.
     */
    private String activeFileName = "";

    // Downloading / loading / saving related fields
    private int foregroundCount;
    /**
     * Set on every status change of the active map and after a merge or a load; compared with
     * lastSaveTime to decide whether the map needs saving.
     */
    private long lastChangeTime;
    /**
     * Set only when a matching SAVED reply arrives. Example: a change at 5000 ms with a save at
     * 4000 ms means changed; a save at 6000 ms means not changed.
     */
    private long lastSaveTime;

    /**
     * Name of the save in progress, empty when there is none; startSaver refuses a second save of
     * the same name while it is set.
     */
    private String savingFileName;
    /**
     * The four receivers are created and registered in onCreate, and unregistered and nulled in
     * onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // Downloader
    private FileDownloaderReceiver downloaderReceiver;
    // Client status listener, informed of status changes on the cache map.
    private CacheStatus.StatusListener clientListener;
    // DeleteListener - for AudioCacheMap to inform about files deletion.
    // The result is broadcast as deleted or error.
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        // onDeleteResult - success / failed delete listener
        @Override
        public final void onDeleteResult(String key, String path, boolean success) {
            // A failed delete is broadcast as an error whose file extra is the key and whose
            // message names the path.
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // Cache map
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Each bind returns a new ServiceBinder built around this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up notifications, attaches the status listener to the map and registers the four local
     * receivers. Each registration is guarded by a null check on its receiver, so a receiver that
     * is already registered is not registered again.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // notificationManager
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel id audio_cache must match the one getNotificationBuilder uses; otherwise
        // notifications on Android 8 and later are not shown.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Only for android Oreo and above... create new channel identifier
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }
        // Create fixed items: cache
        if (cache == null || cache == AudioCacheMap.EMPTY) {

            // The cache field initializer already built a map with deleteListener, which is
            // declared above it and so is not null at that point. This line only replaces a null
            // map or the EMPTY map.
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

        }
        // statusListener is declared after the cache field, so it can only be attached here, once
        // all field initializers have run.
        cache.statusListener = statusListener;
        // Register broadcast receiver for Downloader
        if (downloaderReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }

        }
        // Register broadcast receiver for Saver
        if (saverReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFileName = "";
            }

        }
        // Register broadcast receiver for Loader
        if (loaderReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }

        }
        // Register broadcast receiver for Updater
        if (updaterReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.ZenbeRel.QiroaahMummarLengkap.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }

        }
    }

    /**
     * Receivers are unregistered first, so no reply can touch the map while it is being detached
     * below.
     */
    @Override
    public void onDestroy() {

        // Unregister broadcast receiver for Downloader
        if (downloaderReceiver != null) {

            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;

        }
        // Unregister broadcast receiver for Saver
        if (saverReceiver != null) {

            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";

        }
        // Unregister broadcast receiver for Loader
        if (loaderReceiver != null) {

            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";

        }
        // Unregister broadcast receiver for Updater
        if (updaterReceiver != null) {

            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;

        }

        // Save recent state if necessary
        saveCurrentIfChanged();
        // saveCurrentIfChanged runs before the map is dropped. startSaver has already put the map
        // in the static registry under activeFileName, so it can still be found by name after the
        // field is nulled.
        if (cache != null) {

            // No status listener
            cache.statusListener = null;
            // No delete listener
            cache.deleteListener = null;

        }
        // From here on every CacheStatus method returns its empty default, and a delete callback
        // that is still running skips its map update.
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing beyond starting the service,
     * and any other unknown action is ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String fileName;
        String url;
        String action = intent.getAction();
        if (action.equals(ACTION_START) == true) {

            // do nothing

        } else if (action.equals(ACTION_SAVE_CACHE) == true) {

            // Get the file if requested
            fileName = intent.getStringExtra(EXTRA_FILENAME);
            // If no filename, use the current file
            if ((fileName == null || fileName.length() == 0) &&
                    activeFileName != null && activeFileName.length() > 0) {
                // Without a name the active file is used; if both are empty, startSaver below
                // refuses the save.
                fileName = activeFileName;
            }
            // Saving..
            if (intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) == false ||
                    hasChangedSinceSave() == true) {
                // With EXTRA_ONLY_IF_CHANGED set, the save is skipped when lastChangeTime is not
                // later than lastSaveTime.
                saveFile(fileName);
            }

        } else if (action.equals(ACTION_LOAD_CACHE) == true) {

            // Get the file if requested
            fileName = intent.getStringExtra(EXTRA_FILENAME);
            // If no filename, use the current file
            if ((fileName == null || fileName.length() == 0) &&
                    activeFileName != null && activeFileName.length() > 0) {
                fileName = activeFileName;
            }
            // Loading...
            loadFile(fileName);

        } else if (action.equals(ACTION_SET_ITEM) == true) {

            // do nothing

        } else if (action.equals(ACTION_DOWNLOAD) == true) {

            // The overwrite, autoplay and PendingIntent extras are passed straight to
            // downloadItem.
            url = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = (PendingIntent)intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // Downloading...
            downloadItem(url, overwrite, autoplay, autoplayIntent);

        } else if (action.equals(ACTION_DELETE) == true) {

            url = intent.getStringExtra(EXTRA_FROM_URI);
            // Deleting...
            deleteItem(url);

        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);

    }

    /**
     * Returning true makes the system call onRebind when a client binds again after all clients
     * had unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Each call adds one hold and posts the notification as the foreground one; the receivers
     * release holds and call stopForeground when the count reaches zero.
     */
    private void showForegroundNotification(Notification notification) {

        // Count of foreground requests still running
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);

    }

    /**
     * Returns the text after the last forward slash, or after the last backslash if there is no
     * forward slash. Examples: /data/a/b.mp3 gives b.mp3, dir\c.mp3 gives c.mp3, d.mp3 is returned
     * whole, and a trailing slash gives an empty name.
     */
    private static String getFileName(String url) {
        if (url == null) {
            return "";
        }
        String fileName;
        // Get the file name
        int nameStartIndex = url.lastIndexOf('/');
        if (nameStartIndex < 0) {
            nameStartIndex = url.lastIndexOf('\\');
        }
        if (nameStartIndex < 0) {
            fileName = url;
        } else {
            fileName = url.substring(nameStartIndex + 1);
        }
        return fileName;
    }

    /**
     * The registry is static and shared by every instance of the service. A null map removes the
     * entry and a non-null map replaces any map under the same name. Null or empty names are
     * ignored, so no map is ever registered under an empty active file name.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        // The map is created on the first registration; until then findCache returns null.
        if (cacheRegistry == null) {
            // First time initialized as concurrent
            cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cacheRegistry != null) {
            // If the cache given is not null
            if (cache != null) {
                // Add/replace
                cacheRegistry.put(fileName, cache);
            } else {
                // Remove
                cacheRegistry.remove(fileName);
            }
        }
    }
    /**
     * Returns null for a null or empty name, before the first registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap findCache(String fileName) {
        // Returning: if found or null. Anything registered should not be null
        if (fileName == null || fileName.length() <= 0 || cacheRegistry == null) {
            return null;
        }
        // Find on cache registry
        return cacheRegistry.get(fileName);
    }
    /**
     * Reads the flag that markNotFound stores in the private preferences file named by TAG; a
     * missing key reads as false. Example: a file named a is looked up under notfound_a.
     */
    private static boolean isMarkedNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return false;
        }
        SharedPreferences sharedPref = context.getSharedPreferences(
                TAG, context.MODE_PRIVATE);
        if (sharedPref == null) {
            return false;
        }
        return sharedPref.getBoolean(NOTFOUND_PREF_KEY + fileName, false);
    }
    /**
     * Once set, the flag is never cleared in this class, so mergeAndDeleteFile keeps skipping that
     * file name from then on.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        SharedPreferences sharedPref = context.getSharedPreferences(
                TAG, context.MODE_PRIVATE);
        if (sharedPref == null) {
            return;
        }
        // Save as preference
        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
        if (sharedPrefEditor != null) {
            sharedPrefEditor.putBoolean(NOTFOUND_PREF_KEY + fileName, true);
            // apply updates the in-memory preferences at once and writes them to disk in the
            // background.
            sharedPrefEditor.apply();
        }
    }
    /**
     * Starts AudioCacheSaver for one file after registering the map under that name, so the name
     * sent in the intent can be found in the registry. A save of the name already being saved is
     * skipped. A different name replaces savingFileName, and after that only the latest save's
     * reply is acted on.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0 || cache == null ||
                fileName.equals(savingFileName) == true ) {
            return;
        }
        Intent loadIntent = new Intent(this, AudioCacheSaver.class);
        registerCache(fileName, cache);
        loadIntent.putExtra(EXTRA_FILENAME, fileName);
        // Add to save list
        savingFileName = fileName;
        ContextCompat.startForegroundService(this, loadIntent);
    }
    /**
     * Saves the active map under activeFileName only when something has changed since the last
     * completed save.
     */
    private void saveCurrentIfChanged() {
        // This will not affect the queue of loading
        if (hasChangedSinceSave()) {
            long cacheTime = System.currentTimeMillis();
            startSaver(activeFileName, cache);
        }
    }
    /**
     * Saves unconditionally, unlike saveCurrentIfChanged; setCurrentFile calls it before switching
     * to another file.
     */
    private void saveCurrent() {
        // This will not affect the queue of loading
        registerCache(activeFileName, cache);
        saveFile(activeFileName);
    }
    private void saveFile(String fileName) {
        startSaver(fileName, cache);
    }
    /**
     * Tells listeners that a request was served from an existing file, and gives the key and its
     * path.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, key);
        broadcastIntent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    /**
     * The comparison is strict, so equal timestamps count as unchanged.
     */
    private boolean hasChangedSinceSave() {
        return (lastChangeTime > lastSaveTime);
    }
    /**
     * The set is created lazily because it is set back to null whenever it empties.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }
    /**
     * The builder is made once and then reused; callers set the content text on each use, and the
     * builder keeps the last value set.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if (notificationBuilder == null) {

            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        }
        return notificationBuilder;

    }
    /**
     * The size passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    // Merges a loaded cache file into the active cache, then deletes the file
    private boolean mergeCacheFile(String fileName) {
        // Returns false and changes nothing for a null or empty name, for the active file name, or
        // for a name with no registered map.
        if (fileName != null && fileName.length() > 0 &&
            fileName.equals(activeFileName) == false) {

            // Find the cache map
            AudioCacheMap check = findCache(fileName);
            if (check != null) {

                // merge check to the main cache
                if (check != null) {
                    // Initial set
                    check.deleteListener = deleteListener;
                    check.statusListener = statusListener;
                    // The active map's entries are merged into the loaded map, not the other way
                    // round, and the loaded map then replaces the active one; when both are the
                    // same object no merge is done.
                    if (check != cache && cache != null) {
                        // Merging
                        check.mergeFrom(cache);
                    }
                    // Replace main cache
                    cache = check;
                    // The merged map is registered under the active name; this does nothing while
                    // activeFileName is empty.
                    registerCache(activeFileName, cache);
                }

                // Delete the file
                File oldFile = getFileStreamPath(fileName);

                // The path points into the app's private file directory. The delete task's
                // callback is empty, so returning true does not tell whether the file is gone.
                String path = oldFile.getAbsolutePath();
                if (oldFile.exists()) {
                    // This is async tasks. Note the result is unknown, the delete is still in process.
                    FileCheckTask ft = new FileCheckTask(new FileCheckTask.FileCheckListener() {
                        @Override
                        public final void onFileChecked(boolean success) {
                        }
                    });
                    ft.execute(path);
                }

                // Mark not found and remove from list
                markNotFound(this, fileName);
                // Remove from registry
                registerCache(fileName, null);

                // The name is marked not found and removed from the registry before true is
                // returned, so a later mergeAndDeleteFile for it does nothing.
                return true;
            }
        }

        // Could not find the file.
        return false;
    }

    // Makes the given file the active cache, loading it if it is not registered yet
    private void switchToFile(String fileName, boolean forced) {
        // Get from cache registry
        AudioCacheMap check = findCache(fileName);
        // With no registered map, a new empty map is made and registered, and a load of the file
        // is started. When forced, the previous active map's entries are merged into the new map
        // first.
        if (check == null) {
            AudioCacheMap previous = cache;
            // New file, need to load it myself
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            // Initial set
            cache.statusListener = statusListener;
            if (forced && previous != null) {
                // Only merge when forced
                cache.mergeFrom(previous);
            }
            registerCache(fileName, cache);
            // loadFile does nothing when fileName already equals loadingFileName, which is the
            // case when this runs from the loader's LOADED reply.
            loadFile(fileName);
        } else {
            // Registry already exist
            check.deleteListener = deleteListener;
            check.statusListener = statusListener;
            // Example: active map A, and the registry holds map B for the name. Forced, A is
            // merged into B and B becomes active; not forced, B becomes active and A is left as it
            // is.
            if (forced && cache != null && check != cache) {
                // Only merge when forced
                check.mergeFrom(cache);
            }
            // Replace active cache
            cache = check;
        }
        // New active file
        activeFileName = fileName;
    }

    // StatusListener - for AudioCacheMap to inform the status of a key that changed.
    private StatusListener statusListener = new StatusListener() {
        // Every status change in the active map sets lastChangeTime, which marks the map for
        // saving. The change then goes out as a local broadcast with the status name and the key,
        // and to clientListener when one is set.
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status) {

            // It has been changed. Update timestamp.
            lastChangeTime = System.currentTimeMillis();
            // Local broadcast of the status change.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_STATUS_CHANGE);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILE, key);
            localBroadcastManager.sendBroadcast(broadcastIntent);

            if (clientListener != null) {
                clientListener.onStatusChanged(key, status);
            }

        }
    };
    // All the static stuff
    private static final String TAG = "AudioCacheService";
    /**
     * Prefix of the preference keys that mark cache files as not found.
     */
    public static final String NOTFOUND_PREF_KEY = "notfound_";
    /**
     * Actions handled by onStartCommand, then broadcasts sent by this service, then extras shared
     * with the helper services.
     */
    public static final String ACTION_START = "com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DELETE";
    public static final String BROADCAST_STATUS_CHANGE = "com.ZenbeRel.QiroaahMummarLengkap.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_SAVED = "com.ZenbeRel.QiroaahMummarLengkap.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.ZenbeRel.QiroaahMummarLengkap.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_DOWNLOADING = "com.ZenbeRel.QiroaahMummarLengkap.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.ZenbeRel.QiroaahMummarLengkap.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.ZenbeRel.QiroaahMummarLengkap.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_CANCELLED = "com.ZenbeRel.QiroaahMummarLengkap.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.ZenbeRel.QiroaahMummarLengkap.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_DELETED = "com.ZenbeRel.QiroaahMummarLengkap.AudioCache.broadcast.DELETED";
    public static final String EXTRA_STATUS = "com.ZenbeRel.QiroaahMummarLengkap.extra.STATUS";
    public static final String EXTRA_FROM_URI = "com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.ZenbeRel.QiroaahMummarLengkap.extra.TO_PATH";
    public static final String EXTRA_OVERWRITE = "com.ZenbeRel.QiroaahMummarLengkap.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_FILENAME = "com.ZenbeRel.QiroaahMummarLengkap.extra.FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.ZenbeRel.QiroaahMummarLengkap.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_ERROR_MESSAGE = "com.ZenbeRel.QiroaahMummarLengkap.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILE = "com.ZenbeRel.QiroaahMummarLengkap.extra.FILE";

    // Registry of cache maps by file name
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Each item setter forwards to the active map and does nothing while the map is null; the
     * status changes it causes reach statusListener.
     */
    @Override
    public void setItemProgressAndStatus(String keyOrPath, int percent, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setProgressAndStatus(keyOrPath, percent, state);
        }
    }
    @Override
    public void setItemProgress(String keyOrPath, int percent) {
        if (cache != null) {
            cache.setProgress(keyOrPath, percent);
        }
    }
    @Override
    public void setItemStatus(String keyOrPath, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(keyOrPath, status);
        }
    }
    @Override
    public void setItemFlag(String key, boolean cached) {
        if (cache != null) {
            cache.setFlag(key, cached);
        }
    }
    /**
     * Starts one download and returns whether the key is now pending or was served from the cache.
     * A key that is already pending returns true and nothing new is started.
     */
    @Override
    public boolean downloadItem(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        if (isPending(key)) {
            // already pending
            return true;
        }

        // A null map, as after onDestroy, or a null or empty key returns false.
        if (cache == null || key == null || key.length() <= 0) {

            return false;

        } else if (overwrite == false && cache.contains(key)) {

            // With overwrite false, an existing file at the recorded path is reused; if that file
            // is gone, a new download is started below.
            String oldPath = cache.getPath(key);
            if (new File(oldPath).exists() == true) {
                // Found the old item! Mark it ready and broadcast it as already in cache.
                cache.setStatus(key, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(key, oldPath);
                return true;
            }

        }

        // Nothing is queued when the policy forbids downloads.
        if (CachePolicy.isDownloadAllowed() == false) {
            // When downloads are not allowed, false is returned before any status change, so the
            // item keeps its current status.
            return false;
        }

        // Set queued
        cache.setStatus(key, CacheItem.CacheState.QUEUED);
        // Download
        // Make sure if do not exists for location
        new File(cache.getDirectory()).mkdirs();

        // The target is the map's temporary path, which is stored as the item's path before the
        // intent reads it back.
        String tmpPath = cache.getTempPath(key);
        cache.setPath(key, tmpPath);
        // Now start the download
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, cache.getPath(key));
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        // The active file name travels with the request so that FileDownloaderReceiver can tell
        // whether the reply belongs to the active map.
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUDIO_CACHE_FILENAME", activeFileName);
        intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        // The downloader always gets overwrite false; the overwrite argument only decides, above,
        // whether an existing file is reused.
        intent.putExtra(EXTRA_OVERWRITE, false);
        // Do not accept text/html responses.
        ArrayList<String> disType = new ArrayList<>();
        // text/html is sent as the only unacceptable response type.
        disType.add("text/html");
        intent.putStringArrayListExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.UNACCEPTABLE_MIME_TYPES", disType);
        // This is the only function to trigger FOREGROUND notification
        showForegroundNotification(getNotificationBuilder()
                .setContentText("")
                .build());
        // The foreground hold is taken before the downloader starts and the key is added after it,
        // so each call that gets this far raises foregroundCount by exactly one.
        startService(intent);
        // Add to pending downloads
        addPendingDownload(key);
        return true;

    }
    /**
     * Shorthand for a download without overwrite or autoplay.
     */
    public boolean download(String key) {
        return downloadItem(key, false, false, null);
    }
    // Asks FileDownloader to cancel a queued or running download
    public void cancelDownload(String key) {
        if (cache != null && key != null && key.length() > 0) {
            CacheItem.CacheState status = cache.getStatus(key);
            // Only queued or downloading items are sent a cancel; the map status changes only when
            // a CANCELLED broadcast arrives.
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TIMESTAMP",
                        System.currentTimeMillis());
                intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUDIO_CACHE_FILENAME", activeFileName);
                startService(intent);
            }
        }
    }
    /**
     * The null check matters because pendingDownloads is set to null whenever it empties.
     */
    final boolean isPending(String key) {
        // Return if the file is in pending list
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }
    @Override
    public boolean isItemAvailable(String key) {

        if (cache != null) {
            return cache.isAvailable(key);
        }

        return false;

    }
    @Override
    public boolean isCached(String key) {
        if (cache != null) {
            return cache.contains(key);
        }
        return false;
    }
    @Override
    public String getItemPath(String key) {
        if (cache != null) {
            return cache.getPath(key);
        }
        return "";
    }

    @Override
    public CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        // Returns CacheItem.empty() instead of null while there is no map.
        return CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    /**
     * Returns true when the item is known and the delete was accepted, not when the file is gone.
     * When the file existed, the outcome comes later as a DELETED or error broadcast.
     */
    @Override
    public boolean deleteItem(String keyOrPath) {

        if (cache == null || keyOrPath == null || keyOrPath.length() <= 0) {
            return false;
        }

        // The same download policy gate applies to deletes as well.
        if (CachePolicy.isDownloadAllowed() == false) {
            return false;
        }

        if (cache.contains(keyOrPath) == false) {
            // Not in the cache
            return false;
        }

        String key = keyOrPath;
        String path = cache.getPath(key);
        // An item with no recorded path returns true with no change and no broadcast.
        if (path != null && path.length() > 0) {
            if (new File(path).exists() == true) {
                // This is async tasks. Note result is unknown, the delete is still in process.
                FileCheckTask ft = new FileCheckTask(new FileCheckTask.FileCheckListener() {
                    @Override
                    public final void onFileChecked(boolean success) {
                        // This runs when the task finishes, possibly after onDestroy has nulled
                        // the map, so the map is checked before it is updated.
                        if (success) {
                            if (cache != null) {
                                cache.setFlag(key, false);
                                // Set READY to indicate that the file is ready to be downloaded.
                                cache.setStatus(key, CacheItem.CacheState.READY);
                            }
                            broadcastDeleted(key, path);
                        } else {
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                ft.execute(path);
            } else {

                // delete is still successful if could not find file
                cache.setFlag(key, false);
                // A file that is already missing is treated as deleted at once, without a DELETED
                // broadcast.
                cache.setStatus(key, CacheItem.CacheState.READY);

            }
        }

        return true;

    }
    @Override
    public String getItemKey(String keyOrPath) {
        if (cache != null) {
            return cache.getKey(keyOrPath);
        }
        return "";
    }

    // Local broadcasts sent by this service
    void broadcastLoaded(String fileName) {
        // All helpers below send in-app broadcasts with the default category; BROADCAST_LOADED
        // carries the file name.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    void broadcastCancelled(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    /**
     * Carries no error message extra; only an empty file extra is set.
     */
    void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    /**
     * Used for failed deletes, with the item key as the file.
     */
    void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILE, fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    /**
     * Sent for completed downloads and by the updater receiver, with the key and the final path.
     */
    void broadcastDownloaded(String key, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    void broadcastDeleted(String key, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    // loadFile - starts AudioCacheLoader for the given cache file
    void loadFile(String fileName) {
        // Starts AudioCacheLoader unless the name is null, empty or already being loaded. Only one
        // load is tracked: starting another name replaces loadingFileName, and cancel and error
        // replies for the old name then no longer match.
        if (fileName != null && fileName.length() > 0
                && fileName.equals(loadingFileName) == false) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra(EXTRA_FILENAME, fileName);
            // Add to load list
            loadingFileName = fileName;
            startService(loadIntent);
            // Clear queued file if in queue
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    // Loads the given cache file to merge it into the active cache and delete it
    public void mergeAndDeleteFile(String fileName) {
        // Skips an empty name, a name marked not found and the active file. The load is not
        // tracked in loadingFileName; the loader receiver recognises its replies by the flag set
        // below.
        if (fileName.length() > 0 && isMarkedNotFound(this, fileName) == false
                && fileName.equals(activeFileName) == false) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra(EXTRA_FILENAME, fileName);
            loadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.MERGE_AND_DELETE", true);
            startService(loadIntent);
        }
    }

    // setCurrentFile - switches the active cache file, saving the current one first
    public void setCurrentFile(String fileName) {

        if (fileName.length() <= 0) {
            return;
        }
        // Three cases while a map exists: the same name does nothing; with no active name yet, the
        // switch merges, so items set before any file was chosen move into the new map; otherwise
        // the current map is saved first and then replaced without a merge.
        if (cache != null) {
            if (fileName.equals(activeFileName)) {
                // Not changing
                return;
            } else if (activeFileName == null || activeFileName.length() <= 0) {
                // No active file yet: merge into the new one
                switchToFile(fileName, true);
                return;
            }
            // Save first
            saveCurrent();
        }
        // This is also reached when the map is null; the switch then happens without a save.
        switchToFile(fileName, false);

    }

}
