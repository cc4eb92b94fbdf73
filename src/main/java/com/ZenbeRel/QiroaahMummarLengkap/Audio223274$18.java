package com.ZenbeRel.QiroaahMummarLengkap;

/**
 * Shows the track info dialog using only the item's title and description.
 */
final class Audio223274$18 implements Runnable
{
	final Audio223274 outer;
	final AudioItem item;

	Audio223274$18(Audio223274 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audio223274.access$5300(this.outer);
		// Unlike $17, access$5500 runs here before the fields are set.
		Audio223274.access$5500(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		Audio223274.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
