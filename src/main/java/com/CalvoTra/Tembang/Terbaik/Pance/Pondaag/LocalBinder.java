package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a local (same process) service: clients read the service from serviceRef. The
 * reference is weak, so a held binder does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
