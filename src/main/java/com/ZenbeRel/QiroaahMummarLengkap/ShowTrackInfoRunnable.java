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
		Audio223091.clearTrackInfo(audio);
		// prepare dialog
		Audio223091.prepareTrackInfoDialog(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio223091.updateTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
