/*
 * Removes the activity's dialog with id 3 and shows a long toast saying track info could not be
 * fetched.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

import android.widget.Toast;

final class Audio223274UnableTrackInfoTask implements Runnable
{
	final Audio223274 outer;

	Audio223274UnableTrackInfoTask(Audio223274 activity)
	{
		outer = activity;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
