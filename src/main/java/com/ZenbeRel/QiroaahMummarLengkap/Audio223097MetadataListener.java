package com.ZenbeRel.QiroaahMummarLengkap;

/**
 * Forwards loaded track info to the Audio223097 instance. On failure, only result codes -3 and -1
 * store the item's URI in lastHtml.
 */
final class Audio223097MetadataListener implements MetadataTask.OnTrackInfoListener {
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
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		audio.showTrackInfo(
			item,
			trackInfo
		);
	}

	@Override
	public final void onError(
		final String html,
		final int code
	) {
		//  Only these result codes keep the item's URI.
		if (
			(code == -3)
			|| (code == -1)
		) {
			audio.lastHtml = item.uri;
		}
	}
} // end class Audio223097MetadataListener
