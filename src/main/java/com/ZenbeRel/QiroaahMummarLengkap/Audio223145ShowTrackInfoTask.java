package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223145ShowTrackInfoTask implements Runnable {
	Audio223145ShowTrackInfoTask(Audio223145 this$0, AudioItem item) {
		super();
		this.this$0 = this$0;
		this.item = item;
	}

	final Audio223145 this$0;
	final AudioItem item;

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.infoTask = null;
		this$0.pendingInfoItem = null;
		// Fills the same fields as the no-info case in Audio223145TrackInfoCallback. Only title and
		// description come from the item.
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
