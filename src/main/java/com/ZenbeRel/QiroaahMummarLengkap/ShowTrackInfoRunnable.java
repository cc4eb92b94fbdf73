/*
 * Shows dialog 2 for one AudioItem using only the item's own title and description. It removes
 * dialog 3, clears the metadata task, blanks artist, album, year and shoutcast, and resets the
 * scroll to 0.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

final class ShowTrackInfoRunnable implements Runnable {

	final Audio223091 audio;

	final AudioItem item;

	ShowTrackInfoRunnable(Audio223091 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.metadataTask = null;
		// the lookup is over
		audio.trackInfoItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
