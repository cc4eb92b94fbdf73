package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223103ShowTrackInfoTask
implements Runnable
{
    final Audio223103 this$0;
    final AudioItem item;

    Audio223103ShowTrackInfoTask(Audio223103 audio223103, AudioItem audioItem)
    {
        this$0 = audio223103;
        item = audioItem;
    }

    /**
     * Shows the same dialog with every text field empty except title and description.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.metadataTask = null;
        this$0.trackInfoScrollY = 0;
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoYear = "";
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.gettingTrackInfo = null;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
