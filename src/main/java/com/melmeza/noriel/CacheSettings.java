package com.melmeza.noriel;

/**
 * Cache settings of the app. Caching is on; files are downloaded only on request (automatic
 * download of queued entries is off).
 */
public final class CacheSettings {

    static volatile boolean cachingEnabled = true;
    static volatile boolean autoDownloadEnabled = false;

    private CacheSettings() {}

    public static boolean isCachingEnabled() {
        return cachingEnabled;
    }

    public static boolean isAutoDownloadEnabled() {
        return autoDownloadEnabled;
    }
}
