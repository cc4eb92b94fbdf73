package com.ZenbeRel.QiroaahMummarLengkap;

/**
 * Shows the track info dialog with only the item's own details filled in.
 */
final class ShowTrackInfoRunnable implements Runnable {

    final Audio223142 audio;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio223142 audio, AudioItem item_in) {
        this.audio = audio;
        this.item = item_in;
    }

    @Override
    public final void run() {

        // Remove the loading dialog (ID 3).
        audio.removeDialog(3);
        Audio223142.dismissDialog(audio);
        // Unlike the load callback, this refresh runs before the fields are set and before
        // trackInfoRequested changes.
        Audio223142.refreshTrackInfo(audio);

        // Only the source and name come from the item; every other field is blanked.
        audio.trackInfoSource = item.source;
        audio.trackInfoTitle = "";
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoComment = "";
        audio.trackInfoName = item.name;
        Audio223142.setTrackInformationTextViews(audio);

        audio.trackInfoRequested = true;

        // Show the track info dialog (ID 2).
        audio.showDialog(2);

    }
}
