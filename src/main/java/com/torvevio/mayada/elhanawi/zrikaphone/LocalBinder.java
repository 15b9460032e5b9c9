package com.torvevio.mayada.elhanawi.zrikaphone;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by the app's bound services. It holds the service weakly, so a client that
 * keeps the binder after the service is destroyed does not keep the service alive; clients read
 * serviceRef.get() and check for null.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
