/*
 * Connects a MetadataTask to Audio223269 for one AudioItem. A successful result goes to
 * showTrackInfo together with that item, and some error codes record the item's uri on the outer
 * object.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223269MetadataListener implements MetadataTask.OnTrackInfoListener
{
   final Audio223269 outer;
   final AudioItem item;

   Audio223269MetadataListener(Audio223269 outer, AudioItem item)
   {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo2 info)
   {
      // The item is kept in this listener because onTrackInfo receives only the info and no item.
      outer.showTrackInfo(item, info);
   }

   @Override
   public final void onError(String html, int code)
   {
      // Only codes -3 and -1 keep the item's uri. Other errors are ignored.
      if (code == -3 || code == -1)
         outer.lastBadHtml = item.uri;
   }
}
