/*
 * Drives the block view's two-step choice under Robolectric. The view starts hidden; choosing an
 * option swaps the choice layout for an ask layout whose text matches that option. Confirming with
 * hide reports a value to the listener and hides the view, while cancel brings the choices back
 * and reports nothing.
 */
package com.linecorp.advertise.family.view.block;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.linecorp.advertise.family.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LineAdBlockViewTest {

    @Test
    public void choosingAnAccountBlockAsksThenReportsIt() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        LineAdBlockView view = new LineAdBlockView(activity);
        // Attached here but not in the second test, which shows that the clicks work on a detached
        // view too.
        activity.setContentView(view);
        List<Boolean> reported = new ArrayList<>();
        view.setLineAdBlockListener(reported::add);
        // The view starts GONE, so it is made visible first; otherwise the GONE after hiding would
        // prove nothing.
        assertEquals(View.GONE, view.getVisibility());

        view.setVisibility(View.VISIBLE);
        // The account option asks with block_account_ask, while the ad option in the second test
        // asks with block_ad_ask.
        view.findViewById(R.id.block_hide_account).performClick();
        assertEquals(View.GONE, view.findViewById(R.id.block_ad_layout).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.block_ask_layout).getVisibility());
        assertEquals(activity.getString(R.string.block_account_ask),
                ((TextView) view.findViewById(R.id.block_ad_ask)).getText().toString());

        view.findViewById(R.id.block_hide).performClick();
        // Exactly one report, true, for the account block.
        assertEquals(List.of(true), reported);
        assertEquals(View.GONE, view.getVisibility());
        assertTrue(activity.getSupportActionBar() != null);
    }

    @Test
    public void cancelRestoresTheChoicesWithoutReporting() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        LineAdBlockView view = new LineAdBlockView(activity);
        List<Boolean> reported = new ArrayList<>();
        view.setLineAdBlockListener(reported::add);

        view.findViewById(R.id.block_hide_ad).performClick();
        assertEquals(activity.getString(R.string.block_ad_ask),
                ((TextView) view.findViewById(R.id.block_ad_ask)).getText().toString());
        view.findViewById(R.id.block_cancel).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.block_ad_layout).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.block_ask_layout).getVisibility());
        // Cancel does not call the listener at all.
        assertTrue(reported.isEmpty());
    }
}
