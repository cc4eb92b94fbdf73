package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223092TrackInfoCallback implements TrackInfoCallback
{
	final  AudioItem item;

	Audio223092TrackInfoCallback( Audio223092 audio223092_1, AudioItem audioitem )
	{
		this$0 = audio223092_1;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo( TrackInfo trackinfo )
	{
		this$0.removeDialog( 3 );
		this$0.pendingTask = null;
		this$0.trackInfoTitle = item.title;
		// A null trackinfo gives empty strings, so artist, album and year are never null from
		// here.
		if ( trackinfo != null )
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Cleared on every call, with or without track info.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.pendingItem = null;
		// Dialog 3 is removed and showingTrackInfo is set before dialog 2 is shown.
		this$0.showDialog( 2 );
	}

	final Audio223092 this$0;
}
