package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223110ShowTrackInfoTask
    implements Runnable
{

    final Audio223110 this$0;
    final AudioItem val$item;

    /**
     * Same steps as the track-info callback, but with no lookup result, so artist, album and year
     * are blank. The view is configured before the fields are set.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.metadataTask = null; this$0.pendingItem = null;
        this$0.trackInfoScrollY = 0;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio223110ShowTrackInfoTask(Audio223110 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }
}
