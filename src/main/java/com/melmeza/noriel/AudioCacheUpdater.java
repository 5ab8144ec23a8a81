package com.melmeza.noriel;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Started service that records a finished download in a cache file other than the active one.
 * SET_DOWNLOADED takes the map of AUDIO_CACHE_FILENAME (the one registered under that name, else
 * the one in the file, else a new one), marks KEY downloaded with the file name of PATH and saves
 * the map to that file, on a worker thread. The result is broadcast locally as SAVED, CANCELLED
 * (the service went away before the update ran) or ERROR, with all the request's extras (KEY,
 * PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT, ...). It is started with
 * startForegroundService, so it runs in the foreground on Android 8 and later until its queue is
 * empty.
 */
public class AudioCacheUpdater extends Service {

    public static final String ACTION_SET_DOWNLOADED = "com.melmeza.noriel.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String BROADCAST_SAVED = "com.melmeza.noriel.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.melmeza.noriel.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.melmeza.noriel.AudioCacheUpdater.broadcast.ERROR";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.melmeza.noriel.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.melmeza.noriel.extra.KEY";
    public static final String EXTRA_PATH = "com.melmeza.noriel.extra.PATH";

    private static final int NOTIFICATION_ID = 0x41430002;

    private ExecutorService executor;
    private Handler mainHandler;
    private LocalBroadcastManager broadcastManager;
    /** Updates queued or running; main thread only. */
    private int pending;
    private int lastStartId;
    private volatile boolean destroyed;

    public AudioCacheUpdater() {}

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        lastStartId = startId;
        AudioCacheSaver.enterForeground(this, NOTIFICATION_ID);
        if ((intent != null) && ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            pending++;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        setDownloaded(intent);
                    } finally {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                pending--;
                                stopIfIdle();
                            }
                        });
                    }
                }
            });
        }
        stopIfIdle();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        executor.shutdown();
        stopForeground(true);
        super.onDestroy();
    }

    private void setDownloaded(Intent request) {
        if (destroyed) {
            broadcast(BROADCAST_CANCELLED, request);
            return;
        }
        String filename = request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = request.getStringExtra(EXTRA_KEY);
        String path = request.getStringExtra(EXTRA_PATH);
        if ((filename == null) || (filename.length() == 0) ||
                (key == null) || (key.length() == 0) ||
                (path == null) || (path.length() == 0)) {
            broadcast(BROADCAST_ERROR, request);
            return;
        }
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.readFile(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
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
        Bundle extras = request.getExtras();
        if (extras != null) {
            intent.putExtras(extras);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void stopIfIdle() {
        if (pending <= 0) {
            pending = 0;
            stopForeground(true);
            stopSelf(lastStartId);
        }
    }
}
