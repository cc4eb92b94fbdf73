package com.ZenbeRel.QiroaahMummarLengkap;

import android.widget.Toast;

final class Audio223098UnableTrackInfoTask implements Runnable {
    final Audio223098 this$0;
    
    Audio223098UnableTrackInfoTask(final Audio223098 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
