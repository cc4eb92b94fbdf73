/*
 * Dismisses dialog 3 and shows a long toast that track info could not be fetched, using audio as
 * the toast's context.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

import android.widget.Toast;

final class Audio223154UnableTrackInfoTask
  implements Runnable
{
  
  final Audio223154 audio;
  
  Audio223154UnableTrackInfoTask(final Audio223154 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
