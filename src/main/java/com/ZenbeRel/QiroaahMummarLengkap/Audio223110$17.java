package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223110$17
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
        this$0.labelProgress();
        this$0.trackTitle = val$item.title;
        if(track != null)
        {
            this$0.trackArtist = track.artist;
            this$0.trackAlbum = track.album;
            this$0.trackYear = track.year;
        } else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        this$0.showTrackInfoDialog();
        this$0.showingTrackInfo = true;
        this$0.configureDialogView();
        this$0.showDialog(2);
    }

    Audio223110$17(Audio223110 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }
}
