package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223110MetadataListener
    implements MetadataTask.OnTrackInfoListener
{

    final Audio223110 this$0;
    final AudioItem val$item;

    @Override
    public final void onError(String errorMessage, int errorCode)
    {
        // Keeps the message only for codes -3 and -1. Other errors are dropped silently.
        if(errorCode == -3 || errorCode == -1)
        {
            this$0.lastHtml = errorMessage;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo)
    {
        this$0.showTrackInfo(val$item, trackInfo);
    }

    Audio223110MetadataListener(Audio223110 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }
}
