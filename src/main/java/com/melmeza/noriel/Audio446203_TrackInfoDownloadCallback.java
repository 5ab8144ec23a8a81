/*
 * Routes a media-info download for one AudioItem back to its Audio446203 screen: a result goes to
 * showTrackInfo, and onError only records some failures.
 */
package com.melmeza.noriel;

/**
 * Callback for a media-info download; the result is passed straight to the owner's
 * showTrackInfo.
 */
final class Audio446203_TrackInfoDownloadCallback implements DownloadTask.Callback {
    final Audio446203 owner;
    final AudioItem item;
    
    Audio446203_TrackInfoDownloadCallback(Audio446203 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onMediaInfo(MediaInfo mediaInfo) {
        owner.showTrackInfo(item, mediaInfo);
    }

    /**
     * Only ERROR_CONNECTION and ERROR_NOT_STATUS_PAGE keep the HTML in lastBadHtml; other codes are
     * dropped here.
     */
    @Override
    public final void onError(String badHtml, int response) {
        // Both cases share one body by fall-through. A later error overwrites the earlier
        // lastBadHtml, and onError changes no dialog.
        switch (response) {
        case DownloadTask.ERROR_CONNECTION:
        case DownloadTask.ERROR_NOT_STATUS_PAGE: {
            owner.lastBadHtml = badHtml;
        }
    }
    }
}
