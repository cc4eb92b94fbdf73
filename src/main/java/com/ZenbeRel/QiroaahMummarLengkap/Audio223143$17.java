package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223143$17 implements TrackInfoCallback {
    final Audio223143 owner;
    final AudioItem item;

    Audio223143$17(Audio223143 audio223143, AudioItem audioItem) {
        owner = audio223143;
        item = audioItem;
    }


    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
        owner.removeDialog(3);
        Audio223143.access$5300(owner);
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
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        Audio223143.access$5100(owner);
        // Set before showDialog(2) is called.
        owner.showingTrackInfo = true;
        Audio223143.access$5500(owner);
        owner.showDialog(2);
    }
}
