package com.ZenbeRel.QiroaahMummarLengkap;

/**
 * Fills the Track Info fields for one item once its TrackInfo arrives, then shows the dialog.
 */
final class Audio223106$TrackInfoCallback implements TrackInfoCallback
{
    final Audio223106 outer;
    final AudioItem item;

    Audio223106$TrackInfoCallback(Audio223106 audio, AudioItem audioItem)
    {
        item = audioItem;
        outer = audio;
    }
    /**
     * <p>Removes the Loading dialog, populates data-holding variables with
     * the TrackInfo or, if the parameter is null, empty values, and shows
     * the Track Info dialog.</p>
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);

        outer.metadataTask = null;

        // Title and description always come from the item. Only artist, album and year come from
        // trackInfo.
        outer.trackInfoTitle = item.title;

        // Prefer track info.
        if(trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else
        {
            // A null trackInfo gives empty strings, not nulls.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        // The lookup is marked done once every field above has been assigned.
        outer.pendingItem = null;

        outer.showingTrackInfo = true;

        outer.trackInfoScrollY = 0;

        // Fire the dialog.
        outer.showDialog(2);
    }
    
}
