package com.ZenbeRel.QiroaahMummarLengkap;

final class TrackInfoLoadCallback implements TrackInfoCallback {

	final Audio223091 audio;

	final AudioItem item;

	TrackInfoLoadCallback(Audio223091 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio223091.clearTrackInfo(audio);
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with blank artist, album and year.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio223091.updateTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		// Fields are set and views updated before the dialog is prepared and shown.
		Audio223091.prepareTrackInfoDialog(audio);
		audio.showDialog(2);
	}
}
