package com.ZenbeRel.QiroaahMummarLengkap;

import android.widget.Toast;

final class Audio223271$19 implements Runnable {
    final /* synthetic */ Audio223271 this$0;

    Audio223271$19(Audio223271 audio223271) {
        this.this$0 = audio223271;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the message is shown.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
