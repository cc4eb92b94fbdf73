/*
 * Shows dialog 2 with only the item's title and description after clearing the pending task and
 * item; artist, album, year and the shoutcast field are blanked, whereas TrackInfoDialogCallback
 * fills them from a lookup result.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

final class TrackInfoRunnable implements Runnable {

	final AudioItem audioItem;
	final Audio223094 Audio223094;

	TrackInfoRunnable(Audio223094 Audio223094, AudioItem audioItem) {
		this.Audio223094 = Audio223094;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		Audio223094.removeDialog(3);
		
		// The lookup is over
		Audio223094.pendingTask = null;
		Audio223094.pendingItem = null;
		
		Audio223094.trackInfoTitle = audioItem.title;
		Audio223094.trackInfoArtist = "";
		Audio223094.trackInfoAlbum = "";
		Audio223094.trackInfoYear = "";
		Audio223094.trackInfoShoutcast = "";
		
		Audio223094.trackInfoDescription = audioItem.description;		

		Audio223094.trackInfoScrollY = 0;
		Audio223094.showingTrackInfo = true;
		Audio223094.showDialog(2);
	}

}
