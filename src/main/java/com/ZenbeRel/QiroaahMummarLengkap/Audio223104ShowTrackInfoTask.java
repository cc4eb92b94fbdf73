package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223104ShowTrackInfoTask implements Runnable {
	Audio223104ShowTrackInfoTask(Audio223104 audio223104, AudioItem audioItem) {
		__audioItem = audioItem;
		__audio223104 = audio223104;
	}

	@Override
	public final void run() {
		// Fallback with no track info; the scroll is reset before the fields are filled, unlike the
		// success path.
		__audio223104.removeDialog(3);

		__audio223104.metadataTask = null;
		__audio223104.trackInfoScrollY = 0;

		__audio223104.trackInfoDescription = __audioItem.description;

		__audio223104.trackInfoYear = "";
		__audio223104.trackInfoArtist = "";
		__audio223104.trackInfoAlbum = "";
		__audio223104.trackInfoShoutcast = "";
		__audio223104.trackInfoTitle = __audioItem.title;
		__audio223104.pendingItem = null;

		__audio223104.showingTrackInfo = true;
		__audio223104.showDialog(2);
	}

	final Audio223104 __audio223104;
	final AudioItem __audioItem;
}
