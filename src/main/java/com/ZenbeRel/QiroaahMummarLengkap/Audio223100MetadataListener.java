package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223100MetadataListener implements MetadataTask.OnTrackInfoListener {

    Audio223100MetadataListener(Audio223100 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2)
    {
        outer.showTrackInfo(item, trackinfo2);
    }

    /**
     * Only error codes -1 and -3 keep the item's uri in lastBadHtml; every other code is
     * ignored.
     */
    @Override
    public final void onError(String s, int i)
    {
        switch(i)
        {
        default:
            return;

        case -1: 
        case -3: 
            break;
        }
        outer.lastBadHtml = item.uri;
    }

    private final Audio223100 outer;
    private final AudioItem item;
}
