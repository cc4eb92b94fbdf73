package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223095TrackInfoCallback
	implements TrackInfoCallback
{

	final Audio223095 owner;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year with empty strings, not null. Title and
		// description always come from the item, and the shoutcast field is always cleared.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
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

	Audio223095TrackInfoCallback(Audio223095 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}
}
