package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223272ShowTrackInfoTask implements Runnable {

    final   Audio223272     outer;
    final   AudioItem       item;

    Audio223272ShowTrackInfoTask(Audio223272 plainAudio, AudioItem item) {
        this.outer = plainAudio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fills the info fields from the item alone and leaves artist, album, year and stream
        // details empty.
        outer.removeDialog(3);

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;

        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
