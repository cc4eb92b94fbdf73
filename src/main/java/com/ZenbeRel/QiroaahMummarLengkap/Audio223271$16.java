package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223271$16 implements MetadataLoadTask.LoadListener {
    final /* synthetic */ Audio223271 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio223271$16(Audio223271 audio223271, AudioItem audioItem) {
        this.this$0 = audio223271;
        this.val$item = audioItem;
    }

    @Override
    public final void onSuccess(StreamMetadata streamMetadata) {
        this.this$0.showTrackInfo(this.val$item, streamMetadata);
    }

    @Override
    public final void onError(String lastBadHtml, int errorCode) {
        // Only error codes -3 and -1 store the returned text in lastBadHtml. Other codes keep the
        // previous value and show nothing.
        if (errorCode == -3 || errorCode == -1) {
            this.this$0.lastBadHtml = lastBadHtml;
        }
    }
}
