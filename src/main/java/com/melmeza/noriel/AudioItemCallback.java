/*
 * Routes a download result back to the activity: certain errors record the failing address, and
 * media info is passed on with the item this callback was made for.
 */
package com.melmeza.noriel;

final class AudioItemCallback
  implements DownloadTask.Callback
{
  final Audio446215 activity;
  final AudioItem item;

  AudioItemCallback(Audio446215 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onError(String badLocation, int response)
  {
    // Only ERROR_CONNECTION and ERROR_NOT_STATUS_PAGE record the address; other codes are ignored.
    if ((response == DownloadTask.ERROR_CONNECTION) || (response == DownloadTask.ERROR_NOT_STATUS_PAGE))
      this.activity.badStreamUri = badLocation;
  }

  @Override
  public final void onMediaInfo(MediaInfo info)
  {
    this.activity.showTrackInfo(this.item, info);
  }
}
