/*
 * Loads a cache map from a private file on the IntentService worker thread, one request at a time,
 * using AudioCacheMap.readFile. Every outcome, including a missing name, goes through broadcast.
 * broadcast moves to the main thread, registers a loaded map with AudioCacheService and then
 * delivers the result synchronously to local receivers.
 */
package com.melmeza.noriel;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intent service that reads the app's private cache file FILENAME and registers the map read from
 * it under that name (AudioCacheService.registerCacheMap). The result is broadcast locally as
 * LOADED, FILE_NOT_FOUND or ERROR, each with FILENAME and the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {

    public static final String BROADCAST_LOADED = "com.melmeza.noriel.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.melmeza.noriel.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_ERROR = "com.melmeza.noriel.AudioCacheLoader.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.melmeza.noriel.extra.FILENAME";
    public static final String EXTRA_MERGE_AND_DELETE = "com.melmeza.noriel.extra.MERGE_AND_DELETE";

    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched once per service instance; broadcast uses it from the main thread.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored, and no broadcast of any kind is sent.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        // A missing or empty name is reported as ERROR with no map, and no file is touched.
        if ((filename == null) || (filename.length() == 0)) {
            broadcast(BROADCAST_ERROR, filename, mergeAndDelete, null);
            return;
        }
        try {
            // readFile runs here on the worker thread; the map reaches the main thread only
            // through broadcast.
            broadcast(BROADCAST_LOADED, filename, mergeAndDelete, AudioCacheMap.readFile(this, filename));
        } catch (FileNotFoundException e) {
            broadcast(BROADCAST_FILE_NOT_FOUND, filename, mergeAndDelete, null);
        } catch (IOException | RuntimeException e) {
            broadcast(BROADCAST_ERROR, filename, mergeAndDelete, null);
        }
    }

    /**
     * Registers the loaded map (if any) and delivers the result on the main thread, one load at
     * a time, so AudioCacheService handles each loaded map before the next one is registered.
     */
    private void broadcast(String action, final String filename, boolean mergeAndDelete,
                           final AudioCacheMap map) {
        final Intent intent = new Intent(action);
        // LocalBroadcastManager matches categories, so a receiver's filter must list
        // CATEGORY_DEFAULT to get these intents.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Registration comes before the broadcast, so a receiver of LOADED can already
                // find the map under the filename.
                if (map != null) {
                    AudioCacheService.registerCacheMap(filename, map);
                }
                // sendBroadcastSync calls the matching receivers right here, before this runnable
                // returns.
                broadcastManager.sendBroadcastSync(intent);
            }
        });
    }
}
