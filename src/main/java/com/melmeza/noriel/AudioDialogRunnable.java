/*
 * Closes the progress dialog and opens the track-info dialog for one item using only its title and
 * description, with artist, album, genre and comment blanked.
 */
package com.melmeza.noriel;

final class AudioDialogRunnable
  implements Runnable
{
  final Audio446215 activity;
  final AudioItem item;

  AudioDialogRunnable(Audio446215 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio446215.DIALOG_PROGRESS);
    // Clearing metadataTask and pendingItem marks the metadata lookup as finished.
    this.activity.metadataTask = null;
    this.activity.pendingItem = null;
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoGenre = "";
    this.activity.infoComment = "";
    this.activity.infoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audio446215.DIALOG_TRACK_INFO);
  }
}
