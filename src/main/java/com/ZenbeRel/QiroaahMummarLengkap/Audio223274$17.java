package com.ZenbeRel.QiroaahMummarLengkap;

/**
 * Fills the track info fields and shows dialog 2.
 */
final class Audio223274$17 implements TrackInfoCallback
{
	final Audio223274 outer;
	final AudioItem item;

	Audio223274$17(Audio223274 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		Audio223274.access$5300(this.outer);
		outer.trackInfoTitle = item.title;
		// With null trackInfo, artist, album and year are set empty. Title and description always
		// come from the item.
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

		Audio223274.access$5100(outer);
		outer.showingTrackInfo = true;
		Audio223274.access$5500(outer);

		// All trackInfo fields are assigned before dialog 2 is shown.
		outer.showDialog(2);
	}
}
