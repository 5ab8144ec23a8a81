package com.melmeza.noriel;

final class Audio446203$18 implements Runnable {
    final Audio446203 owner;
    final AudioItem item;

    Audio446203$18(Audio446203 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    /**
     * Same result as the details callback getting null: artist, album and year end up empty. Here
     * access$5500 runs before the fields are filled.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio446203.access$5300(owner);
        Audio446203.access$5500(owner);
        owner.trackInfoTitle = item.title;
        Audio446203 target = owner;
        String str = "";
        owner.trackInfoArtist = str;
        target.trackInfoAlbum = str;
        owner.trackInfoYear = str;
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio446203.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
