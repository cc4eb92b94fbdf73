package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223271MetadataListener implements MetadataTask.OnTrackInfoListener {
    final Audio223271 outer;
    final AudioItem item;

    Audio223271MetadataListener(Audio223271 outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 streamMetadata) {
        this.outer.showTrackInfo(this.item, streamMetadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 store the item's uri in lastBadHtml. Other codes keep the
        // previous value and show nothing.
        if (errorCode == -3 || errorCode == -1) {
            this.outer.lastBadHtml = this.item.uri;
        }
    }
}
