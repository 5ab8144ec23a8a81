/*
 * Handles each save request on IntentService's single worker thread. onStartCommand first puts the
 * service in the foreground and then queues the intent. onHandleIntent then looks up the
 * registered map by file name, writes it and reports the outcome by local broadcast. Requests run
 * one after another, and onDestroy removes the foreground notification once the queue has drained.
 * AudioCacheUpdater reuses enterForeground, so both services post on the same channel.
 */
package com.melmeza.noriel;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Intent service that writes the cache map registered under FILENAME (see
 * AudioCacheService.registerCacheMap) to the app's private file of that name.
 * The result is broadcast locally as SAVED or ERROR, each with FILENAME. It is started with
 * startForegroundService, so it runs in the foreground on Android 8 and later until its queue is
 * empty.
 */
public class AudioCacheSaver extends IntentService {

    public static final String BROADCAST_SAVED = "com.melmeza.noriel.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.melmeza.noriel.AudioCacheSaver.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.melmeza.noriel.extra.FILENAME";

    /** The channel AudioCacheService creates as well; created here in case it does not exist. */
    static final String NOTIFICATION_CHANNEL = "audio_cache";
    /**
     * Differs from AudioCacheUpdater's id, so the two services' notifications do not replace each
     * other.
     */
    private static final int NOTIFICATION_ID = 0x41430001;

    private LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Done before the intent is queued, because a service started with startForegroundService
        // must call startForeground shortly after it starts, whatever work follows.
        enterForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = (intent != null) ? intent.getStringExtra(EXTRA_FILENAME) : null;
        // Only a map registered under this name can be saved; without one, the request is answered
        // with ERROR.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
            broadcast(BROADCAST_ERROR, filename);
            return;
        }
        try {
            map.writeFile(this, filename);
            broadcast(BROADCAST_SAVED, filename);
        } catch (IOException | RuntimeException e) {
            broadcast(BROADCAST_ERROR, filename);
        }
    }

    private void broadcast(String action, String filename) {
        Intent intent = new Intent(action);
        // A receiver's filter matches only when it lists every category of the intent, so
        // receivers must include CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Puts a service started with startForegroundService in the foreground (Android 8 and
     * later), with a quiet notification on the audio cache channel.
     */
    static void enterForeground(Service service, int notificationId) {
        // Below Android 8 nothing happens here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager =
                    (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only when it is missing, so startForeground has a channel
            // even when nothing else has made one yet.
            if ((manager != null) && (manager.getNotificationChannel(NOTIFICATION_CHANNEL) == null)) {
                NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                        service.getString(R.string.audio_manager_notification_channel),
                        NotificationManager.IMPORTANCE_LOW);
                // With low importance the notification is silent, and badge, lights and vibration
                // are turned off as well.
                channel.setShowBadge(false);
                channel.enableLights(false);
                channel.enableVibration(false);
                manager.createNotificationChannel(channel);
            }
            Notification notification = new NotificationCompat.Builder(
                    service.getApplicationContext(), NOTIFICATION_CHANNEL)
                    .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
                    .build();
            service.startForeground(notificationId, notification);
        }
    }
}
