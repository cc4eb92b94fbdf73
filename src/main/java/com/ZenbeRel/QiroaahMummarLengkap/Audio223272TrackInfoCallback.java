package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223272TrackInfoCallback implements TrackInfoCallback {

    final   Audio223272     outer;
    final   AudioItem       item;

    Audio223272TrackInfoCallback(Audio223272 plainAudio, AudioItem audioItem) {
        this.outer = plainAudio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);

        outer.trackInfoTask = null;
        outer.pendingTrackItem = null;

        outer.trackInfoTitle = item.title;
        // A null trackInfo still shows dialog 2, with empty artist, album and year.
        if ( trackInfo != null ) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Cleared every time, so stream details from an earlier track never carry over.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;

        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
