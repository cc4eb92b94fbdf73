package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223112MetadataListener implements MetadataTask.OnTrackInfoListener
{

    Audio223112MetadataListener(Audio223112 audio223112, AudioItem audioitem)
    {
        outer = audio223112;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 record the message; other error codes are dropped silently.
        if(i == -3 || i == -1)
            outer.lastBadHtml = s;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2)
    {
        outer.showTrackInfo(item, trackinfo2);
    }

    final Audio223112 outer;
    final AudioItem item;
}
