/*
 * Reports a failed track-info lookup. It closes dialog 3 on the audio screen, then shows the
 * unable_to_get_track_info toast.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

import android.widget.Toast;

final class Audio223089UnableTrackInfoTask implements Runnable {
  final Audio223089 audio;
  
  Audio223089UnableTrackInfoTask(Audio223089 audio) {
    this.audio = audio;
  }
  
  @Override
  public final void run() {
    this.audio.removeDialog(3);
    // The duration argument 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
