package com.ZenbeRel.QiroaahMummarLengkap;

import android.os.Environment;

/**
 * When the audio cache may be used. Its folder is on external storage: cached files can be played
 * while that storage is mounted, and files can be downloaded or deleted only while it is mounted
 * writable.
 */
public final class CachePolicy {

	private CachePolicy() {
	}

	public static boolean isCachingEnabled() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	public static boolean isDownloadAllowed() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Whether queued items start downloading on their own. The app has no setting for it, so they
	 * do whenever downloads are allowed.
	 */
	public static boolean isAutoDownloadEnabled() {
		return isDownloadAllowed();
	}
}
