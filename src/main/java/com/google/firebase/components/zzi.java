/*
 * Pairs a map entry whose key is an event handler with an event; running it passes that event to
 * the handler's a method.
 */
package com.google.firebase.components;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

import java.util.Map;

final class zzi implements Runnable {
  private final Map.Entry a;
  private final Event b;

  private zzi(Map.Entry entry, Event event) {
    this.a = entry;
    this.b = event;
  }

  public static Runnable a(Map.Entry entry, Event event) {
    return new zzi(entry, event);
  }

  @Override
  public final void run() {
    ((EventHandler) this.a.getKey()).a(this.b);
  }
}
