package com.ZenbeRel.QiroaahMummarLengkap;

/**
 * Passes the metadata loaded for one item back to Audio223103 along with that item.
 */
final class Audio223103$16
implements MetadataTask2.LoadListener
{
    final Audio223103 this$0;
    final AudioItem item;

    Audio223103$16(Audio223103 audio223103, AudioItem audioItem)
    {
        this$0 = audio223103;
        item = audioItem;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackinfo2)
    {
        Audio223103.access$3300(this$0, item, trackinfo2);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only codes -3 and -1 change statusMessage. Other codes are ignored.
        if (i == -3 || i == -1)
        {
            this$0.statusMessage = s;
        }
    }
}
