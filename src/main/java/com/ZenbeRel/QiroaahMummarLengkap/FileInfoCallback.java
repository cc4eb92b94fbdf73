/*
 * Handles a finished track-info lookup: clears the activity's pending task, copies the result and
 * the item's title and description into Audio223087, then replaces dialog 3 with dialog 2.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

final class FileInfoCallback implements TrackInfoCallback {
	final Audio223087 audio;
	final AudioItem val$item;

	FileInfoCallback(Audio223087 par1AudioList, AudioItem par2AudioItem) {
		super();
		audio = par1AudioList;
		val$item = par2AudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoTitle = val$item.title;
		// A null result sets artist, album and year to empty strings.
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
		audio.trackInfoDescription = val$item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingTrackItem = null;
		audio.showDialog(2);
	}
}
