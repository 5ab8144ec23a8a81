package com.melmeza.noriel;

/**
 * Forwards download results for one AudioItem to outer.
 */
final class TrackInfoDownloadCallback
    implements DownloadTask.Callback
{
    final Audio446263 outer;
    final AudioItem item;

    TrackInfoDownloadCallback(Audio446263 aOuter, AudioItem aItem) {
        outer = aOuter;
        item = aItem;
    }

    @Override
    public final void onMediaInfo(MediaInfo aInfo) { outer.showTrackInfo(item, aInfo); }

    @Override
    public final void onError(String aMessage, int aStatus) {
        // Only statuses -3 and -1 keep the message in lastHtml. Every other status is ignored.
        switch (aStatus) {
            case -3: 
            case -1: 
                outer.lastHtml = aMessage; 
        }
    }
}
