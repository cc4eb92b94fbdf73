package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223100MetadataListener implements MetadataTask.OnTrackInfoListener {

    Audio223100MetadataListener(Audio223100 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 info)
    {
        outer.showTrackInfo(item, info);
    }

    /**
     * Only error codes -1 and -3 keep the item's uri in lastBadHtml; every other code is
     * ignored.
     */
    @Override
    public final void onError(String html, int code)
    {
        switch(code)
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
