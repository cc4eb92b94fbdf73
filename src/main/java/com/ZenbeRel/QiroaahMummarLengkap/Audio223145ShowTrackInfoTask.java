package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223145ShowTrackInfoTask implements Runnable {
	Audio223145ShowTrackInfoTask(Audio223145 outer, AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}

	final Audio223145 outer;
	final AudioItem item;

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.infoTask = null;
		outer.pendingInfoItem = null;
		// Fills the same fields as the no-info case in Audio223145TrackInfoCallback. Only title and
		// description come from the item.
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
