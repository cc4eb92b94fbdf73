/*
 * Runnable that fills the outer activity's track-info fields from the item alone, leaving artist,
 * album, year and shoutcast blank, then resets the scroll and shows dialog 2.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223105ShowTrackInfoTask implements Runnable {

	final Audio223105 outer;
	final AudioItem item;
	
	Audio223105ShowTrackInfoTask(Audio223105 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Clearing metadataTask drops the reference to the finished lookup.
		outer.metadataTask = null;
		
		outer.trackInfoScrollY = 0;
		
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = ""; 
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";	
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		outer.pendingItem = null;
		
		outer.showingTrackInfo = true;
		outer.showDialog(2); // show the dialog
	}
}
