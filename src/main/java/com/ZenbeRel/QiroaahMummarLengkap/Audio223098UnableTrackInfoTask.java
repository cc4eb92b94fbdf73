/*
 * Reports a failed track-info lookup. The screen's dialog 3 is dismissed first, then the
 * unable_to_get_track_info toast appears.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

import android.widget.Toast;

final class Audio223098UnableTrackInfoTask implements Runnable {
    final Audio223098 owner;
    
    Audio223098UnableTrackInfoTask(final Audio223098 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
