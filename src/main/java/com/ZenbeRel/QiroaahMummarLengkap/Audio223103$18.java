package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223103$18
implements Runnable
{
    final Audio223103 this$0;
    final AudioItem item;

    Audio223103$18(Audio223103 audio223103, AudioItem audioItem)
    {
        this$0 = audio223103;
        item = audioItem;
    }

    /**
     * Shows the same dialog with every text field empty except name and path.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio223103.access$5300(this$0);
        Audio223103.access$5500(this$0);
        this$0.infoName = item.name;
        this$0.infoTitle = "";
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoComment = "";
        this$0.infoPath = item.path;
        Audio223103.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
