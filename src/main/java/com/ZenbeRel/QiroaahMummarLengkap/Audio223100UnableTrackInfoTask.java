package com.ZenbeRel.QiroaahMummarLengkap;

import android.widget.Toast;

final class Audio223100UnableTrackInfoTask implements Runnable {

    Audio223100UnableTrackInfoTask(Audio223100 audio)
    {
        outer = audio;
    }

    @Override
    public final void run()
    {
    	outer.removeDialog(3);
    	// The value 1 equals Toast.LENGTH_LONG, so the message uses the long duration.
    	Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    private final Audio223100 outer;
}
