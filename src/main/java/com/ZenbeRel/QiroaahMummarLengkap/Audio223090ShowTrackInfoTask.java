/*
 * Shows dialog 2 for one item using only its own title and description. Before that it closes
 * dialog 3, clears the pending task and item, and blanks artist, album, year and shoutcast.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223090ShowTrackInfoTask implements Runnable {
	final AudioItem item;
	final Audio223090 audio;

	/**
 * Captures the current AudioItem in an anonymous inner class.
 */
Audio223090ShowTrackInfoTask(Audio223090 activity, AudioItem item) {
		audio = activity;
		this.item = item;
	}
		
		@Override
		public void run() {
			audio.removeDialog(3);	
			audio.pendingTask = null;
			audio.pendingItem = null;
			audio.trackInfoTitle = item.title;
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription =  item.description;
			audio.trackInfoScrollY = 0;
			// This is set before showDialog(2), so it is already true when the dialog is built.
			audio.showingTrackInfo = true;
			audio.showDialog(2);
		}
}
