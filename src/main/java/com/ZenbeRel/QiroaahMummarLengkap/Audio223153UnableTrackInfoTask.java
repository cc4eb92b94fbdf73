/*
 * Removes the pending dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

import android.widget.Toast;

final class Audio223153UnableTrackInfoTask implements Runnable
{
	final Audio223153 audio;
	
	Audio223153UnableTrackInfoTask(Audio223153 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
