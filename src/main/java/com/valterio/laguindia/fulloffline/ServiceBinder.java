package com.valterio.laguindia.fulloffline;

import android.os.Binder;

/**
 * The binder that a local service hands its bound clients, so that they can call it directly.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
