package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223095$18
	implements Runnable
{

	final Audio223095 owner;
	final AudioItem item;

	/**
	 * Only title and description are filled from the item; every other track field is set to an
	 * empty string before dialog 2 is shown.
	 */
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio223095.access$5300(owner);
		Audio223095.access$5500(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio223095.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	Audio223095$18(Audio223095 audio223095, AudioItem audioitem)
	{
		owner = audio223095;
		item = audioitem;
	}
}
