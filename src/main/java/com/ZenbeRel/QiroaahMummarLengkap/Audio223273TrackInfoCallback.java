/*
 * A callback that receives the track info for one item and clears the activity's pending lookup by
 * nulling infoTask and pendingItem. It then fills the track-info fields from the item and the
 * result and shows dialog id 2 after removing dialog id 3.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223273TrackInfoCallback implements TrackInfoCallback {
    final Audio223273 outerActivity;
    final AudioItem item;
    
    Audio223273TrackInfoCallback(Audio223273 outerActivity, AudioItem item)
    {
        this.outerActivity = outerActivity;
        this.item = item;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
	    outerActivity.removeDialog(3);
	    
	    outerActivity.infoTask = null;
	    outerActivity.pendingItem = null;
	    
	    outerActivity.trackInfoTitle = item.title;
	    // A null result still shows the dialog, with artist, album and year set to empty strings,
	    // so values from an earlier item never carry over.
	    if(trackinfo != null)
	    {
	        outerActivity.trackInfoArtist = trackinfo.artist;
	        outerActivity.trackInfoAlbum = trackinfo.album;
	        outerActivity.trackInfoYear = trackinfo.year;
	    } else
	    {
	        outerActivity.trackInfoArtist = "";
	        outerActivity.trackInfoAlbum = "";
	        outerActivity.trackInfoYear = "";
	    }
	    outerActivity.trackInfoShoutcast = "";
	    outerActivity.trackInfoDescription = item.description;
	    
	    outerActivity.trackInfoScrollY = 0;
	    
	    outerActivity.showingTrackInfo = true;
	    
	    
	    outerActivity.showDialog(2);
	}
}
