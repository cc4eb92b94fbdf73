/*
 * Failure path for a track info lookup: closes dialog 3 and shows a long toast, leaving owner's
 * info fields and lookup state as they are.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

import android.widget.Toast;

final class Audio223143UnableTrackInfoTask implements Runnable {
    final Audio223143 owner;

    Audio223143UnableTrackInfoTask(Audio223143 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
