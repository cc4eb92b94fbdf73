/*
 * Callback that receives a track info lookup result and fills the owner's track info fields from
 * it and from the item's title and description. It then removes dialog 3, clears the pending
 * lookup and opens dialog 2.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223110TrackInfoCallback
    implements TrackInfoCallback
{

    final Audio223110 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo track)
    {
        owner.removeDialog(3);
        owner.metadataTask = null; owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blank instead of
        // keeping the previous track's values.
        if(track != null)
        {
            owner.trackInfoArtist = track.artist;
            owner.trackInfoAlbum = track.album;
            owner.trackInfoYear = track.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.trackInfoScrollY = 0;
        owner.showDialog(2);
    }

    Audio223110TrackInfoCallback(Audio223110 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;
    }
}
