package com.ZenbeRel.QiroaahMummarLengkap;

import android.widget.Toast;

final class Audio223110UnableTrackInfoTask
    implements Runnable
{

    final Audio223110 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio223110UnableTrackInfoTask(Audio223110 audio)
    {
        this$0 = audio;
    }
}
