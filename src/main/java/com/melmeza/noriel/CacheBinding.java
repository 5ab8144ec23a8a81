/*
 * Declares the operations a bound client uses on the audio cache, keyed mostly by the source
 * address fromUri. They read and update entries, start or cancel downloads, delete entries, and
 * switch to or merge cache files. StatusListener receives each entry's state changes as an address
 * and a state.
 */
package com.melmeza.noriel;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers to the clients that bind it.
 */
public interface CacheBinding {

    /**
     * Told about every change of an entry's cache state.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState cacheState);
    }

    void setItemCount(String fromUri, int itemCount);

    void setState(String fromUri, CacheItem.CacheState cacheState);

    void setDownloaded(String fromUri, boolean downloaded);

    boolean download(String fromUri, boolean force, boolean playAfter, PendingIntent playIntent);

    boolean download(String fromUri);

    void cancelDownload(String fromUri);

    boolean delete(String key);

    CacheItem getItem(String fromUri);

    boolean hasItem(String fromUri);

    boolean isDownloaded(String fromUri);

    String getPath(String fromUri);

    void mergeAndDeleteCache(String filename);

    void useCacheFile(String filename);
}
