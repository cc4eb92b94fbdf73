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
      // Closes dialog 3. A duration of 1 is Toast.LENGTH_LONG.
      Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
   }
}
