/*
 * Shows a one-time wish-list tip and records a flag in PrefUtils so that later calls show nothing.
 */
package jp.quatenex.linemanga.android.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.app.FragmentManager;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.utils.PrefUtils;

@SuppressLint("CommitTransaction")
public class DialogHelper {


    /**
     * Returns true only when the tip was shown on this call. The flag is set right after show, so
     * later calls return false even if the user never pressed OK.
     */
    public static boolean showFirstWishListTip(Context context, FragmentManager fm) {
        PrefUtils prefs = PrefUtils.getInstance(context);
        if (!prefs.isFlagSet("FIRST_TIME_WISH_LIST_TIP")) {
            SimpleConfirmDialogFragment simpleConfirmDialogFragment
                    = SimpleConfirmDialogFragment.newInstance(null, context.getString(R.string.first_wish_list_attention), context.getString(R.string.lm_ok), null, 0);
            simpleConfirmDialogFragment.show(fm, "DialogHelper");
            prefs.setFlag("FIRST_TIME_WISH_LIST_TIP");
            return true;
        }
        return false;
    }

}
