package com.ZenbeRel.QiroaahMummarLengkap;

/**
 * One entry of the audio cache, kept by AudioCacheMap under its key (a track's uri): what the cache
 * and the player are doing with the item, whether its file has been downloaded, that file's name in
 * the cache folder and how far the item was played.
 */
public class CacheItem {

	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public CacheState status = CacheState.NONE;
	public boolean downloaded;
	/** The file's name in the cache folder, or its full path when it lies elsewhere; empty for none. */
	public String fileName = "";
	/** How far the item was played, in percent. */
	public int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
