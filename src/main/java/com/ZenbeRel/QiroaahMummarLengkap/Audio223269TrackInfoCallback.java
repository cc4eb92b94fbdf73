/*
 * Fills the outer Audio223269's track-info fields for one AudioItem from a TrackInfo result, then
 * opens dialog 2. Unlike the show-info task, it takes artist, album and year from the result.
 * Title and description come from the item in every case, and the shoutcast field is blanked.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223269TrackInfoCallback
   implements TrackInfoCallback
{
   final Audio223269 outer;
   final AudioItem item;
   
   Audio223269TrackInfoCallback(Audio223269 outer, AudioItem item)
   {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackinfo)
   {
      // The dialog is removed first, and the pending task is cleared before any field changes.
      outer.removeDialog(3);
      outer.pendingTask = null;
      outer.trackInfoTitle = item.title;

      // A null result still opens the dialog, with empty artist, album and year instead of values
      // from the result.
      if (trackinfo != null)
      {
         outer.trackInfoArtist = trackinfo.artist;
         outer.trackInfoAlbum = trackinfo.album;
         outer.trackInfoYear = trackinfo.year;
      }
      else
      {
         outer.trackInfoArtist = "";
         outer.trackInfoAlbum = "";
         outer.trackInfoYear = "";
      }

      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription= item.description;
      outer.trackInfoScrollY = 0;
      outer.showingTrackInfo = true;
      // pendingItem is cleared only after every field is set, just before the dialog opens.
      outer.pendingItem = null;
      outer.showDialog(2);
   }
}
