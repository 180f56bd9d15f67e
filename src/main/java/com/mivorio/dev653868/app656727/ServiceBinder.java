/*
 * Wraps a service in a Binder that refers to it only weakly. serviceReference.get() returns the
 * service, or null once the service has been collected.
 */
package com.mivorio.dev653868.app656727;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's services. Clients read the service through serviceReference and
 * cast it; the weak reference keeps a leaked binder from holding the service.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
