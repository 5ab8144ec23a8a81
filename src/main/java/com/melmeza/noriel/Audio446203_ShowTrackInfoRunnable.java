/*
 * Runnable that opens an Audio446203 screen's track info dialog with only what the AudioItem
 * itself holds, its title and description, and blanks every tag field.
 */
package com.melmeza.noriel;

final class Audio446203_ShowTrackInfoRunnable implements Runnable {
    final Audio446203 owner;
    final AudioItem item;

    Audio446203_ShowTrackInfoRunnable(Audio446203 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    /**
     * Same result as the details callback getting null: artist, album and year end up empty. Here
     * the pending item is cleared before the fields are filled.
     */
    @Override
    public final void run() {
        owner.removeDialog(Audio446203.DIALOG_PROGRESS);
        // Clearing the task and the item marks that no lookup is pending any more.
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        // Set before showDialog, which prepares the dialog at once and may read these fields.
        owner.showingTrackInfo = true;
        owner.showDialog(Audio446203.DIALOG_TRACK_INFO);
    }
}
