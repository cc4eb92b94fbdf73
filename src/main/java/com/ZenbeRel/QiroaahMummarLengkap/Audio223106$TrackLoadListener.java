package com.ZenbeRel.QiroaahMummarLengkap;

/**
 * Receives the results of loading a track's stream metadata.
 */
final class Audio223106$TrackLoadListener implements MetadataTask.OnTrackInfoListener
{
    final Audio223106 outer;
    final AudioItem item;

    Audio223106$TrackLoadListener(Audio223106 audio, AudioItem audioItem)
    {
        item = audioItem;
        outer = audio;
    }
    @Override
    public final void onTrackInfo(TrackInfo2 metadata)
    {
        // Forwards the metadata and the item to the outer object.
        outer.showTrackInfo(item,metadata);
    } // onTrackInfo
    @Override
    public final void onError(String html, int errorCode)
    {
        // Only codes -1 and -3 store the item's uri in outer.lastBadHtml. Any other code is
        // ignored.
        if(errorCode != -2)
        {
            if(errorCode != -3)
            {
                if(errorCode != -1) return;
            }
            outer.lastBadHtml = item.uri;
        }
    } // onError
    
} // Audio223106$TrackLoadListener
