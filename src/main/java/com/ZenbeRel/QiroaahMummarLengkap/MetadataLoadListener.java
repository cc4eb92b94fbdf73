/*
 * Forwards metadata lookup results for one AudioItem to Audio223091: a result goes to
 * showTrackInfo, and error code -3 or -1 stores the item's uri in lastBadHtml.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

final class MetadataLoadListener implements MetadataTask.OnTrackInfoListener {

	final Audio223091 audio;

	final AudioItem item;

	MetadataLoadListener(Audio223091 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo2) {
		audio.showTrackInfo(item, trackInfo2);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// remember the item's uri for these error codes
		if (errorCode == -3 || errorCode == -1) {
			audio.lastBadHtml = item.uri;
		}
	}
}
