package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223103$17
implements TrackInfoCallback
{
    final Audio223103 this$0;
    final AudioItem item;

    Audio223103$17(Audio223103 audio223103, AudioItem audioItem)
    {
        this$0 = audio223103;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        Audio223103.access$5300(this$0);
        this$0.infoName = item.name;
        // A null trackinfo still shows the dialog, with title, artist and album empty. The comment
        // is always empty.
        if (trackinfo != null)
        {
            this$0.infoTitle = trackinfo.title;
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
        } else
        {
            this$0.infoTitle = "";
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
        }
        this$0.infoComment = "";
        this$0.infoPath = item.path;
        Audio223103.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio223103.access$5500(this$0);
        this$0.showDialog(2);
    }
}
