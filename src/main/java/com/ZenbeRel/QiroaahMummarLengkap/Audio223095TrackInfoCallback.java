package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223095TrackInfoCallback
	implements TrackInfoCallback
{

	final Audio223095 owner;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.trackInfoTitle = item.title;
		// A null trackinfo blanks artist, album and year with empty strings, not null. Title and
		// description always come from the item, and the shoutcast field is always cleared.
		if (trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackInfoItem = null;
		owner.showDialog(2);
	}

	Audio223095TrackInfoCallback(Audio223095 audio223095, AudioItem audioitem)
	{
		owner = audio223095;
		item = audioitem;
	}
}
