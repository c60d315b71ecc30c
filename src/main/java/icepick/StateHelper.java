/*
 * Saves and restores a target's state into a state object; NO_OP hands back the given state or
 * bundle unchanged.
 */
package icepick;

public interface StateHelper<T> {
  StateHelper NO_OP = new StateHelper<Object>() {
    @Override public final Object restoreInstanceState(Object target, Object state) {
      return state;
    }
    @Override public final Object saveInstanceState(Object target, Object bundle) {
      return bundle;
    }
  };
  public T saveInstanceState(Object target, T bundle);
  public T restoreInstanceState(Object target, T state);
}
