/*
 * Keeps a registry from each class to the handlers subscribed to it and the executor each handler
 * should run on. The public a(Class, handler) passes the constructor's executor to the private
 * overload, which stores the pair, and a(Event) later returns the matching handler-executor
 * entries. Both synchronize on this instance.
 */
package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

class zzh implements Publisher, Subscriber {
  private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> b =
      new HashMap();
  private final Executor c;
  Queue<Event<?>> a;

  zzh(Executor executor) {
    this.c = executor;
    this.a = new ArrayDeque();
  }

  /// Returns the handlers registered for the event's type, each with the executor
  /// it should run on.
  final synchronized Set<Map.Entry<EventHandler<Object>, Executor>> a(Event<?> event) {
    // The returned set is a live view of the concurrent map, so it can be iterated while other
    // threads add subscriptions.
    ConcurrentHashMap<EventHandler<Object>, Executor> handlers = b.get(event.a);
    if (handlers == null) {
      return Collections.emptySet();
    }
    return handlers.entrySet();
  }

  private synchronized <T> void a(
      Class<T> type, Executor executor, EventHandler<? super T> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);
    Preconditions.checkNotNull(executor);
    // Registering the same handler again for a type keeps one entry and replaces its executor.
    if (!this.b.containsKey(type)) {
      this.b.put(type, new ConcurrentHashMap());
    }
    ((Map) this.b.get(type)).put(handler, executor);
  }

  @Override
  public final <T> void a(Class<T> type, EventHandler<? super T> handler) {
    a(type, this.c, handler);
  }
}
