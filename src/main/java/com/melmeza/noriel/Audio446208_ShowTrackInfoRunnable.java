/*
 * Runnable that opens dialog 2 of an Audio446208 screen with only the AudioItem's title and
 * description, and blanks every tag field.
 */
package com.melmeza.noriel;

final class Audio446208_ShowTrackInfoRunnable implements Runnable {
    final Audio446208 owner;
    final AudioItem item;

    Audio446208_ShowTrackInfoRunnable(Audio446208 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    /**
     * Same result as the details callback getting null: artist, album and year end up empty. Here
     * the pending item is cleared before the fields are filled.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        // Clearing the task and the item marks that no lookup is pending.
        owner.metadataTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        // Set before showDialog(2), which prepares the dialog at once and may read these fields.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
