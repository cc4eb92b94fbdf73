package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223090$16 implements MetadataTask2.LoadListener {
	final AudioItem item;
	final Audio223090 audio;

	/**
 * Captures the current AudioItem in an anonymous inner class.
 */
Audio223090$16(Audio223090 audio1, AudioItem item) {
		audio = audio1;
		this.item = item;
		
	}

	@Override
	public void onLoaded(TrackInfo2 info) {
		audio.showTrackInfo(item, info);
	}

	@Override
	public void onStatus(final String html,
			final int httpStatus) {
		
		// Only -3 and -1 store the html; any other status leaves lastBadHtml as it was.
		switch (httpStatus) {
		case -3:
		case -1:
			// keep the response of a failed request
			audio.lastBadHtml = html;
			break;
		default :
			break;
		
		}
	}
}
