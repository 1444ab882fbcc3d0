package com.meltano.liichki.jonon;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder of a local service: clients reach the service instance through serviceReference.
 * The reference is weak, so a binder kept by a client doesn't keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service)
    {
        serviceReference = new WeakReference<T>(service);
    }
}
