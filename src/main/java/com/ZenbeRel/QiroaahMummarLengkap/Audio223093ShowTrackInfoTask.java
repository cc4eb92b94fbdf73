package com.ZenbeRel.QiroaahMummarLengkap;

/**
 * Fallback that shows dialog 2 with only the item's title and description. Artist, album, year
 * and stream details are all cleared.
 */
final class Audio223093ShowTrackInfoTask
  implements Runnable
{
  final Audio223093 outer;
  final AudioItem item;
  
  Audio223093ShowTrackInfoTask(Audio223093 activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.metadataTask = null;
    this.outer.gettingTrackInfo = null;
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.trackInfoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
