package com.garvevik.doorbell;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a local service: the bound client gets the service itself through serviceRef.
 */
public class ServiceBinder<S extends Service> extends Binder {

    /**
     * Weak, so the binder does not keep the service alive; get() may return null.
     */
    final WeakReference<S> serviceRef;

    ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
