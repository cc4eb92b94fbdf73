package com.ZenbeRel.QiroaahMummarLengkap;

/**
 * Shows dialog 2 with only the item's title and description. The other track fields are cleared so
 * values from an earlier track do not appear.
 */
final class ShowTrackInfoRunnable
implements Runnable {
    final AudioItem item;
    final Audio223108 owner;

    ShowTrackInfoRunnable(Audio223108 audio3108, AudioItem audioItem) {
        this.owner = audio3108;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio223108.access$5300(this.owner);
        Audio223108.access$5500(this.owner);
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        Audio223108.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
