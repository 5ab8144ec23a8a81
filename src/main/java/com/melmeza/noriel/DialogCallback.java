package com.melmeza.noriel;

/**
 * Receives the tags AssetMetadataTask or RemoteMetadataTask read, on the main thread.
 */
public interface DialogCallback {

    /**
     * @param details the track's tags, or null when none could be read
     */
    void onDetails(TrackDetails details);
}
