/*
 * Callback run when a track-info lookup for item ends: it clears trackInfoTask and trackInfoItem,
 * fills outer's track-info fields from the item and the result, resets the scroll to the top and
 * shows dialog 2.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223271TrackInfoCallback implements TrackInfoCallback {
    final Audio223271 outer;
    final AudioItem item;

    Audio223271TrackInfoCallback(Audio223271 outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the lookup cleared before dialog 2 is shown.
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.trackInfoItem = null;
        this.outer.trackInfoTitle = this.item.title;
        // With no result, artist, album and year are emptied so an earlier track's values are not
        // kept.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // Stream details are always emptied here, never taken from trackInfo.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
