/*
 * Receives a track's tags for an Audio446203 screen and copies them into the screen's track info
 * fields. It then swaps the progress dialog for the track info dialog.
 */
package com.melmeza.noriel;

final class Audio446203_TrackDetailsCallback implements DialogCallback {
    final Audio446203 owner;
    final AudioItem item;

    Audio446203_TrackDetailsCallback(Audio446203 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onDetails(TrackDetails trackDetails) {
        // Removes DIALOG_PROGRESS, then sets showingTrackInfo before showing DIALOG_TRACK_INFO.
        owner.removeDialog(Audio446203.DIALOG_PROGRESS);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings, never null.
        if (trackDetails != null) {
            owner.trackInfoArtist = trackDetails.artist;
            owner.trackInfoAlbum = trackDetails.album;
            owner.trackInfoYear = trackDetails.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Tags carry no stream data, so the stream field is always cleared.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.trackInfoItem = null;
        owner.showDialog(Audio446203.DIALOG_TRACK_INFO);
    }
}
