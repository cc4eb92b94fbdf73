package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223139MetadataListener implements MetadataTask.OnTrackInfoListener {
	final Audio223139 activity;
	final AudioItem item;

	Audio223139MetadataListener(Audio223139 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 metadata) {
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html,
	    int error) {
		// Keeps the status page's text only for error codes -3 and -1; all other errors are ignored.
		if (error == -3 || error == -1) {
			activity.lastBadHtml = html;
		}
	}
}
