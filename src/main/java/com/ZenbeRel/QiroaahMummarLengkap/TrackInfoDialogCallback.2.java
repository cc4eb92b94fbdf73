package com.ZenbeRel.QiroaahMummarLengkap;

/**
 * Dialog 3 is removed before dialog 2 is shown. The title and description always come from the
 * item, not from trackInfo.
 */
final class TrackInfoDialogCallback
implements TrackInfoCallback {
    final AudioItem item;
    final Audio223108 owner;

    TrackInfoDialogCallback(Audio223108 audio3108, AudioItem audioItem) {
        this.owner = audio3108;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audio223108.access$5300(this.owner);
        this.owner.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackArtist = trackInfo.artist;
            this.owner.trackAlbum = trackInfo.album;
            this.owner.trackYear = trackInfo.year;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
        }
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        Audio223108.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        Audio223108.access$5500(this.owner);
        this.owner.showDialog(2);
    }
}
