package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223112$18 implements Runnable
{

    Audio223112$18(Audio223112 audio223112, AudioItem audioitem)
    {
        outer = audio223112;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Shows dialog 2 without looked-up info: artist, album, genre and comment are blank, and
        // title and description come from the item.
        outer.removeDialog(3);
        Audio223112.resetTrackDisplay(outer);
        Audio223112.prepareDialog(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        outer.trackDescription = item.description;
        Audio223112.applyTrackInfo(outer);
        outer.trackInfoLoaded = true;
        outer.showDialog(2);
    }

    final Audio223112 outer;
    final AudioItem item;
}
