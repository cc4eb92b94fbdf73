package com.ZenbeRel.QiroaahMummarLengkap;

/**
 * Shows dialog 2 using only the item's own title and description.
 */
final class Audio223266$18 implements Runnable {
    final Audio223266 audio;
    final AudioItem item;

    Audio223266$18(Audio223266 activity, AudioItem item) {
        this.audio = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio223266.access$5300(this.audio);
        Audio223266.access$5500(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // These fields are cleared so details of a previously shown track do not appear.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio223266.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
