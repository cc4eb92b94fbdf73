/*
 * Receives fetched TrackInfo for an item and fills Audio223100's track-info fields from it. It
 * clears the pending info task and item, then replaces dialog 3 with dialog 2; the title and
 * description always come from the item itself.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223100TrackInfoCallback implements TrackInfoCallback {

    Audio223100TrackInfoCallback(Audio223100 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
    	// A null result still opens the dialog, with the artist, album and year left empty.
    	if (trackinfo != null)
    	{
    	    outer.trackInfoArtist = trackinfo.artist;
        	outer.trackInfoAlbum = trackinfo.album;
        	outer.trackInfoYear = trackinfo.year;
    	} else {
    	    outer.trackInfoArtist = "";
        	outer.trackInfoAlbum = "";
        	outer.trackInfoYear = "";
    	}
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
    	outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    private final Audio223100 outer;
    private final AudioItem item;
}
