package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223153$18 implements Runnable
{
	final Audio223153 audio;
	final AudioItem item;
	
	Audio223153$18(Audio223153 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Same result as a null track info callback, except that the adapter refreshes before the
		// fields are filled.
		audio.removeDialog(3);
		Audio223153.clearTrackInfo(audio);
		Audio223153.refreshAdapter(audio);
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		Audio223153.updateTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
