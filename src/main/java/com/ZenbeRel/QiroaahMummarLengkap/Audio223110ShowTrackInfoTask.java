/*
 * Runnable that shows the track info dialog from the item's own title and description. It drops
 * the pending metadata lookup, removes dialog 3, resets the scroll position and opens dialog 2.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223110ShowTrackInfoTask
    implements Runnable
{

    final Audio223110 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.metadataTask = null; owner.pendingItem = null;
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = item.title;
        // Fields that AudioItem does not provide are blanked, so values from a previously shown
        // track do not carry over.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio223110ShowTrackInfoTask(Audio223110 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;
    }
}
