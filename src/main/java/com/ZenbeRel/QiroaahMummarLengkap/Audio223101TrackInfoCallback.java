/*
 * Receives a lookup result for one item, removes dialog 3 from the owner, fills the owner's track
 * info fields and shows dialog 2.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223101TrackInfoCallback implements TrackInfoCallback
{

	final AudioItem item;
	final Audio223101 owner;
	
	Audio223101TrackInfoCallback(Audio223101 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}
	
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
    	owner.removeDialog(3);
        owner.metadataTask = null;
        owner.infoItem = null;
    	
    	owner.trackInfoTitle = item.title;
        // A null trackinfo gives empty strings for artist, album and year, so no value from an
        // earlier item stays.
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
        // The stream field is cleared on both branches.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.trackInfoScrollY = 0;
        // showingTrackInfo is set before showDialog(2) is called.
        owner.showingTrackInfo = true;
        owner.showDialog(2);	        
    
    }
}
