package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223097ShowTrackInfoTask implements Runnable {
	final Audio223097 audio;
	/**
	 *	The AudioItem whose track information is being loaded.
	 */
	final AudioItem item;

	/**
	 *	@param item  The AudioItem whose track information is being loaded.
	 */
	Audio223097ShowTrackInfoTask(
		final Audio223097 outerAudio,
		final AudioItem item
	) {
		audio = outerAudio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Artist, album, year and Shoutcast are always blanked.
		audio.removeDialog(3);
		audio.metadataTask = null;
		audio.trackInfoItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription =	item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	} // end method run()
} // end class Audio223097ShowTrackInfoTask
