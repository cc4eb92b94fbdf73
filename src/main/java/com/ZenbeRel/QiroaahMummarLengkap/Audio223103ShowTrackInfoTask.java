/*
 * Runnable that removes dialog 3 from the owner and opens dialog 2 for one item without looked-up
 * details.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223103ShowTrackInfoTask
implements Runnable
{
    final Audio223103 owner;
    final AudioItem item;

    Audio223103ShowTrackInfoTask(Audio223103 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    /**
     * Shows the same dialog with every text field empty except title and description.
     */
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // metadataTask and gettingTrackInfo are both cleared before showDialog, so the owner holds
        // neither reference when dialog 2 is shown.
        owner.metadataTask = null;
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = item.title;
        owner.trackInfoYear = "";
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.gettingTrackInfo = null;
        // The flag is set only after every field is filled, then showDialog(2) runs.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
