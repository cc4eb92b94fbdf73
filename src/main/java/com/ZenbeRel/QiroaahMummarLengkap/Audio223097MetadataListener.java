package com.ZenbeRel.QiroaahMummarLengkap;

/**
 * Forwards loaded track info to the Audio223097 instance. On failure, only result codes -3 and -1
 * store the HTML in lastBadHtml.
 */
final class Audio223097MetadataListener implements MetadataTask2.LoadListener {
	final Audio223097 audio;
	/**
	 * 	The AudioItem whose track info is being loaded.
	 */
	final AudioItem item;

	Audio223097MetadataListener(
		final Audio223097 outerAudio,
		final AudioItem item
	) {
		audio = outerAudio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 trackInfo) {
		audio.handleTrackInfo(
			item,
			trackInfo
		);
	}

	@Override
	public final void onFailed(
		final String html,
		final int whichClass
	) {
		//  Only these result codes keep the received HTML.
		if (
			(whichClass == -3)
			|| (whichClass == -1)
		) {
			audio.lastBadHtml = html;
		}
	}
} // end class Audio223097MetadataListener
