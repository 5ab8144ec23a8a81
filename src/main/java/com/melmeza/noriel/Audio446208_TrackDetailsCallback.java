/*
 * Receives a track's tags for an Audio446208 screen and copies them into its track info fields. It
 * then replaces dialog 3 with dialog 2.
 */
package com.melmeza.noriel;

final class Audio446208_TrackDetailsCallback implements DialogCallback {
    final Audio446208 owner;
    final AudioItem item;

    Audio446208_TrackDetailsCallback(Audio446208 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onDetails(TrackDetails trackDetails) {
        // Dialog 3 is removed before dialog 2 is shown, and showingTrackInfo is set before
        // showDialog(2).
        owner.removeDialog(3);
        owner.metadataTask = null;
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
        // The pending item is cleared only after the fields are filled, just before the dialog
        // opens.
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
