package com.melmeza.noriel;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Started service that reads the app's private cache file FILENAME on a worker thread and
 * registers the map read from it under that name (AudioCacheService.registerCacheMap). The result
 * is broadcast locally as LOADED, FILE_NOT_FOUND, CANCELLED (the service went away before the
 * load ran) or ERROR, each with FILENAME and the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends Service {

    public static final String BROADCAST_LOADED = "com.melmeza.noriel.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.melmeza.noriel.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_CANCELLED = "com.melmeza.noriel.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.melmeza.noriel.AudioCacheLoader.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.melmeza.noriel.extra.FILENAME";
    public static final String EXTRA_MERGE_AND_DELETE = "com.melmeza.noriel.extra.MERGE_AND_DELETE";

    private ExecutorService executor;
    private Handler mainHandler;
    private LocalBroadcastManager broadcastManager;
    /** Loads queued or running; main thread only. */
    private int pending;
    private int lastStartId;
    private volatile boolean destroyed;

    public AudioCacheLoader() {}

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
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        if (intent != null) {
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
            pending++;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        load(filename, mergeAndDelete);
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
        super.onDestroy();
    }

    private void load(String filename, boolean mergeAndDelete) {
        if (destroyed) {
            broadcast(BROADCAST_CANCELLED, filename, mergeAndDelete);
            return;
        }
        if ((filename == null) || (filename.length() == 0)) {
            broadcast(BROADCAST_ERROR, filename, mergeAndDelete);
            return;
        }
        try {
            AudioCacheMap map = AudioCacheMap.readFile(this, filename);
            AudioCacheService.registerCacheMap(filename, map);
            broadcast(BROADCAST_LOADED, filename, mergeAndDelete);
        } catch (FileNotFoundException e) {
            broadcast(BROADCAST_FILE_NOT_FOUND, filename, mergeAndDelete);
        } catch (IOException | RuntimeException e) {
            broadcast(BROADCAST_ERROR, filename, mergeAndDelete);
        }
    }

    private void broadcast(String action, String filename, boolean mergeAndDelete) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        broadcastManager.sendBroadcast(intent);
    }

    private void stopIfIdle() {
        if (pending <= 0) {
            pending = 0;
            stopSelf(lastStartId);
        }
    }
}
