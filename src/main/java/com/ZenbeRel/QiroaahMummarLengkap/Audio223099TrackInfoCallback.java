package com.ZenbeRel.QiroaahMummarLengkap;

/**
 * Fills the activity's track-info fields from the lookup result for one item, then shows dialog 2.
 */
final class Audio223099TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio223099 audio;
  final AudioItem item;

  Audio223099TrackInfoCallback(Audio223099 audio_, AudioItem audioitem)
  {
    this.audio = audio_;
    this.item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    this.audio.removeDialog(3);
    this.audio.infoTask = null;
    this.audio.pendingItem = null;
    this.audio.trackInfoTitle = this.item.title;

    // A null result blanks artist, album and year rather than keeping values from an earlier
    // track.
    if (trackinfo != null)
    {
      this.audio.trackInfoArtist = trackinfo.artist;
      this.audio.trackInfoAlbum = trackinfo.album;
      this.audio.trackInfoYear = trackinfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }

    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;

    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
