package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223112ShowTrackInfoTask implements Runnable
{

    Audio223112ShowTrackInfoTask(Audio223112 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Shows dialog 2 without looked-up info: artist, album, year and stream info are blank, and
        // title and description come from the item.
        outer.removeDialog(3);
        outer.metadataTask = null; outer.gettingTrackInfo = null;
        outer.scrollY = 0;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio223112 outer;
    final AudioItem item;
}
