/*
 * Run when a track-info lookup fails: it removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {

	final Audio223091 audio;

	TrackInfoFailedRunnable(Audio223091 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// show toast message instead
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
