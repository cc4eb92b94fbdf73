/*
 * Runnable that opens dialog 2 for one item using only the item's own title and description.
 * Artist, album, year and shoutcast are blanked, and the outer object's pending fetch state is
 * cleared.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223269ShowInfoTask
   implements Runnable
{

   Audio223269ShowInfoTask(Audio223269 outer, AudioItem item)
   {
      this.outer = outer;
      this.item = item;
   }

   final Audio223269 outer;
   final AudioItem item;

   @Override
   public final void run()
   {
      outer.removeDialog(3);
      // Both pending fields are cleared before the dialog opens, so nothing on the outer object
      // still points at this request.
      outer.pendingTask = null;
      outer.pendingItem = null;
      outer.trackInfoTitle = item.title;
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      // The scroll position is reset so the newly shown info starts at the top.
      outer.trackInfoScrollY = 0;
      outer.showingTrackInfo = true;
      outer.showDialog(2);
   }
}
