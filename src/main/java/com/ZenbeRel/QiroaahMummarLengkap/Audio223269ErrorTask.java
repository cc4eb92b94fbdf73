/*
 * Runnable for the outer Audio223269 that ends a failed track-info fetch by removing the dialog
 * and showing a long toast saying the track info could not be fetched.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

import android.widget.Toast;

final class Audio223269ErrorTask
   implements Runnable
{

   Audio223269ErrorTask(Audio223269 outer)
   {
      this.outer = outer;
   }

   final Audio223269 outer;

   @Override
   public final void run()
   {
      outer.removeDialog(3);
      // Closes dialog 3.
      Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
