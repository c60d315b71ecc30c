/*
 * Runs a SAVE or RESTORE Action on a Bundle using the helper for the target's runtime class;
 * checked failures become UnableToInjectException.
 */
package icepick;

import android.os.Bundle;

import java.util.Map;

class ObjectInjector extends AbsInjector<Bundle> {

  ObjectInjector(Object target, Bundle state, Map<Class<?>, StateHelper<?>> helpers) {
    super(target, state, helpers);
  }

  final void a(Action action) {
    try {
      StateHelper helper = a(a.getClass());
      if (helper != null) action.a(helper, a, b);
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new UnableToInjectException(a, e);
    }
  }
}
