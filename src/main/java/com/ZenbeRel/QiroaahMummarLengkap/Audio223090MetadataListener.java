package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223090MetadataListener implements MetadataTask.OnTrackInfoListener {
	final AudioItem item;
	final Audio223090 audio;

	/**
 * Captures the current AudioItem in an anonymous inner class.
 */
Audio223090MetadataListener(Audio223090 activity, AudioItem item) {
		audio = activity;
		this.item = item;
		
	}

	@Override
	public void onTrackInfo(TrackInfo2 info) {
		audio.showTrackInfo(item, info);
	}

	@Override
	public void onError(final String html,
			final int code) {
		
		// Only -3 and -1 store the item's uri; any other status leaves lastBadHtml as it was.
		switch (code) {
		case -3:
		case -1:
			// keep the uri of a failed request
			audio.lastBadHtml = item.uri;
			break;
		default :
			break;
		
		}
	}
}
