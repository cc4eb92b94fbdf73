package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223272$16 implements MetadataLoadTask.LoadListener {

    final   Audio223272     outer;
    final   AudioItem       item;

    Audio223272$16(Audio223272 plainAudio, AudioItem audioItem) {
        this.outer = plainAudio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata metadata) {
        outer.showMetadata(item, metadata);
    }

    @Override
    public final void onLoadError(String html, int where) {
        // Only the values -3 and -1 keep the HTML in lastBadHtml. Any other value is ignored.
        if ( where == -3 || where == -1 ) {
            outer.lastBadHtml = html;
        }
    }
}
