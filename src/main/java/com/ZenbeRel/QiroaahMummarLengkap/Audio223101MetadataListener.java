package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223101MetadataListener implements MetadataTask.OnTrackInfoListener
{

	final AudioItem item;
	final Audio223101 owner;
	
	Audio223101MetadataListener(Audio223101 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}
	
    @Override
    public final void onTrackInfo(TrackInfo2 info)
    {
        owner.showTrackInfo(item, info);
    }

    /**
     * Only codes -3 and -1 store the item's uri on the owner. Other codes are ignored.
     */
    @Override
    public final void onError(final String html, int code)
    {
    	if (code == -3 || code == -1)
        {
        	owner.lastBadHtml = item.uri;
        	return;
        }
    }
}
