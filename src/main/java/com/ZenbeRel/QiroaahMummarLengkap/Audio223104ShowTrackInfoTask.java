package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223104ShowTrackInfoTask implements Runnable {
	Audio223104ShowTrackInfoTask(Audio223104 activity, AudioItem audioItem) {
		item = audioItem;
		owner = activity;
	}

	@Override
	public final void run() {
		// Fallback with no track info; the scroll is reset before the fields are filled, unlike the
		// success path.
		owner.removeDialog(3);

		owner.metadataTask = null;
		owner.trackInfoScrollY = 0;

		owner.trackInfoDescription = item.description;

		owner.trackInfoYear = "";
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoTitle = item.title;
		owner.pendingItem = null;

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Audio223104 owner;
	final AudioItem item;
}
