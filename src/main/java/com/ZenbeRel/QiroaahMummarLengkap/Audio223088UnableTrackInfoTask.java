/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

import android.widget.Toast;

final class Audio223088UnableTrackInfoTask implements Runnable {
	final Audio223088 owner;

	Audio223088UnableTrackInfoTask(Audio223088 activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
