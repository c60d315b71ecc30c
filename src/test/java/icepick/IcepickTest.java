/*
 * Checks that Icepick saves and restores a field of a subclass through the helper of the nearest
 * superclass that has one. SortedShelf has no helper, so the Shelf$$Icicle defined here handles
 * it. The test saves into a Bundle, restores from null to show nothing changes, then restores the
 * saved value into a new instance.
 */
package icepick;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IcepickTest {

    @Test
    public void stateSavedThroughTheNearestIcicleHelperIsRestoredIntoANewInstance() {
        SortedShelf shelf = new SortedShelf();
        shelf.sortMode = 2;
        Bundle outState = new Bundle();
        Icepick.saveInstanceState(shelf, outState);

        SortedShelf recreated = new SortedShelf();
        // A null state bundle leaves the field at its default of 0.
        Icepick.restoreInstanceState(recreated, null);
        assertEquals(0, recreated.sortMode);
        Icepick.restoreInstanceState(recreated, outState);
        assertEquals(2, recreated.sortMode);
    }
}

class Shelf {
    @Icicle int sortMode;
}

class SortedShelf extends Shelf {
}

/** Written as the generated helpers in the sources are. */
class Shelf$$Icicle implements StateHelper<Bundle> {
    @Override
    public Bundle restoreInstanceState(Object target, Bundle state) {
        ((Shelf) target).sortMode = state.getInt("icepick.Shelf$$Icicle.sortMode");
        return state;
    }

    @Override
    public Bundle saveInstanceState(Object target, Bundle state) {
        state.putInt("icepick.Shelf$$Icicle.sortMode", ((Shelf) target).sortMode);
        return state;
    }
}
