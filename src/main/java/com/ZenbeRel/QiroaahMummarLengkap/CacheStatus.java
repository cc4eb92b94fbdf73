package com.ZenbeRel.QiroaahMummarLengkap;

import android.app.PendingIntent;

/**
 * The audio cache as its clients see it: the entries by key (a track's uri) or by the path of the
 * cached file, and the downloads and deletes of those files. AudioCacheService implements it.
 */
public interface CacheStatus {

	/**
	 * Told the key and the status of each entry that changed.
	 */
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheState status);
	}

	/** True when the cache holds an entry for the key. */
	boolean isItemAvailable(String key);

	/** True when the entry's file has been downloaded. */
	boolean isCached(String key);

	CacheItem getItem(String key);

	/** The full path of the entry's file; a file name is taken as a name in the cache folder. */
	String getItemPath(String key);

	String getItemKey(String keyOrPath);

	String getCacheDirectory();

	void setItemFlag(String key, boolean cached);

	void setItemStatus(String keyOrPath, CacheItem.CacheState status);

	void setItemProgress(String keyOrPath, int percent);

	void setItemProgressAndStatus(String keyOrPath, int percent, CacheItem.CacheState state);

	boolean downloadItem(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean deleteItem(String keyOrPath);
}
