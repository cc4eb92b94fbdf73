package com.ZenbeRel.QiroaahMummarLengkap;

/**
 * Callback when track info is loaded or loading fails.
 */
final class TrackInfoLoadCallback implements TrackInfoCallback {

    final Audio223142 audio;
    final AudioItem item;

    TrackInfoLoadCallback(Audio223142 audio, AudioItem item_in) {
        this.audio = audio;
        this.item = item_in;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo ti) {

        // Remove the loading dialog (ID 3).
        audio.removeDialog(3);
        Audio223142.dismissDialog(audio);

        audio.trackInfoSource = item.source;

        // A null TrackInfo still shows the dialog, with title, artist and album blank.
        if (ti != null) {
            audio.trackInfoTitle = ti.title;
            audio.trackInfoArtist = ti.artist;
            audio.trackInfoAlbum = ti.album;
        }
        else {
            audio.trackInfoTitle = "";
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
        }

        // The comment is always blank, and only the source and name come from the item.
        audio.trackInfoComment = "";
        audio.trackInfoName = item.name;
        Audio223142.setTrackInformationTextViews(audio);

        // The flag is set before the refresh runs.
        audio.trackInfoRequested = true;
        Audio223142.refreshTrackInfo(audio);

        // Show the track info dialog (ID 2).
        audio.showDialog(2);
    }
}
