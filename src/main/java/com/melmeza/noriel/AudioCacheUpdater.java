/*
 * Applies one finished download to a named cache map on IntentService's worker thread and saves
 * it, one request at a time. A request passes through onStartCommand (foreground first), then
 * onHandleIntent, then setDownloaded, which checks the extras, picks the map, updates the entry,
 * writes the file and echoes the request by broadcast. A map registered with AudioCacheService is
 * used in place, so this service and the active cache see the same entries.
 */
package com.melmeza.noriel;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intent service that records a finished download in a cache file other than the active one.
 * SET_DOWNLOADED takes the map of AUDIO_CACHE_FILENAME (the one registered under that name, else
 * the one in the file, else a new one), marks KEY downloaded with the file name of PATH and saves
 * the map to that file. The result is broadcast locally as SAVED or ERROR, with all the
 * request's extras (KEY,
 * PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT, ...). It is started with
 * startForegroundService, so it runs in the foreground on Android 8 and later until its queue is
 * empty.
 */
public class AudioCacheUpdater extends IntentService {

    public static final String ACTION_SET_DOWNLOADED = "com.melmeza.noriel.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String BROADCAST_SAVED = "com.melmeza.noriel.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.melmeza.noriel.AudioCacheUpdater.broadcast.ERROR";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.melmeza.noriel.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.melmeza.noriel.extra.KEY";
    public static final String EXTRA_PATH = "com.melmeza.noriel.extra.PATH";

    /**
     * Differs from AudioCacheSaver's id, so the two notifications can be shown side by side.
     */
    private static final int NOTIFICATION_ID = 0x41430002;

    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.enterForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions and null intents are dropped without any broadcast.
        if ((intent != null) && ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            setDownloaded(intent);
        }
    }

    private void setDownloaded(Intent request) {
        String filename = request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = request.getStringExtra(EXTRA_KEY);
        String path = request.getStringExtra(EXTRA_PATH);
        // All three extras are required; an incomplete request is answered with ERROR and carries
        // its own extras back.
        if ((filename == null) || (filename.length() == 0) ||
                (key == null) || (key.length() == 0) ||
                (path == null) || (path.length() == 0)) {
            broadcast(BROADCAST_ERROR, request);
            return;
        }
        try {
            // A registered map is changed in place, so its status listener hears about the change.
            // A map read from the file or created new has no listeners.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.readFile(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // The name is set before setDownloaded, which only names entries that have none, so
            // the entry keeps the downloaded path's name: "/x/audio_cache/abc.mp3" gives "abc.mp3"
            // with extension ".mp3".
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.writeFile(this, filename);
            broadcast(BROADCAST_SAVED, request);
        } catch (IOException | RuntimeException e) {
            broadcast(BROADCAST_ERROR, request);
        }
    }

    private void broadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra lets the receiver act on the same key, path and any extras
        // the sender added.
        Bundle extras = request.getExtras();
        if (extras != null) {
            intent.putExtras(extras);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
