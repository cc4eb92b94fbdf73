/*
 * Runs a Runnable that closes dialog 3, clears the pending lookup and item, and shows dialog 2
 * using only the item's title and description, with artist, album, year and shoutcast cleared.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223107ShowTrackInfoTask implements Runnable
{
    final Audio223107 owner;
    final AudioItem item;

    Audio223107ShowTrackInfoTask(Audio223107 audio, AudioItem audioItem)
    {
        super();
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.pendingTask = null;
        // Here the scroll is reset before the fields are filled in, unlike the loaded-info path.
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.pendingItem = null;
        owner.showingTrackInfo = true;
        // Dialog 2 opens only after all fields and the flag are set.
        owner.showDialog(2);
    }
}
