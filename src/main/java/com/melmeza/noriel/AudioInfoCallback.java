/*
 * Receives looked-up track details, fills the activity's track-info fields from them and from the
 * item, then closes the progress dialog and opens the track-info dialog.
 */
package com.melmeza.noriel;

final class AudioInfoCallback
  implements DialogCallback
{
  final Audio446215 activity;
  final AudioItem item;

  AudioInfoCallback(Audio446215 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onDetails(TrackDetails details)
  {
    this.activity.removeDialog(Audio446215.DIALOG_PROGRESS);
    this.activity.metadataTask = null;
    this.activity.infoTitle = this.item.title;
    // Null details still open the dialog, with artist, album and genre set to empty strings rather
    // than left over from an earlier track.
    if (details != null)
    {
      this.activity.infoArtist = details.artist;
      this.activity.infoAlbum = details.album;
      this.activity.infoGenre = details.genre;
    }
    else
    {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoGenre = "";
    }
    this.activity.infoComment = "";
    this.activity.infoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.pendingItem = null;
    this.activity.showDialog(Audio446215.DIALOG_TRACK_INFO);
  }
}
