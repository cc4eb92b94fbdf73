package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223101$16 implements MetadataTask2.LoadListener
{

	final AudioItem item;
	final Audio223101 owner;
	
	Audio223101$16(Audio223101 audio223101, AudioItem audioItem)
	{
		owner = audio223101;
		item = audioItem;
	}
	
    @Override
    public final void onLoadComplete(TrackInfo2 trackinfo2)
    {
        Audio223101.access$3300(owner, item, trackinfo2);
    }

    /**
     * Only codes -3 and -1 store the html on the owner. Other codes are ignored.
     */
    @Override
    public final void onLoadError(final String html, int i)
    {
    	if (i == -3 || i == -1)
        {
        	owner.lastBadHtml = html;
        	return;
        }
    }
}
