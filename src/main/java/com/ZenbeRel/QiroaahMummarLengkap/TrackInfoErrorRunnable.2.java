package com.ZenbeRel.QiroaahMummarLengkap;

import android.widget.Toast;

final class TrackInfoErrorRunnable
implements Runnable {
    final Audio223108 owner;

    TrackInfoErrorRunnable(Audio223108 audio3108) {
        this.owner = audio3108;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Removes dialog 3 first; duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
