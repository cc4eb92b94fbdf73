/*
 * Shows the owner's track-info dialog using only the item's title and description. It clears the
 * pending metadata task and item, blanks the other fields, resets the scroll and swaps dialog 3
 * for dialog 2.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223095ShowTrackInfoTask
	implements Runnable
{

	final Audio223095 owner;
	final AudioItem item;

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	Audio223095ShowTrackInfoTask(Audio223095 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}
}
