/*
 * Holds only a weak reference to the service passed in; a client reading serviceReference gets
 * null once that service has been collected.
 */
package com.WelriNo.MP3.SNA_Store.DroidAppS;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService return from onBind. Clients reach the
 * service through the weak reference, so a connection left behind does not keep it alive.
 */
public class AudioServiceBinder<T> extends Binder {

    final WeakReference<T> serviceReference;

    public AudioServiceBinder(final T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
