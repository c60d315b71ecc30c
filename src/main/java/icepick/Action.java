/*
 * Chooses which StateHelper method runs: SAVE calls saveInstanceState and RESTORE calls
 * restoreInstanceState, each returning the helper's result.
 */
package icepick;

enum Action {
  SAVE {
    @Override final <T> T a(StateHelper<T> helper, Object target, T state){
      return helper.saveInstanceState(target, state);
    }
  },
  RESTORE {
    @Override final <T> T a(StateHelper<T> helper, Object target, T state) {
      return helper.restoreInstanceState(target, state);
    }
  };
  abstract <T> T a(StateHelper<T> helper, Object target, T state);
}
