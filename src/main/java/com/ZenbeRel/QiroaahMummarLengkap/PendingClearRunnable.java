/*
 * Removes dialog 3 from the Audio223087 activity and shows the unable_to_get_track_info string as
 * a long toast.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

import android.widget.Toast;

final class PendingClearRunnable implements Runnable {
	final Audio223087 audio;

	PendingClearRunnable(Audio223087 par1AudioList) {
		super();
		audio = par1AudioList;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
