/*
 * Removes dialog 3 and shows dialog 2 on the owner, filling its track info fields only from the
 * item's title and description, with artist, album, year and shoutcast blank and the scroll reset
 * to the top.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223088ShowTrackInfoTask implements Runnable {
	final Audio223088 owner;

	final AudioItem item;

	Audio223088ShowTrackInfoTask(Audio223088 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = this.item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
