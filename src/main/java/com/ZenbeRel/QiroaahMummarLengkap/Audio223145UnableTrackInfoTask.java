package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223145UnableTrackInfoTask implements Runnable {
	Audio223145UnableTrackInfoTask(Audio223145 this$0) {
		super();
		this.this$0 = this$0;
	}

	final Audio223145 this$0;

	@Override
	public final void run() {
		// Dialog 3 is removed before the long toast appears.
		this$0.removeDialog(3);
		android.widget.Toast.makeText(this$0, R.string.unable_to_get_track_info, 
				android.widget.Toast.LENGTH_LONG).show();
	}
}
