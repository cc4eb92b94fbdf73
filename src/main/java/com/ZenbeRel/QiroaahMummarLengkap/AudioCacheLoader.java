package com.ZenbeRel.QiroaahMummarLengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Loads the cache file named by EXTRA_FILENAME from the app's files into an AudioCacheMap and
 * registers that map with AudioCacheService under the file's name. Broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR with the file name and the MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String result;
		File file = getFileStreamPath(fileName);
		if (!file.exists()) {
			result = "FILE_NOT_FOUND";
		} else {
			try {
				AudioCacheService.registerCache(fileName, AudioCacheMap.load(file));
				result = "LOADED";
			} catch (IOException ex) {
				result = "ERROR";
			}
		}
		Intent broadcastIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCacheLoader.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		broadcastIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
