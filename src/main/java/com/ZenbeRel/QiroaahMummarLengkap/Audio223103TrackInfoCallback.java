/*
 * Takes track info for one audio item, fills the owning Audio223103's track-info fields from it
 * and from the item, then closes dialog 3 and opens dialog 2.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223103TrackInfoCallback
implements TrackInfoCallback
{
    final Audio223103 owner;
    final AudioItem item;

    Audio223103TrackInfoCallback(Audio223103 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed and metadataTask and gettingTrackInfo cleared before dialog 2 opens;
        // scroll resets to 0 so the new info shows from its top.
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.trackInfoTitle = item.title;
        // A null trackinfo still shows the dialog, with year, artist and album empty. The stream part
        // is always empty.
        if (trackinfo != null)
        {
            owner.trackInfoYear = trackinfo.year;
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
        } else
        {
            owner.trackInfoYear = "";
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.gettingTrackInfo = null;
        owner.showingTrackInfo = true;
        owner.trackInfoScrollY = 0;
        owner.showDialog(2);
    }
}
