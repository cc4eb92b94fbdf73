package com.ZenbeRel.QiroaahMummarLengkap;

/**
 * Passes the metadata loaded for one item back to Audio223103 along with that item.
 */
final class Audio223103MetadataListener
implements MetadataTask.OnTrackInfoListener
{
    final Audio223103 owner;
    final AudioItem item;

    Audio223103MetadataListener(Audio223103 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 info)
    {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only codes -3 and -1 store the item's uri in lastBadHtml. Other codes are ignored.
        if (code == -3 || code == -1)
        {
            owner.lastBadHtml = item.uri;
        }
    }
}
