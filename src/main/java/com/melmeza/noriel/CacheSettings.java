/*
 * Fixed cache switches read through static methods; the private constructor keeps the class from
 * being instantiated.
 */
package com.melmeza.noriel;

/**
 * Cache settings of the app. Caching is on; files are downloaded only on request (automatic
 * download of queued entries is off).
 */
public final class CacheSettings {

    private CacheSettings() {}

    public static boolean isCachingEnabled() {
        return true;
    }

    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
