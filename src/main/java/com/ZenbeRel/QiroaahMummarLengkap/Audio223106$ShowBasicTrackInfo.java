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

        Audio223106.access$5300(outer);

        outer.specifyStreamSources();

        // These are the same values TrackInfoCallback sets for a null trackInfo.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        // This must stay after all the field assignments above.
        outer.updateTrackInfoMessage();

        outer.showingTrackInfo = true;

        // Fire the dialog.
        outer.showDialog(2);
    }
    
}
