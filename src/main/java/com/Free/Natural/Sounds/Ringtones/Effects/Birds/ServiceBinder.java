package com.Free.Natural.Sounds.Ringtones.Effects.Birds;

import android.os.Binder;

/**
 * Binder that hands a bound caller the service itself
 * @param <T> the service class
 */
public class ServiceBinder<T> extends Binder
{
  private final T service;

  public ServiceBinder(T service) {
    this.service = service;
  }

  /**
   * Get the bound service
   * @return the service
   */
  public T getService() {
    return service;
  }
}
