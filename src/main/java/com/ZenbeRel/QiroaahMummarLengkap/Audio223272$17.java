package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223272$17 implements TrackInfoCallback {

    final   Audio223272     outer;
    final   AudioItem       item;

    Audio223272$17(Audio223272 plainAudio, AudioItem audioItem) {
        this.outer = plainAudio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo si) {
        outer.removeDialog(3);

        outer.clearTrackInfoRequest();

        outer.infoTitle = item.title;
        // A null si still shows dialog 2, with empty artist, album and year.
        if ( si != null ) {
            outer.infoArtist = si.artist;
            outer.infoAlbum = si.album;
            outer.infoYear = si.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        // Cleared every time, so a comment from an earlier track never carries over.
        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.updateTrackInfoBar();

        outer.trackInfoShown = true;
        outer.updateMetadataDisplay();
        outer.showDialog(2);
    }
}
