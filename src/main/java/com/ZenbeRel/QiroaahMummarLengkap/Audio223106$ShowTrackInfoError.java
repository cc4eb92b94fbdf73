/*
 * Runnable that closes dialog 3 on the outer Audio223106 and shows a long toast saying the track
 * info could not be fetched.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

import android.widget.Toast;

final class Audio223106$ShowTrackInfoError implements Runnable
{
    final Audio223106 outer;

    Audio223106$ShowTrackInfoError(Audio223106 audio)
    {
        outer = audio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer,R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
    
}
