// Stand-in for the Icepick library (frankiesardo:icepick), which no registry serves: its entry
// point, handing each call to the injector classes of package icepick in the sources, which find
// the $$Icicle helper of the target's class (or of its nearest superclass that has one).
package icepick;

import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Icepick {

    private static final Map<Class<?>, StateHelper<?>> HELPERS = new LinkedHashMap<Class<?>, StateHelper<?>>();

    private Icepick() {
    }

    public static void saveInstanceState(Object target, Bundle state) {
        inject(target, state, Action.SAVE);
    }

    /**
     * Does nothing for a null state, as on the first creation.
     */
    public static void restoreInstanceState(Object target, Bundle state) {
        if (state != null) {
            inject(target, state, Action.RESTORE);
        }
    }

    private static void inject(Object target, Bundle state, Action action) {
        synchronized (HELPERS) {
            new ObjectInjector(target, state, HELPERS).a(action);
        }
    }
}
