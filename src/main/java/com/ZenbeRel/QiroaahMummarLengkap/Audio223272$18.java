package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223272$18 implements Runnable {

    final   Audio223272     outer;
    final   AudioItem       item;

    Audio223272$18(Audio223272 plainAudio, AudioItem item) {
        this.outer = plainAudio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fills the info fields from the item alone and leaves artist, album, year and comment
        // empty.
        outer.removeDialog(3);

        outer.clearTrackInfoRequest();
        // Unlike $17, this runs before trackInfoShown is set.
        outer.updateMetadataDisplay();

        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.updateTrackInfoBar();

        outer.trackInfoShown = true;
        outer.showDialog(2);
    }
}
