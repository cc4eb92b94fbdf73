package com.ZenbeRel.QiroaahMummarLengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks a finished download (EXTRA KEY, PATH) in a cache file other than the active
 * one (AUDIO_CACHE_FILENAME), in its registered map or else in the file itself, and saves the file.
 * Broadcasts SAVED, CANCELLED (no such cache) or ERROR with the extras it was given. Runs in the
 * foreground, as AudioCacheService starts it.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.getForegroundNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.KEY");
		File file = getFileStreamPath(fileName);
		AudioCacheMap cache = AudioCacheService.findCache(fileName);
		String result = "CANCELLED";
		try {
			if (cache == null && file.exists()) {
				cache = AudioCacheMap.load(file);
			}
			if (cache != null) {
				cache.setPath(key, intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PATH"));
				cache.setFlag(key, true);
				cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
				cache.save(file);
				result = "SAVED";
			}
		} catch (IOException ex) {
			result = "ERROR";
		}
		Intent broadcastIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCacheUpdater.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
