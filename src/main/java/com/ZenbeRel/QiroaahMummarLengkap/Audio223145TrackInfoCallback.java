/*
 * Turns a TrackInfo result for one AudioItem into outer's track info fields, then opens dialog 2.
 * Each of the seven info fields is written on both branches, so every call overwrites them all.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223145TrackInfoCallback implements TrackInfoCallback {
	Audio223145TrackInfoCallback(Audio223145 outer, AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}

	final Audio223145 outer;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		// infoTask and pendingInfoItem are cleared before any field is filled.
		outer.infoTask = null;
		outer.pendingInfoItem = null;
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			// Without track info, artist, album and year are blanked so no earlier values show in
			// dialog 2.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The scroll offset restarts at 0 for each item shown.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
