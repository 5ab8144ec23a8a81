/*
 * Takes fetched track details and shows them in dialog 2, with artist, album and year from the
 * details, plus the item's own title and description.
 */
package com.melmeza.noriel;

final class TrackDetailsCallback
    implements DialogCallback
{
    final Audio446263 outer;
    final AudioItem item;

    TrackDetailsCallback(Audio446263 aOuter, AudioItem aItem) {
        outer = aOuter;
        item = aItem;
    }
        
    @Override
    public final void onDetails(TrackDetails aDetails) {
        outer.removeDialog(3);
        outer.metadataTask = null;
        outer.infoTitle = item.title;
        // A null result still opens the dialog, with empty strings instead of nulls in the three
        // detail fields.
        if (aDetails != null) {
            outer.infoArtist = aDetails.artist;
            outer.infoAlbum = aDetails.album;
            outer.infoYear = aDetails.year;
        }
        else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingItem = null;
        outer.showDialog(2);
    }
}
