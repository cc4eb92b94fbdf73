package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223145MetadataListener implements MetadataTask.OnTrackInfoListener {
	Audio223145MetadataListener(Audio223145 outer, AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}

	final Audio223145 outer;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo2 metadata) {
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int error) {
		// Only these two error codes keep the item's uri in lastErrorHtml. Any other error is
		// ignored.
		if (error == -3
		 || error == -1) {
			outer.lastErrorHtml = item.uri;
		}
	}
}
