package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223101$17 implements TrackInfoCallback
{

	final AudioItem item;
	final Audio223101 owner;
	
	Audio223101$17(Audio223101 audio223101, AudioItem audioItem)
	{
		owner = audio223101;
		item = audioItem;
	}
	
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
    	owner.removeDialog(3);
        Audio223101.access$5300(owner);
    	
    	owner.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
        	owner.trackInfoArtist = trackinfo.artist;
        	owner.trackInfoAlbum = trackinfo.album;
        	owner.trackInfoYear = trackinfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audio223101.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio223101.access$5500(owner);
        owner.showDialog(2);	        
    
    }
}
