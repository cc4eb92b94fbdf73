package com.ZenbeRel.QiroaahMummarLengkap;

final class StreamInfoCallback implements MetadataTask.OnTrackInfoListener {
	final Audio223087 audio;
	final AudioItem val$item;

	StreamInfoCallback(Audio223087 par1AudioList, AudioItem par2AudioItem) {
		super();
		audio = par1AudioList;
		val$item = par2AudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		audio.showTrackInfo(val$item, trackInfo);
	}

	@Override
	public final void onError(String result, int status) {
		// Stores the item's uri in lastBadHtml only when status is -3 or -1. All other results are
		// dropped.
		if (status == -3 || status == -1) {
			audio.lastBadHtml = val$item.uri;
		}
	}
}
