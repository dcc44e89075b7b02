package com.Free.Natural.Sounds.Ringtones.Effects.Hyena;

import android.os.Binder;

/**
 * The binder a service returns from onBind. Bound clients in this process take the service from it.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
