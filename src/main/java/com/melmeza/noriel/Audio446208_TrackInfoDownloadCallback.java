/*
 * Routes a media-info download for one AudioItem back to its Audio446208 screen: a result goes to
 * showTrackInfo, and onError only records some failures.
 */
package com.melmeza.noriel;

/**
 * Callback for a media-info download; the result is passed straight to the owner's
 * showTrackInfo.
 */
final class Audio446208_TrackInfoDownloadCallback implements DownloadTask.Callback {
    final Audio446208 owner;
    final AudioItem item;
    
    Audio446208_TrackInfoDownloadCallback(Audio446208 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onMediaInfo(MediaInfo mediaInfo) {
        owner.showTrackInfo(item, mediaInfo);
    }

    /**
     * Only responses -3 and -1 keep the returned HTML in lastBadHtml; any other response code is
     * dropped here.
     */
    @Override
    public final void onError(String badHtml, int response) {
        // Both cases share one body by fall-through, and only the two named DownloadTask constants
        // match. A later error overwrites lastBadHtml, and no dialog is changed.
        switch (response) {
        case DownloadTask.ERROR_CONNECTION:
        case DownloadTask.ERROR_NOT_STATUS_PAGE: {
            owner.lastBadHtml = badHtml;
        }
    }
    }
}
