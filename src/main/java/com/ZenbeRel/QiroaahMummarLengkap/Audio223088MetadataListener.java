package com.ZenbeRel.QiroaahMummarLengkap;

import com.ZenbeRel.QiroaahMummarLengkap.MetadataTask.OnTrackInfoListener;

final class Audio223088MetadataListener implements OnTrackInfoListener {
	final Audio223088 owner;

	final AudioItem item;

	Audio223088MetadataListener(Audio223088 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 keep the item's uri in lastBadHtml; all other codes are ignored.
		if ((code == -3) || (code == -1))
			owner.lastBadHtml = this.item.uri;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 info) {
		owner.showTrackInfo(this.item, info);
	}
}
