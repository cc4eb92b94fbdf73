package com.ZenbeRel.QiroaahMummarLengkap;

/**
 * Listener that forwards loaded metadata to Audio223107 for display.
 */
final class Audio223107MetadataListener implements MetadataTask.OnTrackInfoListener
{
    final Audio223107 owner;
    final AudioItem item;

    Audio223107MetadataListener(Audio223107 audio, AudioItem audioItem)
    {
        super();
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 result)
    {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int statusCode)
    {
        // The item's uri is kept only for status codes -3 and -1. Any other code leaves
        // lastBadHtml unchanged.
        if (statusCode == -3 || statusCode == -1)
            owner.lastBadHtml = item.uri;
    }
}
