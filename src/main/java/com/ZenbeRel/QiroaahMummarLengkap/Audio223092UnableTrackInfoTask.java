package com.ZenbeRel.QiroaahMummarLengkap;

import android.widget.Toast;

final class Audio223092UnableTrackInfoTask implements Runnable
{
	final  Audio223092 this$0;

	Audio223092UnableTrackInfoTask( Audio223092 audio223092_1 )
	{
		this$0 = audio223092_1;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog( 3 );
		// A duration of 1 equals Toast.LENGTH_LONG. Dialog 3 is removed first.
		Toast.makeText( this$0, R.string.unable_to_get_track_info, 1 ).show();
	}
}
