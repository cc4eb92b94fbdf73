/*
 * Runnable run when track info cannot be obtained: it closes dialog 3 and shows
 * unable_to_get_track_info as a long toast, with outerActivity as the toast's context.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

import android.widget.Toast;

final class Audio223273UnableTrackInfoTask implements Runnable {
    final Audio223273 outerActivity;
    
    Audio223273UnableTrackInfoTask(Audio223273 outerActivity)
    {
        super();
        this.outerActivity = outerActivity;
    }

    @Override
    public final void run()
    {
            outerActivity.removeDialog(3);
            // Removes dialog 3 and shows a long toast.
            Toast.makeText(outerActivity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
