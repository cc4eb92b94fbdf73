/*
 * Runnable that removes dialog 3 from the owner and shows a long toast; the owner's track info
 * fields are left as they are.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

import android.widget.Toast;

final class Audio223110UnableTrackInfoTask
    implements Runnable
{

    final Audio223110 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio223110UnableTrackInfoTask(Audio223110 audio)
    {
        owner = audio;
    }
}
