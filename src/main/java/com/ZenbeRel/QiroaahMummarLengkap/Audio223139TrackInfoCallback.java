/*
 * Takes a track lookup result, fills the activity's track-info fields from it plus the item's
 * title and description, then swaps dialog 3 for dialog 2.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223139TrackInfoCallback implements TrackInfoCallback {
	final Audio223139 activity;
	final AudioItem item;

	Audio223139TrackInfoCallback(Audio223139 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
		activity.removeDialog(3);
		activity.trackInfoTask = null; activity.pendingTrackInfoItem = null;

		activity.trackInfoTitle = item.title;

		// A null track still opens the dialog, with artist, album and year set to empty strings
		// rather than left as before.
		if (track != null) {
			activity.trackInfoArtist = track.artist;
			activity.trackInfoAlbum = track.album;
			activity.trackInfoYear = track.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.showingTrackInfo = true;
		activity.trackInfoScrollY = 0;
		activity.showDialog(2);
	}
}
