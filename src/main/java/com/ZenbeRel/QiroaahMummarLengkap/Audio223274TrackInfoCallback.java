/*
 * Handles a track-info result for one AudioItem for the activity. It clears the pending request
 * and fills the activity's track-info fields from the item and the result, using empty strings
 * when the result is null. It then resets the scroll position and shows dialog id 2 after removing
 * id 3.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223274TrackInfoCallback implements TrackInfoCallback
{
	final Audio223274 outer;
	final AudioItem item;

	Audio223274TrackInfoCallback(Audio223274 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.gettingTrackInfoItem = null;
		outer.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;

		outer.showDialog(2);
	}
}
