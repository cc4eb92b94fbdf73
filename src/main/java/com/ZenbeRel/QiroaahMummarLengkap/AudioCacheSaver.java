package com.ZenbeRel.QiroaahMummarLengkap;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered with AudioCacheService under the name in EXTRA_FILENAME to
 * the app's file of that name. Broadcasts SAVED, CANCELLED (nothing registered under the name) or
 * ERROR with the file name. Runs in the foreground, as AudioCacheService starts it.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_save_notification, getForegroundNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap cache = AudioCacheService.findCache(fileName);
		String result = "CANCELLED";
		if (cache != null) {
			try {
				cache.save(getFileStreamPath(fileName));
				result = "SAVED";
			} catch (IOException ex) {
				result = "ERROR";
			}
		}
		Intent broadcastIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCacheSaver.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}

	/**
	 * A quiet notification on AudioCacheService's channel, for the services that write cache files.
	 */
	static Notification getForegroundNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setSmallIcon(android.R.drawable.ic_menu_save)
				.setCategory(Notification.CATEGORY_SERVICE)
				.setOngoing(true)
				.setShowWhen(false)
				.build();
	}
}
