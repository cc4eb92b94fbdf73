/*
 * Receives track info for one AudioItem and applies it to its owning Audio223098: it removes
 * dialog 3, clears the pending task and item, fills the track-info fields from the item and the
 * TrackInfo, and shows dialog 2.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223098TrackInfoCallback implements TrackInfoCallback {
    final Audio223098 owner;
    final AudioItem item;
    
    Audio223098TrackInfoCallback(final Audio223098 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.pendingTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null TrackInfo leaves artist, album and year as empty strings, not nulls.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // All fields are set before dialog 2 is shown; it opens at the top.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
