/*
 * A Runnable that fills the activity's track-info fields from the item alone, with title and
 * description from the item and artist, album, year and shoutcast set to empty, then removes
 * dialog id 3 and shows dialog id 2.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223273ShowTrackInfoTask implements Runnable {
    final Audio223273 outerActivity;
    final AudioItem item;
    
    Audio223273ShowTrackInfoTask(Audio223273 outerActivity, AudioItem item)
    {
        this.outerActivity = outerActivity;
        this.item = item;
    }

	@Override
	public final void run()
    {
            outerActivity.removeDialog(3);
            outerActivity.trackInfoTitle = item.title;
            outerActivity.trackInfoArtist = "";
            outerActivity.trackInfoAlbum = "";
            outerActivity.trackInfoYear = "";
            outerActivity.trackInfoShoutcast = "";
            outerActivity.trackInfoDescription = item.description;
            outerActivity.trackInfoScrollY = 0;
            outerActivity.showingTrackInfo = true;
            outerActivity.showDialog(2);
    }
}
