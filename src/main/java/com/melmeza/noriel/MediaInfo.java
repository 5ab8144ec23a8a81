/*
 * Plain holder whose public counters are assigned field by field after construction and stay 0
 * until then; only the title is fixed by the constructor. The EMPTY instance keeps every counter
 * at 0 and has an empty title.
 */
package com.melmeza.noriel;

/**
 * What a live stream's server reports about the stream: status, listener counts, bitrate and the
 * title now playing. DownloadTask fills it from the server's status page.
 */
public class MediaInfo {

    /** The one instance that stands for "no stream data"; the screens compare by reference. */
    private static final MediaInfo EMPTY = new MediaInfo("");

    /** Nonzero while the stream is up (a source is connected), 0 when it is down. */
    public int status;
    /**
     * These counts stay 0 unless the filler sets them, so 0 can mean none or not reported.
     */
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;

    private final String streamTitle;

    /**
     * @param streamTitle the title the stream is playing now; null is taken as none
     */
    public MediaInfo(String streamTitle) {
        this.streamTitle = streamTitle != null ? streamTitle : "";
    }

    /**
     * @return the title the stream is playing now, "" when the server gave none (never null)
     */
    public String getStreamTitle() {
        return streamTitle;
    }

    /**
     * @return the shared instance meaning "no stream data" (always the same object)
     */
    public static MediaInfo empty() {
        return EMPTY;
    }
}
