/*
 * Runnable holding the activity; run shows a long toast with the unable_to_get_track_info string
 * after removing dialog 3, leaving other state unchanged.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

import android.widget.Toast;

final class Audio223112UnableTrackInfoTask implements Runnable
{

    Audio223112UnableTrackInfoTask(Audio223112 activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio223112 outer;
}
