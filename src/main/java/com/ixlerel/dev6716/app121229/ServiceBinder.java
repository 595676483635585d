/*
 * Lets a client that binds to a service reach the service object itself through the binder.
 */
package com.ixlerel.dev6716.app121229;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that the app's bound services hand out: a weak reference to the service itself.
 */
public class ServiceBinder<S> extends Binder {
    /**
     * get() returns null once the service has been garbage-collected.
     */
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
