package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223093TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio223093 outer;
  final AudioItem item;
  
  Audio223093TrackInfoCallback(Audio223093 activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.outer.removeDialog(3);
    this.outer.metadataTask = null;
    this.outer.trackInfoTitle = this.item.title;
    // A null trackInfo clears artist, album and year, so values from an earlier item do not stay
    // in dialog 2.
    if (trackInfo != null)
    {
      this.outer.trackInfoArtist = trackInfo.artist;
      this.outer.trackInfoAlbum = trackInfo.album;
      this.outer.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    // The stream details are always cleared and never taken from trackInfo.
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.trackInfoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.gettingTrackInfo = null;
    this.outer.showDialog(2);
  }
}
