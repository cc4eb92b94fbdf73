/*
 * Fills the owner's track info fields from the item alone and opens dialog 2, with artist, album,
 * year and the stream field set to empty strings.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223101ShowTrackInfoTask implements Runnable
{

	final AudioItem item;
	final Audio223101 owner;
	
	Audio223101ShowTrackInfoTask(Audio223101 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}
	
    @Override
    public final void run()
    {
    	owner.removeDialog(3);
        // Both lookup references are cleared before the dialog is shown.
        owner.metadataTask = null;
        owner.infoItem = null;
    	
    	owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        
        // The stored scroll position is reset to 0 for the new content.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        
        owner.showDialog(2);
    }
}
