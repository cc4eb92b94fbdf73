package com.ZenbeRel.QiroaahMummarLengkap;

import android.media.MediaMetadataRetriever;

/**
 * A file's tags, as FileMetadataTask and AssetInfoTask read them for the track info dialog. A tag
 * the file doesn't hold is an empty string, never null.
 */
public class TrackInfo {

	private static final TrackInfo EMPTY = new TrackInfo();

	public final String title;
	public final String artist;
	public final String album;
	public final String year;
	public final String genre;

	private TrackInfo() {
		title = "";
		artist = "";
		album = "";
		year = "";
		genre = "";
	}

	/**
	 * Reads the tags of the file that retriever was set to.
	 */
	TrackInfo(MediaMetadataRetriever retriever) {
		title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		return value != null ? value : "";
	}

	/**
	 * What a lookup hands on when the file can't be read; callers compare against this instance.
	 */
	public static TrackInfo empty() {
		return EMPTY;
	}
}
