/*
 * Opens LicenseActivity and checks that its list has more than one entry and that the second entry
 * mentions Apache.
 */
package jp.quatenex.linemanga.android;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


import static org.junit.Assert.assertTrue;

/** The licences of the libraries the app ships. */
@RunWith(RobolectricTestRunner.class)
public class LicenseActivityTest {
    @BeforeClass
    public static void startBackend() {
        Screens.startBackend();
    }

    @Test
    public void listsTheLicences() {
        LicenseActivity screen = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // Robolectric does not lay views out on its own, so measuring and laying out at 480 by 800
        // creates the children that getChildAt reads.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertTrue(list.getAdapter().getItemCount() > 1);
        assertTrue(((TextView) list.getChildAt(1).findViewById(R.id.content)).getText().toString().contains("Apache"));
    }
}
