/*
 * Copies the fetched TrackInfo and the captured item's title and description into the activity's
 * track-info fields, clears the pending task and item, then closes dialog 3 and opens dialog 2.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223090TrackInfoCallback implements TrackInfoCallback {
	final AudioItem item;
	final Audio223090 audio;

	/**
 * Captures the current AudioItem in an anonymous inner class.
 */
Audio223090TrackInfoCallback(Audio223090 activity, AudioItem item) {
		audio = activity;
		this.item = item;
		
	}

	@Override
	public void onTrackInfo(TrackInfo info){
		
		audio.removeDialog(3);
		audio.pendingTask = null;
		audio.trackInfoTitle = item.title;
		
		if ( info != null ) {
			
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription =  item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingItem = null;
		audio.showDialog(2);	
	}
}
