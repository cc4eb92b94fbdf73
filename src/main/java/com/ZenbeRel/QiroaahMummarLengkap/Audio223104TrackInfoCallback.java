package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223104TrackInfoCallback implements TrackInfoCallback {
	Audio223104TrackInfoCallback(Audio223104 audio223104, AudioItem audioItem) {
		__audioItem = audioItem;
		__audio223104 = audio223104;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The fields are all set before showingTrackInfo is set and dialog 2 is shown; a
		// null result gives empty strings, never nulls.
		__audio223104.removeDialog(3);

		__audio223104.metadataTask = null;

		__audio223104.trackInfoDescription = __audioItem.description;

		if (trackInfo != null) {
			__audio223104.trackInfoYear = trackInfo.year;
			__audio223104.trackInfoArtist = trackInfo.artist;
			__audio223104.trackInfoAlbum = trackInfo.album;
		} else {
			__audio223104.trackInfoYear = "";
			__audio223104.trackInfoArtist = "";
			__audio223104.trackInfoAlbum = "";
		}
		__audio223104.trackInfoShoutcast = "";
		__audio223104.trackInfoTitle = __audioItem.title;
		__audio223104.pendingItem = null;

		__audio223104.showingTrackInfo = true;
		__audio223104.trackInfoScrollY = 0;
		__audio223104.showDialog(2);
	}

	final Audio223104 __audio223104;
	final AudioItem __audioItem;
}
