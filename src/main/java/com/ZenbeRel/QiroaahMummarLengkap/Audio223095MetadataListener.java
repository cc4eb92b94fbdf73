package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223095MetadataListener
	implements MetadataTask.OnTrackInfoListener
{

	final Audio223095 owner;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo)
	{
		owner.showTrackInfo(item, trackInfo);
	}

	/**
	 * Codes -1 and -3 keep the item's uri in owner.lastBadHtml; -2 and any other code are ignored.
	 */
	@Override
	public final void onError(String html, int errorCode)
	{
		switch (errorCode)
		{
		case -1: 
		case -3: 
			owner.lastBadHtml = item.uri;
			break;

		case -2: 
			break;
		}
	}

	Audio223095MetadataListener(Audio223095 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}
}
