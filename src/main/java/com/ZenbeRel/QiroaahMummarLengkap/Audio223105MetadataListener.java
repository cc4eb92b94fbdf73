package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223105MetadataListener implements MetadataTask.OnTrackInfoListener {

	final Audio223105 outer;
	final AudioItem item;
	
	Audio223105MetadataListener(Audio223105 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 currentTrackInfo) {
		// Forwards the item captured when this listener was created.
		outer.showTrackInfo(item, currentTrackInfo);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Keep the uri of the item that failed for error codes -3 and -1
		if (errorCode == -3
				|| errorCode == -1) {
			// Other error codes are ignored, and lastBadHtml keeps its previous value.
			outer.lastBadHtml = item.uri;
		}
	}
}
