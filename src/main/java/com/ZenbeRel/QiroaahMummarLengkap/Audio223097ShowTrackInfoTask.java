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
		// Unlike the callback, updateViews() runs here before the fields are set. Artist, album,
		// year and Shoutcast are always blanked.
		audio.removeDialog(3);
		audio.stopProgress();
		audio.updateViews();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription =	item.description;
		audio.loadTrackArt();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	} // end method run()
} // end class Audio223097ShowTrackInfoTask
