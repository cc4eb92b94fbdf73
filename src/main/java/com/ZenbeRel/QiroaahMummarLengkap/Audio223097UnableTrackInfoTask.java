/*
 * Runnable that, on its Audio223097, removes dialog 3 and shows a long toast saying track info
 * could not be obtained.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

import android.widget.Toast;

final class Audio223097UnableTrackInfoTask implements Runnable {
	final Audio223097 audio;

	Audio223097UnableTrackInfoTask(
		final Audio223097 outerAudio
	) {
		audio = outerAudio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// The Audio223097 instance serves as the toast's Context.
		Toast.makeText(
			audio,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG
		).show();
	} // end method run()
} // end class Audio223097UnableTrackInfoTask
