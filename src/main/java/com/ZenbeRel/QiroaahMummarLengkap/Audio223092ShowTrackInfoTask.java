package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223092ShowTrackInfoTask implements Runnable
{
	final  AudioItem item;

	Audio223092ShowTrackInfoTask( Audio223092 audio223092_1, AudioItem audioitem )
	{
		this$0 = audio223092_1;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog( 3 );
		this$0.pendingTask = null;
		this$0.pendingItem = null;
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog( 2 );
	}

	final Audio223092 this$0;
}
