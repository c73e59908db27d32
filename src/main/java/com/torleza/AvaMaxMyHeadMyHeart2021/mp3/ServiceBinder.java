package com.torleza.AvaMaxMyHeadMyHeart2021.mp3;

import android.os.Binder;

/**
 * Hands a service running in this process to the client that bound it.
 * @param <T> Type of the service
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(final T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
