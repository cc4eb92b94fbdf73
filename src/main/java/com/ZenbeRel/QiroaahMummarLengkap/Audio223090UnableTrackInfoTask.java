/*
 * Runnable that closes dialog 3 on the given activity and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

import android.widget.Toast;

final class Audio223090UnableTrackInfoTask implements Runnable {
	final Audio223090 audio;

	/**
 * Captures the activity in an anonymous inner class.
 */
Audio223090UnableTrackInfoTask(Audio223090 audio) {
		this.audio = audio;
	
	}
		@Override
		public void run() {
			audio.removeDialog(3);	
			
			Toast errorToast = Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
			errorToast.show();
			
		}
	}
