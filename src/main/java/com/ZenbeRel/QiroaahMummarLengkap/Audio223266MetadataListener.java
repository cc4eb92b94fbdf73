/*
 * Passes metadata lookup results for one AudioItem to its Audio223266 activity: a result goes to
 * showTrackInfo, while an error only records the item's uri in lastBadHtml for status codes -3 and
 * -1.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223266MetadataListener implements MetadataTask.OnTrackInfoListener {
    final Audio223266 audio;
    final AudioItem item;

    Audio223266MetadataListener(Audio223266 activity, AudioItem item) {
        this.audio = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 result) {
        this.audio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String html, int statusCode) {
        // Only codes -3 and -1 keep the item's uri in lastBadHtml. Other errors are ignored.
        if (statusCode == -3 || statusCode == -1) {
            this.audio.lastBadHtml = this.item.uri;
        }
    }
}
