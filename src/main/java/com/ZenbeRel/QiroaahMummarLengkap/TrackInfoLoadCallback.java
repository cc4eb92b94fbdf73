/*
 * Fills Audio223091's track-info fields when a lookup finishes for one AudioItem, then shows
 * dialog 2. It first removes dialog 3 and clears the metadata task. Title and description always
 * come from the item, while artist, album and year come from trackInfo, or are blanked when it is
 * null.
 */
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
		audio.metadataTask = null;
		audio.trackInfoTitle = item.title;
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
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		// Fields are set before the lookup is marked over and the dialog shown.
		audio.trackInfoItem = null;
		audio.showDialog(2);
	}
}
