package com.ZenbeRel.QiroaahMummarLengkap;

/**
 * Passes track info for item to Audio223092.showTrackInfo.
 */
final class Audio223092MetadataListener implements MetadataTask.OnTrackInfoListener
{
	final  AudioItem item;

	Audio223092MetadataListener( Audio223092 activity, AudioItem audioItem )
	{
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo( TrackInfo2 trackInfo )
	{
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError( String html, int code )
	{
		// Only codes -3 and -1 store the item's uri in lastHtml. Other codes keep the old value.
		if ( code != -3 && code != -1 )
			return;
		owner.lastHtml = item.uri;
	}

	final Audio223092 owner;
}
