package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223104MetadataListener implements MetadataTask.OnTrackInfoListener {
	Audio223104MetadataListener(Audio223104 activity, AudioItem audioItem) {
		item = audioItem;
		owner = activity;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 record the item's URL; other error codes are ignored.
		if (code == -3 || code == -1) {
			owner.lastHtml = item.uri;
		}
	}

	final Audio223104 owner;
	final AudioItem item;
}
