/*
 * Passes a metadata task's track info for the stored item on to Audio223094.showTrackInfo.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

final class TrackLoadListener implements MetadataTask.OnTrackInfoListener {

	final AudioItem item;
	final Audio223094 audio;

	TrackLoadListener(Audio223094 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	} // onTrackInfo()

	/**
	 * The html text is not used, and any other code leaves lastBadHtml as it was.
	 */
	@Override
	public final void onError(String html, int code) {
		// Only error types -3 and -1 keep the item's uri
		if (code == -3
			|| code == -1) {
			audio.lastBadHtml = item.uri;
		}
	} // onError()

}
