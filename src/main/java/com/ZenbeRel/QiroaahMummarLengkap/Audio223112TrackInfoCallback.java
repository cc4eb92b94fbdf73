package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223112TrackInfoCallback implements TrackInfoCallback
{

    Audio223112TrackInfoCallback(Audio223112 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is filled and shown. A null result blanks artist,
        // album and year, while title and description always come from the item.
        outer.removeDialog(3);
        outer.metadataTask = null; outer.gettingTrackInfo = null;
        outer.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.scrollY = 0;
        outer.showDialog(2);
    }

    final Audio223112 outer;
    final AudioItem item;
}
