/*
 * Meaningful only within one process: getService returns the very object passed to the
 * constructor.
 */
package com.ixlerel.dev5838.app837500;

import android.os.Binder;

/**
 * Hands a bound client in this process the service itself.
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
