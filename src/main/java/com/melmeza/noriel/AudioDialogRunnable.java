package com.melmeza.noriel;

final class AudioDialogRunnable
  implements Runnable
{
  final Audio446215 activity;
  final AudioItem item;

  AudioDialogRunnable(Audio446215 paramAudio446215, AudioItem paramAudioItem)
  {
    this.activity = paramAudio446215;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // Same swap as AudioInfoCallback without track details. Only the title and description are
    // filled, and the other fields are cleared.
    this.activity.removeDialog(3);
    Audio446215.access$5300(this.activity);
    Audio446215.access$5500(this.activity);
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoGenre = "";
    this.activity.infoComment = "";
    this.activity.infoDescription = this.item.description;
    Audio446215.access$5100(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
