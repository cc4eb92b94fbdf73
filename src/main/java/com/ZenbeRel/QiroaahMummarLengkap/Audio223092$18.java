package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223092$18 implements Runnable
{
	final  AudioItem item;

	Audio223092$18( Audio223092 audio223092_1, AudioItem audioitem )
	{
		this$0 = audio223092_1;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog( 3 );
		Audio223092.access$5300( this$0 );
		Audio223092.access$5500( this$0 );
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio223092.access$5100( this$0 );
		this$0.showingTrackInfo = true;
		this$0.showDialog( 2 );
	}

	final Audio223092 this$0;
}
