/*
 * A Runnable that removes dialog 3 on the owning Audio223275 and shows a long toast saying track
 * info could not be fetched.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

import android.widget.Toast;

final class Audio223275UnableTrackInfoTask
        implements Runnable {
    final Audio223275 owner;

    Audio223275UnableTrackInfoTask(Audio223275 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
