package com.melmeza.noriel;

final class AudioItemCallback
  implements DownloadTask.Callback
{
  final Audio446215 activity;
  final AudioItem item;

  AudioItemCallback(Audio446215 paramAudio446215, AudioItem paramAudioItem)
  {
    this.activity = paramAudio446215;
    this.item = paramAudioItem;
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 record a message; every other code is ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.activity.errorMessage = paramString;
  }

  @Override
  public final void onMediaInfo(MediaInfo paramMediaInfo)
  {
    // Hands this item's media info to the activity.
    this.activity.showTrackInfo(this.item, paramMediaInfo);
  }
}
