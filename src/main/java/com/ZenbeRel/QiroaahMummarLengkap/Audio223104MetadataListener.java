package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223104MetadataListener implements MetadataTask.OnTrackInfoListener {
	Audio223104MetadataListener(Audio223104 audio223104, AudioItem audioItem) {
		__audioItem = audioItem;
		__audio223104 = audio223104;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 metadata) {
		__audio223104.showTrackInfo(__audioItem, metadata);
	}

	@Override
	public final void onError(String packageName, int resId) {
		// Only codes -3 and -1 record the item's URL; other error codes are ignored.
		if (resId == -3 || resId == -1) {
			__audio223104.lastHtml = __audioItem.uri;
		}
	}

	final Audio223104 __audio223104;
	final AudioItem __audioItem;
}
