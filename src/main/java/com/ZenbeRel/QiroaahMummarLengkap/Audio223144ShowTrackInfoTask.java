/*
 * Runnable that opens dialog 2 for one AudioItem with no looked-up details: after closing dialog 3
 * and clearing trackInfoTask and pendingItem, it sets title and description from the item and
 * empties artist, album, year and shoutcast.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223144ShowTrackInfoTask implements Runnable {
    final Audio223144 outer;
    final AudioItem item;

    Audio223144ShowTrackInfoTask(Audio223144 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
