package com.ZenbeRel.QiroaahMummarLengkap;

/**
 * Fallback that shows dialog 2 with only the item's title and path. Artist, album, genre and
 * comment are all cleared.
 */
final class Audio223093$18
  implements Runnable
{
  final Audio223093 outer;
  final AudioItem item;
  
  Audio223093$18(Audio223093 activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Audio223093.access$5300(this.outer);
    Audio223093.access$5500(this.outer);
    this.outer.infoTitle = this.item.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoGenre = "";
    this.outer.infoComment = "";
    this.outer.infoPath = this.item.path;
    Audio223093.access$5100(this.outer);
    this.outer.infoLoaded = true;
    this.outer.showDialog(2);
  }
}
