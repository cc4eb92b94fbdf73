package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223272MetadataListener implements MetadataTask.OnTrackInfoListener {

    final   Audio223272     outer;
    final   AudioItem       item;

    Audio223272MetadataListener(Audio223272 plainAudio, AudioItem audioItem) {
        this.outer = plainAudio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 metadata) {
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int code) {
        // Only the values -3 and -1 keep the item's uri in lastBadHtml. Any other value is ignored.
        if ( code == -3 || code == -1 ) {
            outer.lastBadHtml = item.uri;
        }
    }
}
