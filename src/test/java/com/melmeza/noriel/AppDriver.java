/*
 * Stands in for the Android system in Robolectric tests. The constructor resets the shared
 * LocalBroadcastManager, fixes how every MediaPlayer source opens, and creates one AudioService
 * whose binder answers every bindService for it. open and waitFor rely on pump, which alternates
 * between idling the main looper and passing the next started service intent to run. Services are
 * created on first use and cached by class, so every intent for a type reaches the same instance
 * for the driver's whole life.
 */
package com.melmeza.noriel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Test host: plays the part of the system for the app under Robolectric. It binds the screens to
 * one real AudioService, and runs every service intent the app starts (on the test thread, one
 * at a time, as an IntentService would), until nothing more is pending.
 */
final class AppDriver {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    /**
     * One instance per service class, shared by every intent the driver delivers and seeded with
     * the AudioService.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Incremented on each onStartCommand call so every delivery gets its own start id, as the
     * system would give.
     */
    private int startId;

    AppDriver() {
        // Screens of earlier tests stay registered on the process-wide LocalBroadcastManager and
        // would answer this test's broadcasts: each host starts with a new one.
        try {
            // mInstance is the LocalBroadcastManager singleton field; setting it to null makes the
            // next getInstance build a fresh manager with no receivers.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Every track opens as a 2 s track that prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Only onCreate runs here; the controller neither starts nor binds the service.
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        audioService = controller.get();
        services.put(AudioService.class, audioService);
        // Hands out the binder from onBind, so every screen's bindService for this component
        // connects to this single instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(new Intent()));
    }

    /** Opens a screen the way the launcher does, then lets everything it started run. */
    <T extends Activity> ActivityController<T> open(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        pump();
        return controller;
    }

    /** Runs the main looper and the started services until both are idle. */
    void pump() {
        // Capped at 100 rounds so services that keep starting each other cannot loop forever;
        // whatever is still queued after that stays pending.
        for (int round = 0; round < 100; round++) {
            // Idling first lets posted messages run, and those may start further services, which
            // this same round then picks up.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            run(intent);
        }
    }

    /** Pumps until the condition holds (background tasks post their results), or fails. */
    void waitFor(BooleanSupplier condition) {
        // Uses a wall-clock deadline because background threads finish in real time, not in looper
        // time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 10 s");
            }
            pump();
            try {
                // A short pause gives worker threads time to post their results before the next
                // pump.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> type) {
        // The cast holds because each key maps only to an instance of its own class.
        S service = (S) services.get(type);
        if (service == null) {
            // Created lazily with onCreate only, then kept for all later intents of the type.
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return service;
    }

    /** Delivers one service intent as the system would. */
    void run(Intent intent) {
        try {
            // The class comes from the intent's explicit component, which every started-service
            // intent in these tests carries.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            Service service = service(type);
            // A CANCEL has to reach onStartCommand while the worker is busy, as on a device.
            if (service instanceof IntentService && !String.valueOf(intent.getAction()).endsWith(".CANCEL")) {
                // getDeclaredMethod looks only at the class itself, so the service class must
                // declare onHandleIntent, not just inherit it.
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                // Other services, and CANCEL intents for any service, go through onStartCommand
                // with flags 0 and a new start id.
                service.onStartCommand(intent, 0, ++startId);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
