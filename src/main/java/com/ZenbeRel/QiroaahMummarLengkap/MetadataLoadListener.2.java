package com.ZenbeRel.QiroaahMummarLengkap;

final class MetadataLoadListener
implements MetadataTask2.LoadListener {
    final AudioItem item;
    final Audio223108 owner;

    MetadataLoadListener(Audio223108 audio3108, AudioItem audioItem) {
        this.owner = audio3108;
        this.item = audioItem;
    }

    @Override
    public final void onLoadFailed(String string, int code) {
        // For codes -3 and -1 the failed text is kept in the owner's lastBadHtml; other codes are
        // ignored.
        if (code == -3 || code == -1) {
            this.owner.lastBadHtml = string;
        }
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo2 trackInfo2) {
        Audio223108.access$3300(this.owner, this.item, trackInfo2);
    }
}
