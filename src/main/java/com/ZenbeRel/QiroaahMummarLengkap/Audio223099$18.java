package com.ZenbeRel.QiroaahMummarLengkap;

/**
 * Shows the same dialog with only the item's title and description; all lookup fields are left
 * blank.
 */
final class Audio223099$18
  implements Runnable
{
  final Audio223099 audio;
  final AudioItem item;

  Audio223099$18(Audio223099 audio_, AudioItem audioitem)
  {
    this.audio = audio_;
    this.item = audioitem;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio223099.access$5300(this.audio);
    Audio223099.access$5500(this.audio);

    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;

    Audio223099.access$5100(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
