package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223095$16
	implements MetadataLoadTask.LoadListener
{

	final Audio223095 owner;
	final AudioItem item;

	@Override
	public final void onMetadataLoaded(StreamMetadata streammetadata)
	{
		Audio223095.access$3300(owner, item, streammetadata);
	}

	/**
	 * Codes -1 and -3 keep the html in owner.lastBadHtml; -2 and any other code are ignored.
	 */
	@Override
	public final void onError(String html, int errorCode)
	{
		switch (errorCode)
		{
		case -1: 
		case -3: 
			owner.lastBadHtml = html;
			break;

		case -2: 
			break;
		}
	}

	Audio223095$16(Audio223095 audio223095, AudioItem audioitem)
	{
		owner = audio223095;
		item = audioitem;
	}
}
