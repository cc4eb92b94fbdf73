package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223107$17 implements TrackInfoCallback
{
    final Audio223107 owner;
    final AudioItem item;

    Audio223107$17(Audio223107 audio, AudioItem audioItem)
    {
        super();
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        // State is cleared first, so fields not set below never keep values from an earlier track.
        Audio223107.clearTrackInfoState(owner);
        owner.trackInfoTitle = item.title;
        // A null trackInfo shows empty artist, album and year rather than stale ones.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio223107.prepareTrackInfoFields(owner);
        // The flag is set before refreshTrackInfoView, which runs before dialog 2 is shown.
        owner.showingTrackInfo = true;
        Audio223107.refreshTrackInfoView(owner);
        owner.showDialog(2);
    }
}
