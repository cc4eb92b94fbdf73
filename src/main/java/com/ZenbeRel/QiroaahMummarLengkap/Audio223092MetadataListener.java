package com.ZenbeRel.QiroaahMummarLengkap;

/**
 * Passes track info for item to Audio223092.showTrackInfo.
 */
final class Audio223092MetadataListener implements MetadataTask.OnTrackInfoListener
{
	final  AudioItem item;

	Audio223092MetadataListener( Audio223092 audio223092_1, AudioItem audioitem )
	{
		this$0 = audio223092_1;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo( TrackInfo2 trackinfo )
	{
		this$0.showTrackInfo(item, trackinfo);
	}

	@Override
	public final void onError( String s, int i )
	{
		// Only codes -3 and -1 store the item's uri in lastHtml. Other codes keep the old value.
		if ( i != -3 && i != -1 )
			return;
		this$0.lastHtml = item.uri;
	}

	final Audio223092 this$0;
}
