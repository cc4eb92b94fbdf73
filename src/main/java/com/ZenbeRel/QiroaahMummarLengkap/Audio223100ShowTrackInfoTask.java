/*
 * Puts Audio223100 into track-info mode for an item without fetched metadata. It clears the
 * pending info task, fills the title and description from the item, blanks the artist, album, year
 * and shoutcast fields, then removes dialog 3 and shows dialog 2.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223100ShowTrackInfoTask implements Runnable {

    Audio223100ShowTrackInfoTask(Audio223100 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
	    outer.trackInfoArtist = "";
    	outer.trackInfoAlbum = "";
    	outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
    	outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
    	outer.showDialog(2);
    }

    private final Audio223100 outer;
    private final AudioItem item;
}
