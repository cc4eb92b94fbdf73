package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223097TrackInfoCallback implements TrackInfoCallback {
	final Audio223097 audio;
	/**
	 *	The AudioItem whose track information is being loaded.
	 */
	final AudioItem item;

	/**
	 *	@param item  The AudioItem whose track information is being loaded.
	 */
	Audio223097TrackInfoCallback(
		final Audio223097 outerAudio,
		final AudioItem item
	) {
		audio = outerAudio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown. A null trackInfo blanks artist, album and
		// year instead of keeping the previous values.
		audio.removeDialog(3);
		audio.metadataTask = null;
		audio.trackInfoItem = null;
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} // end if (trackInfo != null)
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		} // end else [trackInfo == null]
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription =	item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	} // end method onTrackInfo()
} // end class Audio223097TrackInfoCallback
