/*
 * Runnable for a failed track info lookup: it closes dialog 3 and shows a long toast, changing
 * none of outer's fields.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

import android.widget.Toast;

final class Audio223271UnableTrackInfoTask implements Runnable {
    final Audio223271 outer;

    Audio223271UnableTrackInfoTask(Audio223271 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Dialog 3 is removed before the message is shown.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
