/*
 * Fills Audio223154's track-info fields for one item and then shows dialog 2 in place of dialog 3.
 * Title and description always come from the item; artist, album and year come from the TrackInfo
 * passed in.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223154TrackInfoCallback
  implements TrackInfoCallback
{
  
  final Audio223154 audio;
  final AudioItem item;
  
  Audio223154TrackInfoCallback(final Audio223154 audio, final AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(final TrackInfo trackInfo)
  {
    audio.removeDialog(3);
    audio.infoTask = null;
    audio.trackInfoTitle = item.title;
    // A null trackInfo still opens the dialog, with empty artist, album and year.
    if (trackInfo != null)
    {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.pendingItem = null;
    // Every field is set before showDialog so the dialog is built from this item's values.
    audio.showDialog(2);
  }
}
