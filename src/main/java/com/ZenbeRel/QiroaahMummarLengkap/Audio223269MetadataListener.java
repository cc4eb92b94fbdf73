package com.ZenbeRel.QiroaahMummarLengkap;

/**
 * Ties one metadata load to the item it was started for.
 */
final class Audio223269MetadataListener implements MetadataTask.OnTrackInfoListener
{
   final Audio223269 outer;
   final AudioItem item;

   Audio223269MetadataListener(Audio223269 outer1, AudioItem audioitem)
   {
      outer = outer1;
      item = audioitem;
   }

   @Override
   public final void onTrackInfo(TrackInfo2 trackinfo2)
   {
      outer.showTrackInfo(item, trackinfo2);
   }

   @Override
   public final void onError(String s, int i)
   {
      // Only codes -3 and -1 keep the item's uri. Other errors are ignored.
      if (i == -3 || i == -1)
         outer.lastBadHtml = item.uri;
   }
}
