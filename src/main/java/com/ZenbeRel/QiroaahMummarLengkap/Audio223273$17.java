package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223273$17 implements TrackInfoCallback {
    final Audio223273 outerActivity;
    final AudioItem item;
    
    Audio223273$17(Audio223273 audioactivity, AudioItem audioitem)
    {
        this.outerActivity = audioactivity;
        this.item = audioitem;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
	    // Dialog 3 is removed before dialog 2 is shown with the new fields.
	    outerActivity.removeDialog(3);
	    
	    Audio223273.access$5300(outerActivity);
	    
	    outerActivity.trackInfoTitle = item.title;
	    // Without track info, artist, album and year are blanked so values from an earlier track
	    // are not shown.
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
	    
	    Audio223273.access$5100(outerActivity);
	    
	    outerActivity.showingTrackInfo = true;
	    
	    Audio223273.access$5500(outerActivity);
	    
	    outerActivity.showDialog(2);
	}
}
