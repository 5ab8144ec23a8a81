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
        // Only these two errors keep the message in lastHtml. Every other status is ignored.
        switch (aStatus) {
            case DownloadTask.ERROR_CONNECTION: 
            case DownloadTask.ERROR_NOT_STATUS_PAGE: 
                outer.lastHtml = aMessage; 
        }
    }
}
