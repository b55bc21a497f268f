/*
 * Wraps the service in a WeakReference inside the binder, so screens reach it through
 * serviceReference.get().
 */
package com.mivorio.dev130378.app146353;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service hands to the screens. It holds the service in a weak reference, so a
 * screen that keeps the binder does not keep a stopped service alive.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so callers must check the result
     * before using it.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
