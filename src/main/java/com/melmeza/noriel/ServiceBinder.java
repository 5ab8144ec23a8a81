/*
 * Generic Binder that carries nothing but a weak reference to a service object, for clients bound
 * within the same process.
 */
package com.melmeza.noriel;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's local services. Clients in the same process read the service
 * through {@link #serviceReference}; the reference is weak so a binder kept by the system does
 * not keep a destroyed service alive.
 *
 * @param <T> the type the service is seen as by its clients
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service object has been collected, so every reader has to check
     * the result.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
