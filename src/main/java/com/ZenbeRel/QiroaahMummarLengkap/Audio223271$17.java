package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223271$17 implements TrackInfoCallback {
    final /* synthetic */ Audio223271 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio223271$17(Audio223271 audio223271, AudioItem audioItem) {
        this.this$0 = audio223271;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the refresh animation stopped before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.stopRefreshAnimation();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null trackInfo still opens the dialog, with blank artist, album and year.
        // trackInfoShoutcast is always cleared.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
