package com.privibex.populer.nolemot;

import android.os.Binder;

/**
 * Hands a bound client the service itself, for services used only inside this app.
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
