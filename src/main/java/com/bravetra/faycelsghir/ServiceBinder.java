package com.bravetra.faycelsghir;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the local services; clients reach the service through serviceRef.get().
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
