package com.ixlevan.usaiowa;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The local binder of AudioService and AudioCacheService: clients read the service back through serviceRef.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
