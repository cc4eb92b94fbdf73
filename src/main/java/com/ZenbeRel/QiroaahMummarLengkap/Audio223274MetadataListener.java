package com.ZenbeRel.QiroaahMummarLengkap;

/**
 * Passes loaded metadata on to the activity and keeps the item's uri for some metadata errors.
 */
final class Audio223274MetadataListener implements MetadataTask.OnTrackInfoListener
{
	final Audio223274 outer;
	final AudioItem item;

	Audio223274MetadataListener(Audio223274 activity, AudioItem audioItem)
	{
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 metadata)
	{
		this.outer.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(String html, int code)
	{
		// Only codes -3 and -1 keep the item's uri; all other error codes are ignored.
		if ((code == -3) || (code == -1))
		{
			outer.lastBadHtml = item.uri;
		}
	}
}
