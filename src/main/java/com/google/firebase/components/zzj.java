/*
 * Memoizes a factory-backed provider: the first a() call runs the delegate under a lock, stores
 * its result and drops the delegate.
 */
package com.google.firebase.components;

import com.google.firebase.inject.Provider;

final class zzj<T> implements Provider<T> {
  /**
   * A unique sentinel for "not computed", so even a null result stays cached.
   */
  private static final Object a = new Object();
  private volatile Object b = a;
  private volatile Provider<T> c;

  @Override
  public final T a() {
    Object result = this.b;
    /// double checked lock.
    if (result == a) {
      synchronized (this) {
        result = this.b;
        if (result == a) {
          result = this.c.a();
          this.b = result;
          this.c = null;
        }
      }
    }
    return (T) result;
  }

  zzj(ComponentFactory<T> componentFactory, ComponentContainer componentContainer) {
    this.c = zzk.a(componentFactory, componentContainer);
  }
}
