/*
 * Routes a MetadataTask outcome for one AudioItem back to outer. A TrackInfo2 result goes to
 * onTrackInfoLoaded together with the item, and an error may record the item's uri in lastBadHtml.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223144MetadataListener implements MetadataTask.OnTrackInfoListener {
    final Audio223144 outer;
    final AudioItem item;

    Audio223144MetadataListener(Audio223144 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 metadata) {
        outer.onTrackInfoLoaded(item, metadata);
    }

    @Override
    public final void onError(String html, int status) {
        // Only statuses -3 and -1 record the item's uri in outer.lastBadHtml; other errors are
        // ignored.
        if (status == -3 || status == -1) {
            outer.lastBadHtml = item.uri;
        }
    }
}
