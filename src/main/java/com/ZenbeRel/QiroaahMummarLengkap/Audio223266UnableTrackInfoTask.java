/*
 * Runnable that reports a failed track info lookup by closing dialog 3 and showing a long toast;
 * metadataTask and pendingItem keep their values.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

import android.widget.Toast;

final class Audio223266UnableTrackInfoTask implements Runnable {
    final Audio223266 audio;

    Audio223266UnableTrackInfoTask(Audio223266 activity) {
        this.audio = activity;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
