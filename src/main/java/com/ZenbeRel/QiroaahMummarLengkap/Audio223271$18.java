package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223271$18 implements Runnable {
    final /* synthetic */ Audio223271 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio223271$18(Audio223271 audio223271, AudioItem audioItem) {
        this.this$0 = audio223271;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.stopRefreshAnimation();
        // This gives the same fields as a null lookup, but prepareTrackInfoDialog runs before the
        // fields are set rather than after refreshTrackInfoViews.
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
