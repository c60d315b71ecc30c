/*
 * Finds and caches the state helper for a target's class. ObjectInjector hands this class the
 * target, the state and a shared helper map, then runs an Action through whichever helper a(Class)
 * returns.
 */
package icepick;

import java.util.Map;

abstract class AbsInjector<T> {
  protected final Object a;
  protected final T b;
  protected final Map<Class<?>, StateHelper<?>> c;

  protected AbsInjector(Object target, T state, Map<Class<?>, StateHelper<?>> helpers) {
    this.a = target;
    this.b = state;
    this.c = helpers;
  }

  protected final StateHelper<T> a(Class<?> cls) throws NoSuchMethodException {
    StateHelper helper = c.get(cls);

    if (helper != null) return helper;

    // Framework class names stop the search with NO_OP. Otherwise a missing cls$$Icicle class
    // makes the method retry with the superclass, so Foo without a helper reuses Bar's helper,
    // cached under Foo; java.lang.Object always ends the climb.
    String clsName = cls.getName();
    if (clsName.startsWith("android.") || clsName.startsWith("java.")) {
      return (StateHelper<T>) StateHelper.NO_OP;
    }

    try {
      Class<?> helperClass = Class.forName(clsName + "$$Icicle");
      helper = (StateHelper) helperClass.newInstance();
    } catch (ClassNotFoundException e) {
      // If the class was not found go one class up and try again. This allows for inheriting.
      helper = a(cls.getSuperclass());
    } catch (InstantiationException e) {
      return (StateHelper<T>) StateHelper.NO_OP;
    } catch (IllegalAccessException e) {
      return (StateHelper<T>) StateHelper.NO_OP;
    }

    c.put(cls, helper);
    return helper;
  }

  public static class UnableToInjectException extends RuntimeException {
    UnableToInjectException(Object target, Throwable cause) {
      super("Unable to inject class " + target, cause);
    }
  }
}
