package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223104$18 implements Runnable {
	Audio223104$18(Audio223104 audio223104, AudioItem audioItem) {
		__audioItem = audioItem;
		__audio223104 = audio223104;
	}

	@Override
	public final void run() {
		// Fallback with no track info; access$5500 runs before the fields are filled, unlike the
		// success path.
		__audio223104.removeDialog(3);

		Audio223104.access$5300(__audio223104);
		Audio223104.access$5500(__audio223104);

		__audio223104.infoUrl = __audioItem.url;

		__audio223104.infoTitle = "";
		__audio223104.infoArtist = "";
		__audio223104.infoAlbum = "";
		__audio223104.infoComment = "";
		__audio223104.infoName = __audioItem.name;
		Audio223104.access$5100(__audio223104);

		__audio223104.trackInfoReady = true;
		__audio223104.showDialog(2);
	}

	final Audio223104 __audio223104;
	final AudioItem __audioItem;
}
