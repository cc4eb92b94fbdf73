package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223104TrackInfoCallback implements TrackInfoCallback {
	Audio223104TrackInfoCallback(Audio223104 activity, AudioItem audioItem) {
		item = audioItem;
		owner = activity;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The fields are all set before showingTrackInfo is set and dialog 2 is shown; a
		// null result gives empty strings, never nulls.
		owner.removeDialog(3);

		owner.metadataTask = null;

		owner.trackInfoDescription = item.description;

		if (trackInfo != null) {
			owner.trackInfoYear = trackInfo.year;
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
		} else {
			owner.trackInfoYear = "";
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoTitle = item.title;
		owner.pendingItem = null;

		owner.showingTrackInfo = true;
		owner.trackInfoScrollY = 0;
		owner.showDialog(2);
	}

	final Audio223104 owner;
	final AudioItem item;
}
