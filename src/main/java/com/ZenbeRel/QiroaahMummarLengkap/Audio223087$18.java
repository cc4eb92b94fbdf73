package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223087$18 implements Runnable {
	final AudioItem val$item;
	final Audio223087 audio;

	Audio223087$18(Audio223087 par1AudioList, AudioItem par2AudioItem) {
		super();
		audio = par1AudioList;
		val$item = par2AudioItem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfoState();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = val$item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = val$item.description;
		audio.bindTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
