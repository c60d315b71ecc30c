/*
 * Abstract serializable base for sections of the indies top screen, each reporting its Type, title
 * and event id; Type ties each section kind to the string resource for its heading.
 */
package jp.quatenex.linemanga.android.data;

import java.io.Serializable;

import jp.linebd.lbdmanga.R;

public abstract class IndiesTop implements Serializable {

    private static final long serialVersionUID = -4875610890732200798L;

    public abstract Type getType();

    public abstract String getTitle();

    public abstract String getEventId();

    public static enum Type {
        PickUp(R.string.popular_order),
        Update(R.string.update_order),
        Recent(R.string.new_arrival_order),
        HeatingUp(R.string.heatingup_order),
        Tag(R.string.indies);

        private Type(int titleResourceId) {
            mTitleResourceId = titleResourceId;
        }

        public final int getTitleResourceId() {
            return mTitleResourceId;
        }

        /**
         * Set once by the constructor from the resource id given with each constant.
         */
        private int mTitleResourceId;
    }
}
