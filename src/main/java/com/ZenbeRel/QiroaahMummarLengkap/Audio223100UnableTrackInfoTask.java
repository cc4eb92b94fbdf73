/*
 * Runnable for when track info cannot be obtained: run removes dialog 3 from the held activity,
 * then shows a long toast with the error message.
 */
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
    	Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio223100 outer;
}
