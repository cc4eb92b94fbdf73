package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223093$17
  implements TrackInfoCallback
{
  final Audio223093 outer;
  final AudioItem item;
  
  Audio223093$17(Audio223093 activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.outer.removeDialog(3);
    Audio223093.access$5300(this.outer);
    this.outer.infoTitle = this.item.title;
    // A null trackInfo clears artist, album and genre, so values from an earlier item do not stay
    // in dialog 2.
    if (trackInfo != null)
    {
      this.outer.infoArtist = trackInfo.artist;
      this.outer.infoAlbum = trackInfo.album;
      this.outer.infoGenre = trackInfo.genre;
    }
    else
    {
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoGenre = "";
    }
    // The comment is always cleared and never taken from trackInfo.
    this.outer.infoComment = "";
    this.outer.infoPath = this.item.path;
    Audio223093.access$5100(this.outer);
    this.outer.infoLoaded = true;
    Audio223093.access$5500(this.outer);
    this.outer.showDialog(2);
  }
}
