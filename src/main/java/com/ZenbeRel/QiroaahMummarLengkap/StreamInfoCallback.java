package com.ZenbeRel.QiroaahMummarLengkap;

final class StreamInfoCallback implements MetadataTask.OnTrackInfoListener {
	final Audio223087 audio;
	final AudioItem item;

	StreamInfoCallback(Audio223087 activity, AudioItem audioItem) {
		super();
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String html, int status) {
		// Stores the item's uri in lastBadHtml only when status is -3 or -1. All other results are
		// dropped.
		if (status == -3 || status == -1) {
			audio.lastBadHtml = item.uri;
		}
	}
}
