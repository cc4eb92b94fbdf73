/*
 * Runnable for a failed track info lookup: it closes dialog 3 and shows the
 * unable_to_get_track_info message, leaving outer's fields untouched.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223145UnableTrackInfoTask implements Runnable {
	Audio223145UnableTrackInfoTask(Audio223145 outer) {
		super();
		this.outer = outer;
	}

	final Audio223145 outer;

	@Override
	public final void run() {
		// Dialog 3 is removed before the long toast appears.
		outer.removeDialog(3);
		android.widget.Toast.makeText(outer, R.string.unable_to_get_track_info, 
				android.widget.Toast.LENGTH_LONG).show();
	}
}
