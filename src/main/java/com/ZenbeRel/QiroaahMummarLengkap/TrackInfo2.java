package com.ZenbeRel.QiroaahMummarLengkap;

/**
 * A live stream's status, as MetadataTask2 reads it from the stream server's status page (the
 * Shoutcast 7.html line). streamStatus is 0 while the stream is offline.
 */
public class TrackInfo2 {

	private static final TrackInfo2 EMPTY = new TrackInfo2(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	public final int streamStatus;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	private final String songTitle;

	TrackInfo2(int currentListeners, int streamStatus, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.streamStatus = streamStatus;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/**
	 * The song now playing, or an empty string when the server names none.
	 */
	public String getSongTitle() {
		return songTitle;
	}

	/**
	 * What a lookup hands on when the status page gave nothing; callers compare against this
	 * instance.
	 */
	public static TrackInfo2 empty() {
		return EMPTY;
	}
}
