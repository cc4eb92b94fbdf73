/*
 * Runnable that removes dialog 3 from the given activity and shows a toast saying track info could
 * not be fetched.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

import android.widget.Toast;

final class Audio223093UnableTrackInfoTask
  implements Runnable
{
  final Audio223093 outer;
  
  Audio223093UnableTrackInfoTask(Audio223093 activity)
  {
    this.outer = activity;
  }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
