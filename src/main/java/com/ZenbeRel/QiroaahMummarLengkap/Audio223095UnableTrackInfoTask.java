/*
 * Closes the owner's dialog 3 and shows a toast saying track info could not be got.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

import android.widget.Toast;

final class Audio223095UnableTrackInfoTask
	implements Runnable
{

	final Audio223095 owner;

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

	Audio223095UnableTrackInfoTask(Audio223095 activity)
	{
		owner = activity;
	}
}
