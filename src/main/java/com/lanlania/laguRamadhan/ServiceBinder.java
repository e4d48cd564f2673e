/*
 * Keeps no strong reference, so the binder alone does not stop the service from being collected.
 */
package com.lanlania.laguRamadhan;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Local binder handing a bound client its service; the reference can yield null once the
 * service is gone.
 */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service)
	{
		serviceReference = new WeakReference<T>(service);
	}
}
