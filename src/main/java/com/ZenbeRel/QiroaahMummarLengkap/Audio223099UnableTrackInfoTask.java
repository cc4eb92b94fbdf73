/*
 * Runnable holding an activity whose run removes dialog 3 and then shows a toast saying the track
 * info could not be obtained.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

import android.widget.Toast;

final class Audio223099UnableTrackInfoTask
  implements Runnable
{
  final Audio223099 audio;

  Audio223099UnableTrackInfoTask(Audio223099 activity)
  {
    this.audio = activity;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Duration 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
