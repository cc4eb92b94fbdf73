package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223153$17 implements TrackInfoCallback
{
	final Audio223153 audio;
	final AudioItem item;
	
	Audio223153$17(Audio223153 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
			// Dialog 3 is removed before dialog 2 opens. With null trackinfo, dialog 2 still opens
			// with an empty artist, album and year.
			audio.removeDialog(3);
			Audio223153.clearTrackInfo(audio);
			audio.trackTitle = item.title;
			if(trackinfo != null) {
				audio.trackArtist = trackinfo.artist;
				audio.trackAlbum = trackinfo.album;
				audio.trackYear = trackinfo.year;
			}
			else {
				audio.trackArtist = "";
				audio.trackAlbum = "";
				audio.trackYear = "";
			}
			audio.trackShoutcast = "";
			audio.trackDescription = item.description;
			Audio223153.updateTrackInfoViews(audio);
			audio.showingTrackInfo = true;
			Audio223153.refreshAdapter(audio);
			audio.showDialog(2);
		}
}
