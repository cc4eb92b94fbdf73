package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223090$18 implements Runnable {
	final AudioItem item;
	final Audio223090 audio;

	/**
 * Captures the current AudioItem in an anonymous inner class.
 */
Audio223090$18(Audio223090 audio1, AudioItem item) {
		audio = audio1;
		this.item = item;
	}
		
		@Override
		public void run() {
			audio.removeDialog(3);	
			audio.resetTrackInfo();
			audio.prepareTrackInfoViews();
			audio.trackInfoTitle = item.title;
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription =  item.description;
			audio.refreshTrackInfoViews();
			audio.showingTrackInfo = true;
			audio.showDialog(2);
		}
}
