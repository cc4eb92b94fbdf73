package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223112$17 implements TrackInfoCallback
{

    Audio223112$17(Audio223112 audio223112, AudioItem audioitem)
    {
        outer = audio223112;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is filled and shown. A null result blanks artist,
        // album and genre, while title and description always come from the item.
        outer.removeDialog(3);
        Audio223112.resetTrackDisplay(outer);
        outer.trackTitle = item.title;
        if(trackinfo != null)
        {
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
            outer.trackGenre = trackinfo.genre;
        } else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }
        outer.trackComment = "";
        outer.trackDescription = item.description;
        Audio223112.applyTrackInfo(outer);
        outer.trackInfoLoaded = true;
        Audio223112.prepareDialog(outer);
        outer.showDialog(2);
    }

    final Audio223112 outer;
    final AudioItem item;
}
