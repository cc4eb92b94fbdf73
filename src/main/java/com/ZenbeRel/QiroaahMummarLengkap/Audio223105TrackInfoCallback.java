/*
 * Callback that takes looked-up track data, copies artist, album and year into the outer
 * activity's track-info fields, fills title and description from the item, resets the scroll and
 * shows dialog 2.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223105TrackInfoCallback implements TrackInfoCallback {

	final Audio223105 outer;
	final AudioItem item;
	
	Audio223105TrackInfoCallback(Audio223105 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo data) {
		outer.removeDialog(3);
		outer.metadataTask = null;
		
		// Display the Quick Viewer dialog with the metadata within it
		outer.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings rather than null.
		if (data != null) {
			outer.trackInfoArtist = data.artist;
			outer.trackInfoAlbum = data.album;
			outer.trackInfoYear = data.year;
		} else {
			outer.trackInfoArtist = ""; 
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";		
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		outer.pendingItem = null;
		
		outer.showingTrackInfo = true;
		outer.trackInfoScrollY = 0;
		outer.showDialog(2); // show the dialog
	}
}
