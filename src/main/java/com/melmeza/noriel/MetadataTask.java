/*
 * Provides tag helpers that the lookups share and a TagTask base that runs a whole tag read on a
 * worker thread. TagTask.doInBackground opens a new MediaMetadataRetriever on the first parameter
 * through the subclass's setDataSource, reads artist, album, year and genre with readDetails, then
 * releases the retriever and calls closeSource whatever happened. A failed read is logged and
 * becomes null, which onPostExecute passes to the DialogCallback on the main thread like any other
 * result.
 */
package com.melmeza.noriel;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

/**
 * Common base of the track info lookups (DownloadTask, AssetMetadataTask, RemoteMetadataTask).
 * The screens keep the running lookup as a MetadataTask and cancel it with cancel(true); a
 * cancelled task calls none of its callbacks. Results are delivered on the main thread.
 *
 * @param <Params> what the lookup is executed on
 * @param <Result> what doInBackground hands to onPostExecute
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    private static final String TAG = "MetadataTask";

    /**
     * Reads artist, album, year and genre from a retriever whose data source is set.
     *
     * @return the tags, or null when every one of them is empty
     */
    static TrackDetails readDetails(MediaMetadataRetriever retriever) {
        TrackDetails details = new TrackDetails(
                extract(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                extract(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                extract(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR),
                extract(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE));
        // Returning null rather than an all-empty object lets callers test for "no tags" with a
        // null check.
        return details.isEmpty() ? null : details;
    }

    private static String extract(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // A missing tag becomes "" and values are trimmed, so TrackDetails never gets null from
        // here.
        return value != null ? value.trim() : "";
    }

    /**
     * Releases a retriever, logging (not throwing) a failure.
     */
    static void release(MediaMetadataRetriever retriever) {
        // A failing release is only logged so it cannot replace the result or exception of the
        // lookup that used the retriever.
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Could not release the metadata retriever", e);
        }
    }

    /**
     * Base of the two tag lookups: reads the tags in the background and hands them (or null) to
     * the DialogCallback on the main thread.
     *
     * @param <Source> what the subclass opens as the retriever's data source
     */
    abstract static class TagTask<Source> extends MetadataTask<Source, TrackDetails> {

        private final DialogCallback callback;

        TagTask(DialogCallback callback) {
            this.callback = callback;
        }

        /**
         * Points the retriever at the source.
         *
         * @throws Exception when the source cannot be read
         */
        abstract void setDataSource(MediaMetadataRetriever retriever, Source source)
                throws Exception;

        /**
         * Called after the lookup, done or not, to free what the source holds.
         */
        void closeSource(Source source) {
        }

        @SafeVarargs
        @Override
        protected final TrackDetails doInBackground(Source... sources) {
            // Only the first source is used; none, or a null first one, returns null without
            // creating a retriever.
            if (sources == null || sources.length == 0 || sources[0] == null) {
                return null;
            }
            Source source = sources[0];
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Any exception from opening or reading the source is caught below and turned into
                // a null result.
                setDataSource(retriever, source);
                return readDetails(retriever);
            } catch (Exception e) {
                Log.w(TAG, "Could not read the track's tags", e);
                return null;
            } finally {
                // The retriever is released before closeSource runs, and both run on success, on a
                // caught failure and on the early return.
                release(retriever);
                closeSource(source);
            }
        }

        @Override
        protected void onPostExecute(TrackDetails details) {
            // Null reaches the callback too and means no tags or a failed read; a cancelled task
            // gets onCancelled from AsyncTask instead, so the callback is not called.
            if (callback != null) {
                callback.onDetails(details);
            }
        }
    }
}
