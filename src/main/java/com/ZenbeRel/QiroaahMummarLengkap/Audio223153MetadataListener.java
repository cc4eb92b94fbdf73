package com.ZenbeRel.QiroaahMummarLengkap;

/**
 * Sends one item's metadata result to Audio223153. On an error nothing is shown; at most the item's
 * uri is stored.
 */
final class Audio223153MetadataListener implements MetadataTask.OnTrackInfoListener
{
	final Audio223153 audio;
	final AudioItem item;
	
	Audio223153MetadataListener(Audio223153 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo2 track) {
		this.audio.showTrackInfo(this.item, track);
	}

	@Override
	public final void onError(String html, int statusCode) {
		// the item's uri is kept only for these two error codes
		if (statusCode == -3 || statusCode == -1) {
			this.audio.trackInfoHtml = this.item.uri;
		}
	}
}
