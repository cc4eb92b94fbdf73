/*
 * Runnable that shows dialog 2 for one AudioItem without looked-up details, setting title and
 * description from the item and blanking artist, album, year and shoutcast.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223271ShowTrackInfoTask implements Runnable {
    final Audio223271 outer;
    final AudioItem item;

    Audio223271ShowTrackInfoTask(Audio223271 outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Unlike Audio223271TrackInfoCallback, trackInfoTask and trackInfoItem are left as they
        // are.
        this.outer.removeDialog(3);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
