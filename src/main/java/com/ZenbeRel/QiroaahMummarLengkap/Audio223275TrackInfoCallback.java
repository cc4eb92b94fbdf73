/*
 * Handles a track-info result for one AudioItem by clearing the owner's pending lookup, copying
 * the item's title and description and the result's artist, album and year into the owner's
 * fields, and then replacing dialog 3 with dialog 2. A null result leaves artist, album and year
 * blank, and the shoutcast text and scroll position are reset on every call.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223275TrackInfoCallback
        implements TrackInfoCallback {
    final Audio223275 owner;
    final AudioItem item;

    Audio223275TrackInfoCallback(Audio223275 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
