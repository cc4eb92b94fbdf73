package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223101$18 implements Runnable
{

	final AudioItem item;
	final Audio223101 owner;
	
	Audio223101$18(Audio223101 audio223101, AudioItem audioItem)
	{
		owner = audio223101;
		item = audioItem;
	}
	
    @Override
    public final void run()
    {
    	owner.removeDialog(3);
        Audio223101.access$5300(owner);
    	
        Audio223101.access$5500(owner);	
    	
    	owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        
        Audio223101.access$5100(owner);
        owner.showingTrackInfo = true;
        
        owner.showDialog(2);
    }
}
