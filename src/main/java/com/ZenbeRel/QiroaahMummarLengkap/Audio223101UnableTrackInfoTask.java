/*
 * Run removes dialog 3 from the owner and shows a long toast saying track info could not be
 * obtained; no fields change.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

import android.widget.Toast;

final class Audio223101UnableTrackInfoTask implements Runnable
{

	final Audio223101 owner;
	
	Audio223101UnableTrackInfoTask(Audio223101 activity)
	{
		owner = activity;
	}
	
    @Override
    public final void run()
    {
    	owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
