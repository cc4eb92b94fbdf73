/*
 * Runnable that opens dialog 2 for one AudioItem without looked-up details: it closes dialog 3,
 * clears infoTask and pendingItem, and takes title and description from the item.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223143ShowTrackInfoTask implements Runnable {
    final Audio223143 owner;
    final AudioItem item;

    Audio223143ShowTrackInfoTask(Audio223143 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.infoTitle = item.title;
        // Artist, album, year and shoutcast are blanked so no earlier track's values remain.
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
