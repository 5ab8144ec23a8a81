/*
 * Supplies only the data-source step of the shared tag-reading task, for tracks given by URL.
 * Reading the tags and handing them to the DialogCallback stay with MetadataTask.TagTask.
 */
package com.melmeza.noriel;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags (artist, album, year, genre) of a remote track. Executed on the track's URL;
 * the DialogCallback gets the tags, or null when none can be read, on the main thread.
 */
public class RemoteMetadataTask extends MetadataTask.TagTask<String> {

    public RemoteMetadataTask(DialogCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String url) {
        // The form with headers is the one that reads http(s) sources.
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
