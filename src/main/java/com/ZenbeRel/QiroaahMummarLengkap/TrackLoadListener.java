package com.ZenbeRel.QiroaahMummarLengkap;

/**
 * Passes metadata results for one AudioItem back to Audio223094.
 */
final class TrackLoadListener implements MetadataTask.OnTrackInfoListener {

	final AudioItem item;
	final Audio223094 Audio223094;

	TrackLoadListener(Audio223094 Audio223094, AudioItem item) {
		this.Audio223094 = Audio223094;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		Audio223094.showTrackInfo(item, trackInfo);
	} // onTrackInfo()

	@Override
	public final void onError(String html, int metadataType) {
		// Only error types -3 and -1 keep the item's uri
		if (metadataType == -3
			|| metadataType == -1) {
			// Any other error type leaves lastBadHtml as it was.
			Audio223094.lastBadHtml = item.uri;
		}
	} // onError()

}
