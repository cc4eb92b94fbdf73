/*
 * Run on the activity, it removes dialog 3 and then shows a long toast saying the track info could
 * not be obtained.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

import android.widget.Toast;

final class Audio223272UnableTrackInfoTask implements Runnable {

    final   Audio223272     outer;

    Audio223272UnableTrackInfoTask(Audio223272 plainAudio) {
        this.outer = plainAudio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        Toast.makeText(outer, R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}
