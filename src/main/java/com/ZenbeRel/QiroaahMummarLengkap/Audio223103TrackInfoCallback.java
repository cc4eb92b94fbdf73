package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223103TrackInfoCallback
implements TrackInfoCallback
{
    final Audio223103 this$0;
    final AudioItem item;

    Audio223103TrackInfoCallback(Audio223103 audio223103, AudioItem audioItem)
    {
        this$0 = audio223103;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.metadataTask = null;
        this$0.trackInfoTitle = item.title;
        // A null trackinfo still shows the dialog, with year, artist and album empty. The stream part
        // is always empty.
        if (trackinfo != null)
        {
            this$0.trackInfoYear = trackinfo.year;
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
        } else
        {
            this$0.trackInfoYear = "";
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.gettingTrackInfo = null;
        this$0.showingTrackInfo = true;
        this$0.trackInfoScrollY = 0;
        this$0.showDialog(2);
    }
}
