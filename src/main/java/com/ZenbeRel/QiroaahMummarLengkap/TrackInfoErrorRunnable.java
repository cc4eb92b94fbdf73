/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched, leaving the
 * pending task and item as they were.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio223094 Audio223094;

	TrackInfoErrorRunnable(Audio223094 Audio223094) {
		this.Audio223094 = Audio223094;
	}


	@Override
	public final void run() {
		Audio223094.removeDialog(3);
		
		Toast.makeText(Audio223094, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}

}
