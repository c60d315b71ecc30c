package jp.quatenex.linemanga.android;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * For Robolectric: lets TabHost and its tab specs run their own code. Robolectric's own TabHost
 * shadow keeps the tabs in a list and adds their indicators to the TabHost itself, outside the tab
 * strip, where the main screen's tab bar can't be laid out or drawn.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
