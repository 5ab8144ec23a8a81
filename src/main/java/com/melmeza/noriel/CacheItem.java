/*
 * Holds one mutable cache entry whose fields are read and written directly, plus the state enum
 * with a name lookup that falls back to NONE. empty() gives a blank entry for unknown addresses,
 * and copy() clones every field into a detached entry.
 */
package com.melmeza.noriel;

/**
 * One entry of an audio cache map: the name of the cached file inside the cache folder, the
 * entry's cache state and whether the file has been downloaded completely.
 */
public class CacheItem {

    /**
     * States of a cache entry. The first group follows the download, the second follows the
     * player (set by the screens for the row of the current track).
     */
    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED;

        /**
         * The state with the given enum name, NONE for null or an unknown name.
         */
        static CacheState fromName(String name) {
            // Matching is exact and case-sensitive: fromName("PAUSED") gives PAUSED, while
            // "paused" or null falls through to NONE.
            if (name != null) {
                for (CacheState state : values()) {
                    if (state.name().equals(name)) {
                        return state;
                    }
                }
            }
            return NONE;
        }
    }

    /** File name inside the cache folder; empty when none has been chosen yet. */
    public String fileName = "";
    /**
     * Starts at NONE, so a new or empty() entry counts as uncached until a state is set.
     */
    public CacheState state = CacheState.NONE;
    /** True once the file has been downloaded completely. */
    public boolean downloaded;

    /** File extension (with its dot) used for the file name, e.g. ".mp3". */
    String fileExtension = "";
    /** Per-entry count kept for the screens (reset to 0 by their "rewind" action). */
    int itemCount;

    public CacheItem() {}

    /**
     * A new entry with no file, state NONE and not downloaded: what a lookup returns for an
     * address that is not in the cache.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * A copy of this entry, handed out by AudioCacheMap so callers on other threads read a
     * consistent snapshot.
     */
    CacheItem copy() {
        // Every field is copied; a field added to the class must be added here too, or snapshots
        // lose it.
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.state = state;
        item.downloaded = downloaded;
        item.fileExtension = fileExtension;
        item.itemCount = itemCount;
        return item;
    }
}
