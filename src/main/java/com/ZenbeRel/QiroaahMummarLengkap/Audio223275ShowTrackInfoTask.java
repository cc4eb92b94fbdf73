/*
 * A Runnable that fills the owning Audio223275's track-info fields from one item alone, then swaps
 * dialog 3 for dialog 2.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

/**
 * Shows dialog 2 with only the item's title and description. Every other track field is blanked.
 */
final class Audio223275ShowTrackInfoTask
        implements Runnable {
    final Audio223275 owner;
    final AudioItem item;

    Audio223275ShowTrackInfoTask(Audio223275 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        // Every field is set before showDialog(2), so the dialog shows this item's values and no
        // leftovers from an earlier item.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
