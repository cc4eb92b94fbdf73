/*
 * Runs a Runnable that removes dialog 3 on its owner and shows a long toast saying track info
 * could not be obtained.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

import android.widget.Toast;

final class Audio223107UnableTrackInfoTask implements Runnable
{
    final Audio223107 owner;

    Audio223107UnableTrackInfoTask(Audio223107 audio)
    {
        super();
        owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
