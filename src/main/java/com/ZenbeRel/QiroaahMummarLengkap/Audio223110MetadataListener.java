/*
 * Listener given to a metadata lookup for one item: results go to showTrackInfo on the owner
 * together with that item, and the html of some errors is stored in lastHtml.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223110MetadataListener
    implements MetadataTask.OnTrackInfoListener
{

    final Audio223110 owner;
    final AudioItem item;

    @Override
    public final void onError(String html, int errorCode)
    {
        // Keeps the page's text only for codes -3 and -1. Other errors are dropped silently.
        if(errorCode == -3 || errorCode == -1)
        {
            // Stores the html argument, not the item's uri.
            owner.lastHtml = html;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo)
    {
        owner.showTrackInfo(item, trackInfo);
    }

    Audio223110MetadataListener(Audio223110 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;
    }
}
