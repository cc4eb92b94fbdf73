/*
 * Runnable that takes the owner; on run the track info fields and flags stay as they were, and a
 * long toast is shown.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

import android.widget.Toast;

final class Audio223103UnableTrackInfoTask
implements Runnable
{
    final Audio223103 owner;

    Audio223103UnableTrackInfoTask(Audio223103 activity)
    {
        owner = activity;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Closes dialog 3 and reports the failure.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
