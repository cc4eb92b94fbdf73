package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223104$16 implements MetadataTask2.LoadListener {
	Audio223104$16(Audio223104 audio223104, AudioItem audioItem) {
		__audioItem = audioItem;
		__audio223104 = audio223104;
	}

	@Override
	public final void onMetadataLoaded(TrackInfo2 metadata) {
		Audio223104.access$3300(__audio223104, __audioItem, metadata);
	}

	@Override
	public final void onError(String packageName, int resId) {
		// Only codes -3 and -1 record a message; other error codes are ignored.
		if (resId == -3 || resId == -1) {
			__audio223104.errorMessage = packageName;
		}
	}

	final Audio223104 __audio223104;
	final AudioItem __audioItem;
}
