/*
 * Fills the activity's track-info fields from the item's title and description alone, blanks
 * artist, album, year and shoutcast, then shows dialog 2 scrolled to the top.
 */
package com.melmeza.noriel;

final class ShowTrackInfoRunnable
    implements Runnable
{
    final Audio446263 outer;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio446263 aOuter, AudioItem aItem) {
        outer = aOuter;
        item = aItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.metadataTask = null;
        outer.pendingItem = null;
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        outer.trackInfoScrollY = 0;
        // This flag is set before showDialog(2) because that call runs the activity's dialog setup
        // at once.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
