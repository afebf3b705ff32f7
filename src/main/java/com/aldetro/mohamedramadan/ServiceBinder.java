/*
 * Holds the service only weakly, so a client's binder doesn't keep it alive; get() returns null
 * once it is collected.
 */
package com.aldetro.mohamedramadan;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself.
 */
public class ServiceBinder<S extends Service> extends Binder {

    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}
