package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223145TrackInfoCallback implements TrackInfoCallback {
	Audio223145TrackInfoCallback(Audio223145 this$0, AudioItem item) {
		super();
		this.this$0 = this$0;
		this.item = item;
	}

	final Audio223145 this$0;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		this$0.infoTask = null;
		this$0.pendingInfoItem = null;
		this$0.trackInfoTitle = item.title;
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			// Without track info, artist, album and year are blanked so no earlier values show in
			// dialog 2.
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
