/*
 * Fills the activity's track-info fields for one AudioItem from a TrackInfo result, then removes
 * dialog 3 and shows dialog 2; the title and description always come from the item, not from the
 * result.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223266TrackInfoCallback implements TrackInfoCallback {
    final Audio223266 audio;
    final AudioItem item;

    Audio223266TrackInfoCallback(Audio223266 activity, AudioItem item) {
        this.audio = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.metadataTask = null;
        this.audio.trackInfoTitle = this.item.title;
        // A null result counts as no metadata: artist, album and year become empty strings, the
        // same values Audio223266ShowTrackInfoTask sets.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.pendingItem = null;
        this.audio.showDialog(2);
    }
}
