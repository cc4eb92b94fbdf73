/*
 * Callback that closes dialog 3 and opens dialog 2 with the item's title and description, plus the
 * artist, album and year from the received TrackInfo.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223088TrackInfoCallback implements TrackInfoCallback {
	final Audio223088 owner;

	final AudioItem item;

	Audio223088TrackInfoCallback(Audio223088 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = this.item.title;
		// A null result still shows the dialog, with those three fields empty.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackItem = null;
		owner.showDialog(2);
	}
}
