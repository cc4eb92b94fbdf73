package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223273$16 implements MetadataLoadTask.LoadListener {
    final Audio223273 outerActivity;
    final AudioItem item;
    
    Audio223273$16(Audio223273 audioactivity, AudioItem audioitem)
    {
        this.outerActivity = audioactivity;
        this.item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata streammetadata)
    {
        Audio223273.access$3300(outerActivity, item, streammetadata);
    }

    @Override
    public final void onLoadError(String html, int errorCode)
    {
        // Only error codes -3 and -1 keep the returned html in lastBadHtml; all other codes are
        // ignored.
        if(errorCode == -3 || errorCode == -1)
		{
            outerActivity.lastBadHtml = html;
		}
    }
}
