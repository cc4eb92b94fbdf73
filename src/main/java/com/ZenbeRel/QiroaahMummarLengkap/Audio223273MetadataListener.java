package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223273MetadataListener implements MetadataTask.OnTrackInfoListener {
    final Audio223273 outerActivity;
    final AudioItem item;
    
    Audio223273MetadataListener(Audio223273 outerActivity, AudioItem item)
    {
        this.outerActivity = outerActivity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 streammetadata)
    {
        outerActivity.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only error codes -3 and -1 keep the item's uri in lastBadHtml; all other codes are
        // ignored.
        if(errorCode == -3 || errorCode == -1)
		{
            outerActivity.lastBadHtml = item.uri;
		}
    }
}
