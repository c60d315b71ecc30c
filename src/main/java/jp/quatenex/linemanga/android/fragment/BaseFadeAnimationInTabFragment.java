/*
 * Gives tab fragments a fade transition. For the standard open and close transitions, the entering
 * fragment loads a fade-in resource and the leaving one a fade-out resource.
 */
package jp.quatenex.linemanga.android.fragment;

import android.support.v4.app.FragmentTransaction;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import jp.linebd.lbdmanga.R;

public abstract class BaseFadeAnimationInTabFragment extends BaseInTabFragment {

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if (enter) {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_enter);
            }
            else {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_exit);
            }

        }
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if (enter) {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_enter);
            }
            else {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_exit);
            }
        }
        // Any other transit value, such as TRANSIT_NONE or TRANSIT_FRAGMENT_FADE, is passed up the
        // superclass chain unchanged.
        return super.onCreateAnimation(transit, enter, nextAnim);
    }
}
