/*
 * Reads tags from tracks bundled as assets. The base TagTask hands each AssetFileDescriptor to
 * setDataSource to feed the MediaMetadataRetriever, and to closeSource when it is done.
 */
package com.melmeza.noriel;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags (artist, album, year, genre) of a track in the app's assets. Executed on the
 * asset's AssetFileDescriptor, which it closes when done; the DialogCallback gets the tags, or
 * null when none can be read, on the main thread.
 */
public class AssetMetadataTask extends MetadataTask.TagTask<AssetFileDescriptor> {

    public AssetMetadataTask(DialogCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor fd) {
        // An asset descriptor covers the whole package file, so the offset and length pick out
        // this track's bytes. Without them the retriever would read from the start of the package.
        retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
    }

    @Override
    void closeSource(AssetFileDescriptor fd) {
        try {
            fd.close();
        } catch (IOException ignored) {
            // nothing more to free
        }
    }
}
