/*
 * Closes dialog 3 on the owner and shows a long toast saying track info couldn't be fetched.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

import android.widget.Toast;

final class Audio223092UnableTrackInfoTask implements Runnable
{
	final  Audio223092 owner;

	Audio223092UnableTrackInfoTask( Audio223092 activity )
	{
		owner = activity;
	}

	@Override
	public final void run()
	{
		owner.removeDialog( 3 );
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText( owner, R.string.unable_to_get_track_info, 1 ).show();
	}
}
