/*
 * Receives the looked-up TrackInfo for one AudioItem, writes it into owner's shared info fields,
 * then opens dialog 2. Title and description always come from the item, while artist, album and
 * year come from info when it is present.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223143TrackInfoCallback implements TrackInfoCallback {
    final Audio223143 owner;
    final AudioItem item;

    Audio223143TrackInfoCallback(Audio223143 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }


    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
        owner.removeDialog(3);
        // Both lookup references are cleared before any info field is written.
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.infoTitle = item.title;
        if (info != null) {
            owner.infoArtist = info.artist;
            owner.infoAlbum = info.album;
            owner.infoYear = info.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        // Shoutcast is blanked on both branches, whatever info holds.
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.trackInfoScrollY = 0;
        // Set before showDialog(2) is called.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
