package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223098MetadataListener implements MetadataTask.OnTrackInfoListener {
    final Audio223098 this$0;
    final AudioItem val$item;
    
    Audio223098MetadataListener(final Audio223098 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo2 trackInfo) {
        this.this$0.showTrackInfo(this.val$item, trackInfo);
    }
    
    @Override
    public final void onError(final String badHtml, final int errorCode) {
        // Only error codes -3 and -1 keep the item's URL. Other codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.this$0.lastBadHtml = this.val$item.uri;
        }
    }
}
