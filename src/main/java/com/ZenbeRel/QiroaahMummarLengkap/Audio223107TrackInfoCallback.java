package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223107TrackInfoCallback implements TrackInfoCallback
{
    final Audio223107 owner;
    final AudioItem item;

    Audio223107TrackInfoCallback(Audio223107 audio, AudioItem audioItem)
    {
        super();
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        // The lookup is cleared first; all fields are set below, so none keeps an old value.
        owner.pendingTask = null;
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
        owner.pendingItem = null;
        // The flag is set before the scroll is reset, which runs before dialog 2 is shown.
        owner.showingTrackInfo = true;
        owner.trackInfoScrollY = 0;
        owner.showDialog(2);
    }
}
