/*
 * Copies a track info lookup result, plus the item's title and description, into Audio223094's
 * track info fields, clears its pending task and item, then swaps dialog 3 for dialog 2.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

final class TrackInfoDialogCallback implements TrackInfoCallback {

	final AudioItem item;
	final Audio223094 Audio223094;

	TrackInfoDialogCallback(Audio223094 Audio223094, AudioItem item) {
		this.Audio223094 = Audio223094;
		this.item = item;
	}


	@Override
	public final void onTrackInfo(TrackInfo info) {
		Audio223094.removeDialog(3);
		
		// The lookup is over
		Audio223094.pendingTask = null;
		
		Audio223094.trackInfoTitle = item.title;
		
		// Got it?
		if (info != null) {
			Audio223094.trackInfoArtist = info.artist;
			Audio223094.trackInfoAlbum = info.album;	
			Audio223094.trackInfoYear = info.year;	
		}
		else {
			Audio223094.trackInfoArtist = "";
			Audio223094.trackInfoAlbum = "";	
			Audio223094.trackInfoYear = "";					
		}

		Audio223094.trackInfoShoutcast = "";
		
		Audio223094.trackInfoDescription = item.description;		

		Audio223094.trackInfoScrollY = 0;
		Audio223094.showingTrackInfo = true;
		Audio223094.pendingItem = null;
		Audio223094.showDialog(2);
	}

}
