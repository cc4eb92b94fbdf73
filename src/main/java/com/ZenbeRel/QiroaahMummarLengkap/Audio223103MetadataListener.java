package com.ZenbeRel.QiroaahMummarLengkap;

/**
 * Passes the metadata loaded for one item back to Audio223103 along with that item.
 */
final class Audio223103MetadataListener
implements MetadataTask.OnTrackInfoListener
{
    final Audio223103 this$0;
    final AudioItem item;

    Audio223103MetadataListener(Audio223103 audio223103, AudioItem audioItem)
    {
        this$0 = audio223103;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2)
    {
        this$0.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store the item's uri in lastBadHtml. Other codes are ignored.
        if (i == -3 || i == -1)
        {
            this$0.lastBadHtml = item.uri;
        }
    }
}
