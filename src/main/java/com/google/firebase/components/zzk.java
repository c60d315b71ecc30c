/*
 * Adapts a component factory to Provider by binding it to one container; each a() call runs the
 * factory again and caches nothing.
 */
package com.google.firebase.components;

import com.google.firebase.inject.Provider;

final class zzk implements Provider {
  private final ComponentFactory a;
  private final ComponentContainer b;

  private zzk(ComponentFactory factory, ComponentContainer container) {
    this.a = factory;
    this.b = container;
  }

  public static Provider a(ComponentFactory factory, ComponentContainer container) {
    return new zzk(factory, container);
  }

  @Override
  public final Object a() {
    return this.a.a(this.b);
  }
}
