/*
 * Wraps a service in a binder so that a client in the same process can reach the service object
 * itself.
 */
package com.lanvotix.alfiyahmp3full;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. Clients in the same process read the service
 * from serviceReference; the reference is weak so a bound client does not keep a destroyed service
 * alive.
 */
public class ServiceBinder<T extends Service> extends Binder {
  /**
   * get() returns null once the service has been collected, so a caller must check the result
   * before using it.
   */
  public final WeakReference<T> serviceReference;

  public ServiceBinder(T service) {
    serviceReference = new WeakReference<T>(service);
  }
}
