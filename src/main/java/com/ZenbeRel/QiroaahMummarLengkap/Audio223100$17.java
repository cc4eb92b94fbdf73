package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223100$17 implements TrackInfoCallback {

    Audio223100$17(Audio223100 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }

    /**
     * A null trackinfo blanks the artist, album and year. The Shoutcast field is always cleared,
     * and the title and description always come from the item.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Audio223100.access$5300(outer);
        outer.trackInfoTitle = item.title;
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
    	Audio223100.access$5100(outer);
        outer.showingTrackInfo = true;
        Audio223100.access$5500(outer);
        outer.showDialog(2);
    }

    private final Audio223100 outer;
    private final AudioItem item;
}
