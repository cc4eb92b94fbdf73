/*
 * Receives track info for one audio item, closes dialog 3, clears the owner's pending task and
 * item, copies the title and description from the item and the artist, album and year from the
 * result into the owner, resets the scroll position and opens dialog 2.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223092TrackInfoCallback implements TrackInfoCallback
{
	final  AudioItem item;

	Audio223092TrackInfoCallback( Audio223092 activity, AudioItem audioItem )
	{
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo( TrackInfo trackInfo )
	{
		owner.removeDialog( 3 );
		owner.pendingTask = null;
		owner.trackInfoTitle = item.title;
		// A null trackInfo gives empty strings, so artist, album and year are never null from
		// here.
		if ( trackInfo != null )
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog( 2 );
	}

	final Audio223092 owner;
}
