/*
 * Closes dialog 3 on the held Audio223144, as the track info callback also does, then shows a long
 * toast saying track info could not be obtained.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

import android.widget.Toast;

final class Audio223144UnableTrackInfoTask implements Runnable {
    final Audio223144 outer;

    Audio223144UnableTrackInfoTask(Audio223144 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
