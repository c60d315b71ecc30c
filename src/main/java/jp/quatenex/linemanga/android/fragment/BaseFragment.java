/*
 * Base for the app's support-library fragments. Icepick fills annotated fields from the saved
 * bundle in onCreate and writes them back in onSaveInstanceState, and each instance asks to be
 * retained across configuration changes.
 */
package jp.quatenex.linemanga.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import icepick.Icepick;

public abstract class BaseFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Icepick.restoreInstanceState(this, savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    /**
     * @return true if this consume back press
     */
    public boolean handleBackPressed() {
        // Default declines the back press; subclasses override it to consume one.
        return false;
    }
}
