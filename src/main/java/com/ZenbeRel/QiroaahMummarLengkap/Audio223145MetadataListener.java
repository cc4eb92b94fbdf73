package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223145MetadataListener implements MetadataTask.OnTrackInfoListener {
	Audio223145MetadataListener(Audio223145 this$0, AudioItem item) {
		super();
		this.this$0 = this$0;
		this.item = item;
	}

	final Audio223145 this$0;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo2 metadata) {
		this$0.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String errorInfo, int error) {
		// Only these two error codes keep the item's uri in lastErrorHtml. Any other error is
		// ignored.
		if (error == -3
		 || error == -1) {
			this$0.lastErrorHtml = item.uri;
		}
	}
}
