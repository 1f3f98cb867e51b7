/*
 * A Binder that holds only a weak reference to its service. Clients in the same process call
 * serviceReference.get(), which returns null once a destroyed service has been collected.
 */
package com.garvalix.anak12345;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. Clients in this process take the service
 * object itself from it; the reference is weak so that a binder kept by a client does not keep
 * a destroyed service alive.
 */
public class ServiceBinder<S> extends Binder {

    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<S>(service);
    }
}
