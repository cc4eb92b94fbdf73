package com.ZenbeRel.QiroaahMummarLengkap;

import android.widget.Toast;

final class Audio223103UnableTrackInfoTask
implements Runnable
{
    final Audio223103 this$0;

    Audio223103UnableTrackInfoTask(Audio223103 audio223103)
    {
        this$0 = audio223103;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Closes dialog 3 and reports the failure. The literal 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
