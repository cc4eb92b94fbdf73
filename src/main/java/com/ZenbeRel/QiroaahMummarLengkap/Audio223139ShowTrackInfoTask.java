/*
 * Runnable that removes dialog 3, drops the activity's pending track-info task and item, and shows
 * dialog 2 with only the item's own title and description, leaving artist, album, year and stream
 * text blank.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223139ShowTrackInfoTask implements Runnable {
	final Audio223139 activity;
	final AudioItem item;

	Audio223139ShowTrackInfoTask(Audio223139 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// Both references are cleared so the activity keeps no finished task or item.
		activity.trackInfoTask = null; activity.pendingTrackInfoItem = null;
		activity.trackInfoScrollY = 0;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
