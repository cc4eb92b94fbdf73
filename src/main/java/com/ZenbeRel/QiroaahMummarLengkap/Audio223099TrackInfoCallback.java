/*
 * Copies a finished TrackInfo lookup into the activity's track-info fields and shows dialog 2;
 * title and description always come from the item, and shoutcast is always blank.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223099TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio223099 audio;
  final AudioItem item;

  Audio223099TrackInfoCallback(Audio223099 activity, AudioItem audioItem)
  {
    this.audio = activity;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.infoTask = null;
    this.audio.pendingItem = null;
    this.audio.trackInfoTitle = this.item.title;

    // A null result still opens the dialog, with artist, album and year set to empty strings.
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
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
