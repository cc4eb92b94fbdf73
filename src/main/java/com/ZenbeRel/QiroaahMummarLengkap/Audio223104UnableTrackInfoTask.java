/*
 * A Runnable that closes the activity's dialog 3 and shows a long toast saying track info could
 * not be obtained.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

import android.widget.Toast;

final class Audio223104UnableTrackInfoTask implements Runnable {
	Audio223104UnableTrackInfoTask(Audio223104 activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

	final Audio223104 owner;
}
