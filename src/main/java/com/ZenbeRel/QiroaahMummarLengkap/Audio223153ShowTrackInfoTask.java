package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223153ShowTrackInfoTask implements Runnable
{
	final Audio223153 audio;
	final AudioItem item;
	
	Audio223153ShowTrackInfoTask(Audio223153 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Same result as a null track info callback, except that the pending item is cleared before the
		// fields are filled.
		audio.removeDialog(3);
		audio.metadataTask = null;
		audio.pendingTrackItem = null;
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
