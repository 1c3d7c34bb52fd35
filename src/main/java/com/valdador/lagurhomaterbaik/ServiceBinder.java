package com.valdador.lagurhomaterbaik;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a local service to the clients bound to it.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Weak, so a bound client does not keep the service alive; get() may return null once it is
     * gone.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
