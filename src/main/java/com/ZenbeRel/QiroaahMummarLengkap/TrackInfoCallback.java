package com.ZenbeRel.QiroaahMummarLengkap;

/**
 * Told a file's tags when FileMetadataTask or AssetInfoTask has read them, on the main thread.
 * A file that can't be read gives TrackInfo.empty().
 */
public interface TrackInfoCallback {
	void onTrackInfo(TrackInfo info);
}
