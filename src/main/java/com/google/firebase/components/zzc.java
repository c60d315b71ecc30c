package com.google.firebase.components;

/**
 * A component factory that always returns the same object.
 */
final class zzc implements ComponentFactory {
  private final Object a;

  /**
   * The container is never consulted; this object is returned on every call.
   */
  private zzc(Object value) {
    this.a = value;
  }

  public static ComponentFactory a(Object value) {
    return new zzc(value);
  }

  @Override
  public final Object a(ComponentContainer container) {
    return a;
  }
}
