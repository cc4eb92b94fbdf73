package com.ZenbeRel.QiroaahMummarLengkap;

/**
 * Passes loaded metadata on to the activity and keeps the HTML for some metadata errors.
 */
final class Audio223274$16 implements MetadataLoadTask.LoadListener
{
	final Audio223274 outer;
	final AudioItem item;

	Audio223274$16(Audio223274 activity, AudioItem audioItem)
	{
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void onMetadataLoaded(StreamMetadata metadata)
	{
		Audio223274.access$3300(this.outer, this.item, metadata);
	}

	@Override
	public final void onMetadataError(String html, int metadataType)
	{
		// Only types -3 and -1 keep the HTML; all other error types are ignored.
		if ((metadataType == -3) || (metadataType == -1))
		{
			outer.lastBadHtml = html;
		}
	}
}
