package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223112MetadataListener implements MetadataTask.OnTrackInfoListener
{

    Audio223112MetadataListener(Audio223112 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only codes -3 and -1 record the page's text; other error codes are dropped silently.
        if(code == -3 || code == -1)
            outer.lastBadHtml = html;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 info)
    {
        outer.showTrackInfo(item, info);
    }

    final Audio223112 outer;
    final AudioItem item;
}
