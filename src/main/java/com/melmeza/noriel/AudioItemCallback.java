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
    // Only codes -3 and -1 record a message; every other code is ignored.
    if ((response == DownloadTask.ERROR_CONNECTION) || (response == DownloadTask.ERROR_NOT_STATUS_PAGE))
      this.activity.errorMessage = badLocation;
  }

  @Override
  public final void onMediaInfo(MediaInfo info)
  {
    // Hands this item's media info to the activity.
    this.activity.showTrackInfo(this.item, info);
  }
}
