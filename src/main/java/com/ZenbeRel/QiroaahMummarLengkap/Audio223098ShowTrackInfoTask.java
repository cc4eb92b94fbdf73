/*
 * Opens dialog 2 for one item once dialog 3 is closed and the pending task and item are cleared.
 * Title and description come from the item, and every other track field is left blank.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223098ShowTrackInfoTask implements Runnable {
    final Audio223098 owner;
    final AudioItem item;
    
    Audio223098ShowTrackInfoTask(final Audio223098 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // This shows the same dialog as the callback but without fetched details.
        this.owner.removeDialog(3);
        this.owner.pendingTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        // This is set before showDialog(2), so the flag is already true when the dialog is built.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
