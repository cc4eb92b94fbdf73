package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223110TrackInfoCallback
    implements TrackInfoCallback
{

    final Audio223110 this$0;
    final AudioItem val$item;

    /**
     * Artist, album and year fall back to empty strings when track is null. The shoutcast field is
     * always cleared before the info dialog is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo track)
    {
        this$0.removeDialog(3);
        this$0.metadataTask = null; this$0.pendingItem = null;
        this$0.trackInfoTitle = val$item.title;
        if(track != null)
        {
            this$0.trackInfoArtist = track.artist;
            this$0.trackInfoAlbum = track.album;
            this$0.trackInfoYear = track.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.showingTrackInfo = true;
        this$0.trackInfoScrollY = 0;
        this$0.showDialog(2);
    }

    Audio223110TrackInfoCallback(Audio223110 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }
}
