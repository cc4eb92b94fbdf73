/*
 * Shows dialog 2 with only the item's own title and description: it closes dialog 3, clears the
 * lookup task and the pending item, blanks artist, album, year and stream text, and resets the
 * scroll.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

final class LoadErrorRunnable implements Runnable {
	final AudioItem val$item;
	final Audio223087 audio;

	LoadErrorRunnable(Audio223087 par1AudioList, AudioItem par2AudioItem) {
		super();
		audio = par1AudioList;
		val$item = par2AudioItem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingTrackItem = null;
		audio.trackInfoTitle = val$item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = val$item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
