/*
 * Callback for one AudioItem's TrackInfo lookup that copies the result into audio's track info
 * fields and shows dialog 2. Title and description are always taken from the item.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223153TrackInfoCallback implements TrackInfoCallback
{
	final Audio223153 audio;
	final AudioItem item;
	
	Audio223153TrackInfoCallback(Audio223153 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
			// Dialog 3 is removed before dialog 2 opens. With null trackinfo, dialog 2 still opens
			// with an empty artist, album and year.
			audio.removeDialog(3);
			audio.metadataTask = null;
			audio.trackInfoTitle = item.title;
			if(trackinfo != null) {
				audio.trackInfoArtist = trackinfo.artist;
				audio.trackInfoAlbum = trackinfo.album;
				audio.trackInfoYear = trackinfo.year;
			}
			else {
				audio.trackInfoArtist = "";
				audio.trackInfoAlbum = "";
				audio.trackInfoYear = "";
			}
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.trackInfoScrollY = 0;
			audio.showingTrackInfo = true;
			// pendingTrackItem is cleared last, after every field is written, while metadataTask
			// is cleared at the start.
			audio.pendingTrackItem = null;
			audio.showDialog(2);
		}
}
