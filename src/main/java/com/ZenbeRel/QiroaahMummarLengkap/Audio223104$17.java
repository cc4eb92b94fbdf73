package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223104$17 implements TrackInfoCallback {
	Audio223104$17(Audio223104 audio223104, AudioItem audioItem) {
		__audioItem = audioItem;
		__audio223104 = audio223104;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The loader and view updates finish before trackInfoReady is set and dialog 2 is shown; a
		// null result gives empty strings, never nulls.
		__audio223104.removeDialog(3);

		Audio223104.access$5300(__audio223104);

		__audio223104.infoUrl = __audioItem.url;

		if (trackInfo != null) {
			__audio223104.infoTitle = trackInfo.title;
			__audio223104.infoArtist = trackInfo.artist;
			__audio223104.infoAlbum = trackInfo.album;
		} else {
			__audio223104.infoTitle = "";
			__audio223104.infoArtist = "";
			__audio223104.infoAlbum = "";
		}
		__audio223104.infoComment = "";
		__audio223104.infoName = __audioItem.name;
		Audio223104.access$5100(__audio223104);

		__audio223104.trackInfoReady = true;
		Audio223104.access$5500(__audio223104);
		__audio223104.showDialog(2);
	}

	final Audio223104 __audio223104;
	final AudioItem __audioItem;
}
