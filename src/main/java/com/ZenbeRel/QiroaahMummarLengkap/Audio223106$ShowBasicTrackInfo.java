package com.ZenbeRel.QiroaahMummarLengkap;

/**
 * Shows the Track Info dialog with only the item's own title and description.
 */
final class Audio223106$ShowBasicTrackInfo implements Runnable
{
    final Audio223106 outer;
    final AudioItem item;

    Audio223106$ShowBasicTrackInfo(Audio223106 audio, AudioItem audioItem)
    {
        item = audioItem;
        outer = audio;
    }
    @Override
    public final void run()
    {
        outer.removeDialog(3);

        outer.metadataTask = null;

        outer.trackInfoScrollY = 0;

        // These are the same values TrackInfoCallback sets for a null trackInfo.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        // The lookup is marked done after all the field assignments above.
        outer.pendingItem = null;

        outer.showingTrackInfo = true;

        // Fire the dialog.
        outer.showDialog(2);
    }
    
}
