/*
 * Runnable that closes dialog 3 and opens dialog 2, with artist, album, year and shoutcast emptied
 * and the scroll offset reset.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

/**
 * Shows the track info dialog using only the item's title and description.
 */
final class Audio223274ShowTrackInfoTask implements Runnable
{
	final Audio223274 outer;
	final AudioItem item;

	Audio223274ShowTrackInfoTask(Audio223274 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		// trackInfoTask and gettingTrackInfoItem stay untouched here, unlike in
		// Audio223274TrackInfoCallback.
		outer.removeDialog(3);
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
}
