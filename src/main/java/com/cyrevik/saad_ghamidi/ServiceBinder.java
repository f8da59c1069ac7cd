package com.cyrevik.saad_ghamidi;

import android.os.Binder;

/** Hands a bound client the service itself. */
class ServiceBinder<T> extends Binder {
    /**
     * Only a client in the same process gets this object directly.
     */
    private final T service;

    ServiceBinder(T service) {
        this.service = service;
    }

    T getService() {
        return service;
    }
}
