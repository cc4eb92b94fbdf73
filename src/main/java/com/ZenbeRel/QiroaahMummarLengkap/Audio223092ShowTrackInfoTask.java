/*
 * Fallback for one item that closes dialog 3 and clears pendingTask and pendingItem. It then shows
 * dialog 2 with the item's title and description.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223092ShowTrackInfoTask implements Runnable
{
	final  AudioItem item;

	Audio223092ShowTrackInfoTask( Audio223092 activity, AudioItem audioItem )
	{
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog( 3 );
		owner.pendingTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		// Blank strings, not null, so no field carries over from an earlier track.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog( 2 );
	}

	final Audio223092 owner;
}
